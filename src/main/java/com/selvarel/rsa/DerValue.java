package com.selvarel.rsa;

/**
 * One DER element as read by DerReader.
 */
public final class DerValue {

	/** Content length (for readLength: the decoded length). */
	int length;

	/** Bytes read: the header only for readSequence, the length bytes for readLength, else the whole element. */
	int consumed;

	/** Content bytes. */
	byte[] value;

	/** Content of a BOOLEAN. */
	boolean booleanValue;
}
