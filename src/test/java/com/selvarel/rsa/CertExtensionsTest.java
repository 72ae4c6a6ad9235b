/*
 * Checks the CertExtensions and CertPolicies parsers against the JDK's own reading of leaf.der:
 * setup takes the DER TBSCertificate and the offset where its extensions start, each parsed field
 * is compared with the value the JDK returns for the same OID, and corrupted input must raise
 * KeyParseException.
 */
package com.selvarel.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * leaf.der: made with keytool -gencert; critical KeyUsage, BasicConstraints and NameConstraints,
 * non-critical SAN, EKU and CertificatePolicies (CPS + user notice, then a second policy 1.2.3.4.5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CertExtensionsTest {
    private X509Certificate cert;
    private byte[] tbs;
    /**
     * Offset in tbs just past the four-byte header of the [3] wrapper, where the extension list
     * starts.
     */
    private int extensions;

    @Before
    public void loadCertificate() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("leaf.der")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        tbs = cert.getTBSCertificate();
        // the [3] Extensions wrapper closes the TBSCertificate
        for (extensions = 0; !(tbs[extensions] == (byte) 0xA3 && tbs[extensions + 1] == (byte) 0x82
                && extensions + 4 + ((tbs[extensions + 2] & 0xff) << 8 | tbs[extensions + 3] & 0xff) == tbs.length); ) {
            // Stops at the first 0xA3 0x82 pair whose two-byte length plus four header bytes ends
            // exactly at tbs.length; a length of 300 puts the match at tbs.length - 304.
            extensions++;
        }
        extensions += 4;
    }

    /** The JDK's reading of one extension's value. */
    private byte[] jdk(String oid) {
        byte[] octets = cert.getExtensionValue(oid);
        // getExtensionValue returns the value inside an OCTET STRING; dropping two bytes removes
        // its tag and short-form length, which holds only for values under 128 bytes.
        return Arrays.copyOfRange(octets, 2, octets.length);
    }

    @Test
    public void parsesCertificateExtensions() throws Exception {
        CertExtensions ext = new CertExtensions(tbs, extensions);

        // The parser must consume everything from the offset to the end of tbs.
        assertEquals(tbs.length - extensions, ext.length);
        assertArrayEquals(jdk("2.5.29.14"), ext.keyIdentifier);
        assertArrayEquals(jdk("2.5.29.35"), ext.authorityIssuer);
        assertArrayEquals(jdk("2.5.29.15"), ext.keyUsage);
        assertArrayEquals(jdk("2.5.29.37"), ext.extKeyUsage);
        assertArrayEquals(jdk("2.5.29.19"), ext.basicConstraints);
        assertArrayEquals(jdk("2.5.29.17"), ext.subjectAltName);
        assertArrayEquals(jdk("2.5.29.30"), ext.nameConstraints);
        assertTrue(ext.keyUsageCritical);
        assertFalse(ext.policyCritical);
        assertEquals("http://cps.example/", new String(ext.policy.cpsUri, StandardCharsets.US_ASCII));
    }

    @Test
    public void parsesCertificatePolicies() throws Exception {
        byte[] value = jdk("2.5.29.32");
        CertPolicies policies = new CertPolicies(value);

        assertEquals(value.length, policies.length);
        assertArrayEquals(new byte[] {0x2a, 0x03, 0x04, 0x05}, policies.policyId);
        assertArrayEquals(new byte[] {0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x02, 0x02}, policies.noticeText);
        assertEquals("http://cps.example/", new String(policies.cpsUri, StandardCharsets.US_ASCII));
    }

    @Test
    public void refusesMalformedInput() {
        byte[] policies = jdk("2.5.29.32");
        // ISO_8859_1 maps each byte to one char, so the string index is a byte index; two back
        // from the URI text lands on its string tag, which 0x04 then replaces.
        int cps = new String(policies, StandardCharsets.ISO_8859_1).indexOf("http:") - 2;
        policies[cps] = 0x04;
        assertEquals("Tag is not Qualifier", assertThrows(KeyParseException.class, () -> new CertPolicies(policies)).getMessage());
        // Dropping the last byte leaves tbs shorter than its encoded lengths declare.
        assertThrows(KeyParseException.class, () -> new CertExtensions(Arrays.copyOf(tbs, tbs.length - 1), extensions));
    }
}
