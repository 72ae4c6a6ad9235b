package com.selvarel.rsa;

/**
 * The Class CertPolicies.
 */
public final class CertPolicies {

	/** The reader. */
	public DerReader reader;

	/** The length. */
	int length;

	/** The policy id. */
	byte[] policyId = null;

	/** The policy qualifier id. */
	byte[] noticeText = null;

	/** The cps uri. */
	byte[] cpsUri = null;
	
	/**
	 * Instantiates a new cert policies.
	 *
	 * @param data the data
	 *
	 * @throws KeyParseException the key parse exception
	 */
	public CertPolicies(byte[] data) throws KeyParseException {
		// The reader must exist before parse runs.
		reader = new DerReader();
		// length is the absolute offset just past the last policy parsed.
		length = parse(data);
	}

	/**
	 * Parses the policies.
	 *
	 * @param data the data
	 * @return the int
	 *
	 * @throws KeyParseException the key parse exception
	 */
	private int parse(byte[] data) throws KeyParseException {
		int index = 0;
		
		// 1. Sequence - All Policies
		DerValue sequence = reader.readSequence(data, 0);
		
		int total_length = sequence.length;
				
		// Absolute offset of the first PolicyInformation, past the outer header.
		int seq_index = sequence.consumed + 0;
		
		// One iteration per PolicyInformation; the body runs at least once.
		do {
			// 2. Sequence - Policy
			DerValue sequence2 = reader.readSequence(data, seq_index);

			int seq2_length = sequence2.length;
			
			int seq2_index = seq_index + sequence2.consumed;

			// 3. PolicyIdentifier
			DerValue pi = reader.readOid(data, seq2_index);
			// Overwritten on every iteration, so only the last policy's OID is kept.
			policyId = new byte[pi.length];
			System.arraycopy(pi.value, 0, policyId, 0, pi.length);

			// Compare the offset within this policy to its full size (header plus body) to tell
			// whether qualifiers follow the OID.
			seq2_index += pi.consumed;
			
			// Are policy qualifiers present?
			if((seq2_index - seq_index) >= (sequence2.consumed + seq2_length)) { 
				// no qualifiers.
				index = seq2_index - seq_index;
				
			} else {
				// 4. PolicyQualifiers Sequence
				DerValue pqs = reader.readSequence(data, seq2_index);
				
				// policy qualifier portion
				int seq3_index = seq2_index + pqs.consumed;
				
				// One iteration per PolicyQualifierInfo, bounded by the same relative offset
				// measured from the policy start.
				do {	// Policy qualifiers - loop
					// PolicyQualifierInfo sequence.
					int qualifier_index = seq3_index + reader.readSequence(data, seq3_index).consumed;
					
					// PolicyQualifierId.
					DerValue t_cpqs = reader.readOid(data, qualifier_index); 
					// Holds the PolicyQualifierId OID bytes; the last qualifier read wins.
					noticeText = new byte[t_cpqs.length];
		            System.arraycopy(t_cpqs.value, 0, noticeText, 0, t_cpqs.length);
		            
					int tag_index = qualifier_index + t_cpqs.consumed;
					int end_index;

					// 5. CPSUri or UserNotice
					if((data[tag_index] & 0xff) == 22) { 
						// The IA5String tag takes one byte, so the length starts right after it.
						int length_index = tag_index + 1;
						if(data[tag_index] != 22) {
							throw new KeyParseException("Tag is not IA5STRING (22)");
						}

						// CPS-URI.
						DerValue t_uri = reader.readLength(data, length_index);
						
						int value_index = length_index + t_uri.consumed;
						
						t_uri.value = new byte[t_uri.length];
						System.arraycopy(data, value_index, t_uri.value, 0, t_uri.length);
						
						// Rewritten to span tag, length and value, so end_index lands one past the
						// string.
						t_uri.consumed = value_index + t_uri.length - tag_index;

						cpsUri = new byte[t_uri.length];
			            System.arraycopy(t_uri.value, 0, cpsUri, 0, t_uri.length);

						end_index = t_uri.consumed + tag_index;
					} else if((data[tag_index] & 0xff) == 48) {
						// User notice.
						DerValue t_un = reader.readSequence(data, tag_index);
						int value_index = t_un.consumed + tag_index;
						// A UserNotice is skipped whole; its content is not stored.
						end_index = t_un.length + value_index;
					} else {
						// Any other qualifier tag aborts the whole policies parse.
						throw new KeyParseException("Tag is not Qualifier");
					}

					// Check for integer overflow or underflow
					seq3_index += end_index - tag_index + tag_index - seq3_index;
					
					// The update above reduces to seq3_index = end_index; a negative result from
					// wrapped lengths aborts.
					if(seq3_index < 0){
						throw new KeyParseException("Invalid parse");
					}
				}while((seq3_index - seq_index) < (pqs.consumed + seq2_length));
				
				// Bytes from this policy's start to just past its last qualifier.
				index = seq3_index - seq_index;
			}

			// Check for integer overflow or underflow
			seq_index += index;

			if(seq_index < 0){
				throw new KeyParseException("Invalid parse");
			}
		}while(seq_index < (sequence.consumed + total_length));
		// Equals the outer header size plus its length when the input is well formed.
		return seq_index;
	}
}
