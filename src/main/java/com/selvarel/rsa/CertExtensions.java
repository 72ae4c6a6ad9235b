/*
 * Walks a DER SEQUENCE of certificate extensions from a given index, recognising eight extension
 * OIDs. Seven are kept as raw value bytes in public fields, and the policies value is handed to
 * CertPolicies. Each pass reads one Extension sequence and matches its encoded OID. It may read a
 * BOOLEAN critical flag, then reads the OCTET STRING value and jumps to its end. Unknown
 * extensions are skipped by their sequence length. One DerReader serves all reads, and a negative
 * running index raises KeyParseException.
 */
package com.selvarel.rsa;

/**
 * The Class CertExtensions.
 */
public final class CertExtensions {

	/** The reader. */
	public DerReader reader; 
	
	/** The policy. */
	CertPolicies policy = null;	

	/** The key identifier. */
	public byte[] keyIdentifier = null;
	
	/** The authority issuer. */
	public byte[] authorityIssuer = null;
	
	/** The key usage. */
	public byte[] keyUsage = null;
	
	/** The ext key usage. */
	public byte[] extKeyUsage = null;
	
	/** The basic constraints. */
	public byte[] basicConstraints = null;
	
	/** The subject alt name. */
	public byte[] subjectAltName = null;
	
	/** The name constraints. */
	public byte[] nameConstraints = null;
	
	/** The length.  */
	int length;

	/**
	 * Set from the optional BOOLEAN in the key usage extension; stays false when that flag is
	 * absent.
	 */
	boolean keyUsageCritical = false;
	/**
	 * Same for certificate policies; the critical flags of the other extensions are read past and
	 * not kept.
	 */
	boolean policyCritical = false;
	
	/**
	 * Instantiates a new cert extensions.
	 *
	 * @param data the data
	 * @param index the index
	 *
	 * @throws KeyParseException the key parse exception
	 */
	public CertExtensions(byte[] data, int index) throws KeyParseException {
		reader = new DerReader();
		// length is the number of bytes consumed from index, outer header included, so a caller
		// can step past the whole block.
		length = parseExtensions(data, index);		
	}
	
