package com.cynetix.iap.purchase;

public final class HeaderBuilder {
	
	/**
	 * 프로토콜 헤더 생성
	 * @param head: 헤더 구분 문자 (앞 2바이트만 사용)
	 * @param msgCnt: 명령 코드
	 * @return 12바이트 헤더
	 */
	public static byte[] buildHeader(String head, int msgCnt) {
		
		int headLength = 12;
		byte[] msgHeader = new byte[headLength];
		for(int i=0; i<headLength; i++){
			msgHeader[i] = 0;	
		}
		
		byte[] headLine = head.getBytes();
		// Only the first two bytes of head are used; head must encode to at least two bytes in the
		// platform charset.
		System.arraycopy(headLine, 0, msgHeader, 0, 2);
		
		byte[] cnt = String.valueOf(msgCnt).getBytes();
		// Decimal digits go at offset 2, e.g. 123 fills bytes 2 to 4; more than 10 characters
		// throws.
		System.arraycopy(cnt, 0, msgHeader, 2, cnt.length);
		
		return msgHeader;
		
	}
}
