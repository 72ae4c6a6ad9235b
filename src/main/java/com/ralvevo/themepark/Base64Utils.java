/*
 * Encodes bytes to a Base64 string by computing the exact output size for the encoder's uri,
 * newline and carriage-return settings, allocating that buffer, letting the encoder fill it, and
 * asserting that it wrote exactly that many bytes. US-ASCII is a charset every Java platform must
 * support, so its exception becomes an AssertionError.
 */
package com.ralvevo.themepark;

import java.io.UnsupportedEncodingException;

public class Base64Utils {

    public static String encode(final byte[] input) {
        try {
            final int len = input.length;
            final Base64Encoder encoder = new Base64Encoder();
            // Each full 3-byte group gives 4 chars: for 10 bytes that is 12, the leftover byte
            // adds 4 in uri mode (16) or 2 otherwise (14), and newlines add one break of 1 or 2
            // bytes.
            final int len43 = (len / 3) * 4;
            int outputLen = len43;
            if (encoder.uri) {
                if (len % 3 > 0) {
                    // the last block is padded to four chars
                    outputLen += 4;
                }
            } else {
                switch (len % 3) {
                case 0:
                    break;
                case 1:
                    // one leftover byte gives 2 chars
                    outputLen += 2;
                    break;
                case 2:
                    // two leftover bytes give 3 chars
                    outputLen += 3;
                    break;
                }
            }
            if (encoder.doNewline &&
                    len > 0) {
                // add one line break for each started 57 input bytes
                outputLen += ((len - 1) / 57 + 1) *
                    (encoder.doCr ? 2 : 1);
            }
            encoder.buffer = new byte[outputLen];
            encoder.process(input, len);
            assert encoder.position == outputLen;
            final byte[] outBuffer = encoder.buffer;
            return new String(outBuffer, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private Base64Utils() {}

}
