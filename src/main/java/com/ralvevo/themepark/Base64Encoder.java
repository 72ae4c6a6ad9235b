package com.ralvevo.themepark;

/**
 * Base64 encoder for Base64Utils. Its output goes into request URLs, so uri mode (the default)
 * uses the URL-safe alphabet ('-' and '_' for '+' and '/') and pads the last group to four chars
 * with '='; line breaks are off.
 */
final class Base64Encoder extends Base64Coder {

    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private static final byte[] ALPHABET_URI =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

    // URL-safe alphabet with padding.
    public boolean uri = true;

    // A line break after every 57 input bytes (76 chars) and at the end.
    public boolean doNewline = false;

    // Line breaks are CR LF instead of LF.
    public boolean doCr = false;

    /**
     * Encodes the first len bytes of input into buffer from position.
     */
    public void process(byte[] input, int len) {
        byte[] alphabet = uri ? ALPHABET_URI : ALPHABET;
        int lineBytes = 0;
        for (int i = 0; i < len; i += 3) {
            int count = Math.min(3, len - i);
            int bits = (input[i] & 0xff) << 16;
            if (count > 1) bits |= (input[i + 1] & 0xff) << 8;
            if (count > 2) bits |= input[i + 2] & 0xff;
            buffer[position++] = alphabet[(bits >> 18) & 0x3f];
            buffer[position++] = alphabet[(bits >> 12) & 0x3f];
            if (count > 1) buffer[position++] = alphabet[(bits >> 6) & 0x3f];
            else if (uri) buffer[position++] = '=';
            if (count > 2) buffer[position++] = alphabet[bits & 0x3f];
            else if (uri) buffer[position++] = '=';
            lineBytes += count;
            if (doNewline && (lineBytes == 57 || i + count >= len)) {
                if (doCr) buffer[position++] = '\r';
                buffer[position++] = '\n';
                lineBytes = 0;
            }
        }
    }
}
