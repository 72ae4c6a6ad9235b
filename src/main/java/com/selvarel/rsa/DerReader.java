package com.selvarel.rsa;

/**
 * Reads single DER elements from a byte array at a given offset. The methods are static; callers
 * use them through the class or an instance.
 */
public final class DerReader {

	/** SEQUENCE header: length = content length, consumed = tag and length bytes only. */
	public static DerValue readSequence(byte[] data, int offset) throws KeyParseException {
		return readHeader(data, offset, 0x30);
	}

	/** INTEGER: value = content bytes (sign byte included), consumed = whole element. */
	public static DerValue readInteger(byte[] data, int offset) throws KeyParseException {
		return readElement(data, offset, 0x02);
	}

	/** OCTET STRING: value = content bytes, consumed = whole element. */
	public static DerValue readOctetString(byte[] data, int offset) throws KeyParseException {
		return readElement(data, offset, 0x04);
	}

	/** OBJECT IDENTIFIER: value = content bytes, consumed = whole element. */
	public static DerValue readOid(byte[] data, int offset) throws KeyParseException {
		return readElement(data, offset, 0x06);
	}

	/** BOOLEAN: booleanValue = content, consumed = whole element. */
	public static DerValue readBoolean(byte[] data, int offset) throws KeyParseException {
		DerValue v = readElement(data, offset, 0x01);
		if (v.length != 1) {
			throw new KeyParseException("Invalid boolean");
		}
		v.booleanValue = v.value[0] != 0;
		return v;
	}

	/** Length bytes at offset: length = decoded length, consumed = number of length bytes. */
	public static DerValue readLength(byte[] data, int offset) throws KeyParseException {
		if (data == null || offset < 0 || offset >= data.length) {
			throw new KeyParseException("Invalid parse");
		}
		DerValue v = new DerValue();
		int first = data[offset] & 0xff;
		if (first < 0x80) {
			v.length = first;
			v.consumed = 1;
			return v;
		}
		int n = first & 0x7f;
		if (n == 0 || n > 4 || offset + n >= data.length) {
			throw new KeyParseException("Invalid length");
		}
		long length = 0;
		for (int i = 1; i <= n; i++) {
			length = (length << 8) | (data[offset + i] & 0xff);
		}
		if (length > Integer.MAX_VALUE) {
			throw new KeyParseException("Invalid length");
		}
		v.length = (int) length;
		v.consumed = 1 + n;
		return v;
	}

	/** 0 when the first n bytes of expected equal data[offset..offset+n), else non-zero. */
	public static int compare(byte[] expected, byte[] data, int offset, int n) {
		if (offset < 0 || offset + n > data.length || n > expected.length) {
			return -1;
		}
		for (int i = 0; i < n; i++) {
			int d = (expected[i] & 0xff) - (data[offset + i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static DerValue readHeader(byte[] data, int offset, int tag) throws KeyParseException {
		if (data == null || offset < 0 || offset >= data.length || (data[offset] & 0xff) != tag) {
			throw new KeyParseException("Invalid tag");
		}
		DerValue v = readLength(data, offset + 1);
		v.consumed += 1;
		if (v.length > data.length - offset - v.consumed) {
			throw new KeyParseException("Invalid length");
		}
		return v;
	}

	private static DerValue readElement(byte[] data, int offset, int tag) throws KeyParseException {
		DerValue v = readHeader(data, offset, tag);
		v.value = new byte[v.length];
		System.arraycopy(data, offset + v.consumed, v.value, 0, v.length);
		v.consumed += v.length;
		return v;
	}
}
