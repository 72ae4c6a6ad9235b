package com.cynetix.iap.purchase;

public class PacketHeader
{
    public final int headerSize = 12;
    private int sequence;
    private byte[] type = new byte[2];

    public PacketHeader() {
        super();
    }

    /**
     * 2바이트 타입과 10자리 시퀀스 번호를 읽는다.
     *
     * @param data 수신한 헤더 데이터
     */
    protected void parseHeader(byte[] data) {
        System.arraycopy(data, 0, type, 0, 2);
        byte[] buffer = new byte[10];
        System.arraycopy(data, 2, buffer, 0, 10);
        // The sequence is stored as the parsed value minus one, so "0000000007" gives 6; data
        // needs 12 bytes.
        sequence = Integer.parseInt(new String(buffer).trim()) - 1;
    }
}
