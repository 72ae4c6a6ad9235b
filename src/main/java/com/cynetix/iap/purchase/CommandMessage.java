/*
 * Extends the base header with a one-byte command code at offset 12, read after super.parseHeader;
 * subclasses set it to -10 on bad input.
 */
package com.cynetix.iap.purchase;

public class CommandMessage extends PacketHeader {
	
	private byte commandCode;
	
	@Override
	protected void parseHeader(byte [] readBuffer) {
				
		super.parseHeader(readBuffer);
		commandCode = readBuffer[12];
	}
	
	public final byte getCommandCode() {
		return commandCode;
	}
	
	public final void setCommandCode(byte commandCode) {
		this.commandCode = commandCode;
	}
}
