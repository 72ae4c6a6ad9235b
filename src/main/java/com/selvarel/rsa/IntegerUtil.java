package com.selvarel.rsa;

/**
 * Big-endian integer bytes to 32-bit words.
 */
final class IntegerUtil {

	/**
	 * Packs data[start..] (big-endian, unsigned) into words, least significant word first.
	 */
	static int[] toWords(byte[] data, int start) {
		int[] words = new int[(data.length - start + 3) / 4];
		for (int i = data.length - 1, bit = 0; i >= start; i--, bit += 8) {
			words[bit / 32] |= (data[i] & 0xff) << (bit % 32);
		}
		return words;
	}
}