	/**
	 * Parses the extensions.
	 *
	 * @param data the data
	 * @param index the index
	 *
	 * @return the int
	 *
	 * @throws KeyParseException the key parse exception
	 */
	private int parseExtensions(byte[] data, int index) throws KeyParseException {
		int total_length = 0;
		int pos = index;

		// 1. Sequence.
		DerValue sequence = reader.readSequence(data, pos);
		total_length = sequence.length;
		
		int seq_index = pos + sequence.consumed;
		
		do{
			// 2. Sequence.
			DerValue t_seq = reader.readSequence(data, seq_index);
			
			// Only the Extension header is skipped, so seq_index lands on its OID; t_seq.length is
			// still needed to skip unknown extensions.
			seq_index += t_seq.consumed;
			
			// 3. OID.
			int offset = 0;
			// Each constant is compared as a raw byte run and then skipped by its full length. The
			// next byte is then read as a tag, so each constant covers the whole encoded OID.
			if(reader.compare(ExtensionOids.SUBJECT_KEY_IDENTIFIER, data, seq_index, ExtensionOids.SUBJECT_KEY_IDENTIFIER.length) == 0) {
				// SubjectKeyIdentifier
				seq_index += ExtensionOids.SUBJECT_KEY_IDENTIFIER.length;
				
				DerValue t_value = reader.readOctetString(data, seq_index);
				// The OCTET STRING ends this extension, so offset marks where the next one begins;
				// only its contents are copied out.
				offset = seq_index + t_value.consumed;
				
				keyIdentifier = new byte[t_value.value.length];
				System.arraycopy(t_value.value, 0, keyIdentifier, 0, t_value.value.length);
			} else if(reader.compare(ExtensionOids.AUTHORITY_KEY_IDENTIFIER, data, seq_index, ExtensionOids.AUTHORITY_KEY_IDENTIFIER.length) == 0) {
				// AuthorityKeyIdentifier
				seq_index += ExtensionOids.AUTHORITY_KEY_IDENTIFIER.length;
				
				DerValue t_value = reader.readOctetString(data, seq_index);
				offset = seq_index + t_value.consumed;
				
				authorityIssuer = new byte[t_value.value.length];
				System.arraycopy(t_value.value, 0, authorityIssuer, 0, t_value.value.length);
			} else if(reader.compare(ExtensionOids.KEY_USAGE, data, seq_index, ExtensionOids.KEY_USAGE.length) == 0) {
				// KeyUsage
				seq_index += ExtensionOids.KEY_USAGE.length;
				
				// 0x01 is the DER BOOLEAN tag for the optional critical flag; e.g. a 3-byte
				// encoding 01 01 xx advances seq_index by 3 before the value is read.
				if(data[seq_index] == 0x01) {
					// critical ?
					DerValue t_value = reader.readBoolean(data, seq_index);
					
					keyUsageCritical = t_value.booleanValue;		
					seq_index += t_value.consumed;
				}
				
				DerValue t_value = reader.readOctetString(data, seq_index);
				offset = seq_index + t_value.consumed;
				
				keyUsage = new byte[t_value.value.length];
				System.arraycopy(t_value.value, 0, keyUsage, 0, t_value.value.length);
			} else if(reader.compare(ExtensionOids.CERTIFICATE_POLICIES, data, seq_index, ExtensionOids.CERTIFICATE_POLICIES.length) == 0) {
				// Certificate Policies
				seq_index += ExtensionOids.CERTIFICATE_POLICIES.length;
				
				if(data[seq_index] == 0x01) {
					// critical ?
					DerValue t_value = reader.readBoolean(data, seq_index);

					policyCritical = t_value.booleanValue;					
					seq_index += t_value.consumed;
					
				}
				
				DerValue t_value = reader.readOctetString(data, seq_index);
				offset = seq_index + t_value.consumed;
				// Certificate policies are the only extension parsed further; CertPolicies walks
				// the OCTET STRING contents and may throw KeyParseException.
				policy = new CertPolicies(t_value.value);
			} else if(reader.compare(ExtensionOids.EXT_KEY_USAGE, data, seq_index, ExtensionOids.EXT_KEY_USAGE.length) == 0) {
				// Extended Key Usage
				seq_index += ExtensionOids.EXT_KEY_USAGE.length;
				if(data[seq_index] == 0x01) {
					// critical
					seq_index += reader.readBoolean(data, seq_index).consumed;
				}
				
				
				DerValue t_value = reader.readOctetString(data, seq_index);
				offset = seq_index + t_value.consumed;
				
				extKeyUsage = new byte[t_value.value.length];
				System.arraycopy(t_value.value, 0, extKeyUsage, 0, t_value.value.length);
			} else if(reader.compare(ExtensionOids.BASIC_CONSTRAINTS, data, seq_index, ExtensionOids.BASIC_CONSTRAINTS.length) == 0) {
				// Basic Constraints
				seq_index += ExtensionOids.BASIC_CONSTRAINTS.length;
				if(data[seq_index] == 0x01) {
					// critical
					seq_index += reader.readBoolean(data, seq_index).consumed;
				}
				
				
				DerValue t_value = reader.readOctetString(data, seq_index);
				offset = seq_index + t_value.consumed;
				
				basicConstraints = new byte[t_value.value.length];
				System.arraycopy(t_value.value, 0, basicConstraints, 0, t_value.value.length);
			} else if(reader.compare(ExtensionOids.SUBJECT_ALT_NAME, data, seq_index, ExtensionOids.SUBJECT_ALT_NAME.length) == 0) {
				// Subject Alt Name
				seq_index += ExtensionOids.SUBJECT_ALT_NAME.length;
				if(data[seq_index] == 0x01) {
					// critical
					seq_index += reader.readBoolean(data, seq_index).consumed;
				}
				
				
				DerValue t_value = reader.readOctetString(data, seq_index);
				offset = seq_index + t_value.consumed;
				
				subjectAltName = new byte[t_value.value.length];
				System.arraycopy(t_value.value, 0, subjectAltName, 0, t_value.value.length);
			} else if(reader.compare(ExtensionOids.NAME_CONSTRAINTS, data, seq_index, ExtensionOids.NAME_CONSTRAINTS.length) == 0) {
				// Name Constraints
				seq_index += ExtensionOids.NAME_CONSTRAINTS.length;
				if(data[seq_index] == 0x01) {
					// critical
					seq_index += reader.readBoolean(data, seq_index).consumed;
				}
				
	
				DerValue t_value = reader.readOctetString(data, seq_index);
				offset = seq_index + t_value.consumed;
				
				nameConstraints = new byte[t_value.value.length];
				System.arraycopy(t_value.value, 0, nameConstraints, 0, t_value.value.length);
			} else {
				// Unrecognised extension, so skip its whole content: e.g. an Extension at 102 with
				// a 2-byte header and length 10 gives seq_index 104 and offset 114, the start of
				// the next one.
				offset = seq_index + t_seq.length;
			}
						
			// Check for integer overflow or underflow
			seq_index += offset - seq_index;
			
			// A length large enough to wrap int makes offset, and so seq_index, negative; parsing
			// stops before a negative index is used.
			if( seq_index < 0){
				throw new KeyParseException("Invalid parse");
			}
		}while((seq_index - pos) < (sequence.consumed + total_length));

		// The loop ran until the outer header plus content was passed; e.g. pos 100, header 2,
		// content 50 stops at 152 and returns 52.
		return seq_index - pos;	
	}
}
