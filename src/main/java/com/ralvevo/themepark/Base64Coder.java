package com.ralvevo.themepark;

/**
 * Encoders write into buffer and advance position. Callers size buffer before encoding.
 */
abstract class Base64Coder {

    // Number of bytes written to buffer.
    public int position;

    // An output buffer for encoding.
    public byte[] buffer;

}
