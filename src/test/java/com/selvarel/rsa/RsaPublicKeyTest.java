/*
 * Checks that RsaPublicKey reads a PKCS#1 RSA public key into arrays of 32-bit words and refuses
 * bad input. Keys come from the JDK and are cut down to PKCS#1 bytes by pkcs1. fromWords rebuilds
 * a BigInteger so the parsed modulus can be compared with the JDK's. The malformed cases each
 * expect KeyParseException, mostly with an exact message.
 */
package com.selvarel.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RsaPublicKeyTest {

    /** PKCS#1 RSAPublicKey: the JDK's SubjectPublicKeyInfo less its 24-byte header (2048-bit keys). */
    private static byte[] pkcs1(RSAPublicKey key) {
        byte[] spki = key.getEncoded();
        return Arrays.copyOfRange(spki, 24, spki.length);
    }

    /**
     * Words are least significant first, so the loop starts at the top index and shifts each
     * earlier word in below; the mask stops negative ints from sign-extending. Example: words {1,
     * 2}, count 2 gives (2 << 32) | 1 = 8589934593.
     */
    private static BigInteger fromWords(int[] words, int count) {
        BigInteger n = BigInteger.ZERO;
        for (int i = count - 1; i >= 0; i--) {
            n = n.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xffffffffL));
        }
        return n;
    }

    @Test
    public void parsesJdkKeyIntoWords() throws Exception {
        // A fresh random key each run, so the round trip is checked against a different modulus
        // every time.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        RSAPublicKey jdk = (RSAPublicKey) gen.generateKeyPair().getPublic();

        RsaPublicKey key = new RsaPublicKey(pkcs1(jdk));

        // 2048 bits / 32 = 64 words.
        assertEquals(64, key.modulusLength);
        assertEquals(jdk.getModulus(), fromWords(key.modulus, key.modulusLength));
        // 65537 fits in a single word.
        assertEquals(1, key.exponentLength);
        assertArrayEquals(new int[] {65537}, key.exponent);
    }

    @Test
    public void refusesMalformedKeys() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // 2^2047 + 1 has exactly 2048 bits, so this fixed key is valid and is the base for the cut
        // and padded inputs below.
        byte[] good = pkcs1((RSAPublicKey) factory.generatePublic(
                new RSAPublicKeySpec(BigInteger.ONE.shiftLeft(2047).add(BigInteger.ONE), BigInteger.valueOf(65537))));
        // 2^2048 + 1 needs 2049 bits, which is 64 full words plus one holding the top bit: 65
        // words, the number the expected message names.
        byte[] tooLarge = pkcs1((RSAPublicKey) factory.generatePublic(
                new RSAPublicKeySpec(BigInteger.ONE.shiftLeft(2048).add(BigInteger.ONE), BigInteger.valueOf(3))));

        assertEquals("Input is null", assertThrows(KeyParseException.class, () -> new RsaPublicKey(null)).getMessage());
        assertEquals("Invalid input length", assertThrows(KeyParseException.class,
                () -> new RsaPublicKey(Arrays.copyOf(good, good.length + 1))).getMessage());
        // Losing the last byte is only checked for the exception type, not its message.
        assertThrows(KeyParseException.class, () -> new RsaPublicKey(Arrays.copyOf(good, good.length - 1)));
        // A hand-built DER SEQUENCE of two INTEGERs, 0 and 1: the zero modulus must be refused.
        assertEquals("Integer value is zero", assertThrows(KeyParseException.class,
                () -> new RsaPublicKey(new byte[] {0x30, 6, 2, 1, 0, 2, 1, 1})).getMessage());
        assertEquals("RSA key too large : 65", assertThrows(KeyParseException.class,
                () -> new RsaPublicKey(tooLarge)).getMessage());
    }
}
