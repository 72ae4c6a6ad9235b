package com.selvarel.rsa;

/**
 * The Class RsaPublicKey.
 * This is an RSA public key.
 *
 */
public final class RsaPublicKey {
		
	/** The headerLength. */
	int headerLength;		
	
	/** The word count */
	int wordCount;		

	/** The modulus length */
	public int modulusLength;
	
	/** The exponent length */
	public int exponentLength;

	/** The modulus. */
	public int [] modulus;
	
	/** The exponent. */
	public int [] exponent;
	

	
	/**
	 * Instantiates a new rsa public key.
	 */
	public RsaPublicKey() {
		// Sized one word beyond the 64-word limit that parseInteger enforces.
		modulus  = new int [65];
		
		exponent = new int [33];
	}

	/**
	 * Instantiates a new rsa public key.
	 *
	 * @param key the key
	 *
	 * @throws KeyParseException the key parse exception
	 */
	public RsaPublicKey(byte[] key) throws KeyParseException {
		// The constructor is unused; readSequence and readInteger are called statically.
		new DerReader();
		if(key == null) {
			throw new KeyParseException("Input is null");
		}
	   	 /*
	        RSAPublicKey ::= SEQUENCE {
	             modulus            INTEGER,             -- N
	             publicExponent     INTEGER              -- E 
	        }
		 */

		DerValue t = DerReader.readSequence(key, 0);	//SEQUENCE 
		// Offset of the first INTEGER, just past the SEQUENCE tag and length bytes.
		int index = 0 + t.consumed;

		// The SEQUENCE must end exactly at the end of the input; trailing or missing bytes reject
		// the key.
		if((index + t.length) != key.length) {
			throw new KeyParseException("Invalid input length");
		}
		
		// modulus (N) and its word count
		modulus = parseInteger(key, index); 
		// parseInteger leaves wordCount and headerLength in fields, so read them right after each
		// call, before the exponent call overwrites them.
		modulusLength = wordCount;
		
		// exponent (E) and its word count
		exponent = parseInteger(key, index + headerLength); 
		exponentLength = wordCount;	
	}

	/**
	 * Parses the integer.
	 *
	 * @param key the key
	 * @param index the index
	 *
	 * @return the int[]
	 *
	 * @throws KeyParseException the key parse exception
	 */
	private int [] parseInteger(byte[] key, int index) throws KeyParseException {
		int [] result = null; 
		int temp = 0;
		new DerReader();
		DerValue t = DerReader.readInteger(key, index);
		int t_index = index + t.consumed;
				
		// skip leading zero bytes
		for(temp=0; temp < t.value.length && (t.value[temp]) == 0; temp++) {
		}
		if(temp == t.value.length) {
			throw new KeyParseException("Integer value is zero");
		}

		// Rounds up to whole 32-bit words, e.g. 129 bytes with one leading zero: (129 - 1 + 3) / 4
		// = 32 words.
		wordCount = (t.length - temp+ 3) / 4;
		

		if(wordCount > 64) {
			throw new KeyParseException("RSA key too large : " + wordCount);
		}
		
		// Equals t.consumed; the constructor adds it to the modulus offset to find where the
		// exponent starts.
		headerLength = t_index - index;
		result = IntegerUtil.toWords(t.value, temp);
		return result;
	}
}
