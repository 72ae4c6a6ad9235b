/*
 * Parses an item-use confirmation. The body after the inherited payload holds a 10-byte item code,
 * a 30-byte MS949 name trimmed of padding and a one-byte use count. A body under 41 bytes marks
 * the message with command code -10 and leaves the fields at their defaults.
 */
package com.cynetix.iap.purchase;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public final class ItemUseConfirmMessage extends ResponseMessage {
	
	private String itemCode = null;
	
	private String itemName = null;
	
	private int useCount = 0;
	
	@Override
	protected final void parseHeader(byte [] message) {
		
		super.parseHeader(message);
		
		/*
		 * message body 부분
		 * [10byte] ITEM_CODE
		 * [30byte] ITEM_NAME
		 * [1byte] 아이템 사용 횟수
		 */
		
		String debugPayload = null;
		try {
			debugPayload = new String(getPayload(), "MS949");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		debugPayload = debugPayload + "1";
		
		// body start
		int _temp = getLength() + 14;
		
		// The body needs 41 bytes (10 code, 30 name, 1 count); this check guards every arraycopy
		// below.
		if (message.length - _temp < 41) {
			setCommandCode((byte) -10);
			return;
		}
		
		byte[] _temp_buffer = new byte[10];					
		System.arraycopy(message, _temp, _temp_buffer, 0, 10);
		itemCode = new String(_temp_buffer);
		_temp += 10;
		
		_temp_buffer = new byte[30];
		
		System.arraycopy(message, _temp, _temp_buffer, 0, 30);
		_temp += 30;						
		try {
			itemName = new String(_temp_buffer, "MS949").trim();
			Log.i("ItemUseConfirm", "itemName : " + itemName);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// The count byte is not masked, so Java sign extension turns values above 127 negative.
		useCount = message[_temp++];
	}
	
	public final int getUseCount() {
		return useCount;
	}
	
	public final String getItemCode() {
		return itemCode;
	}
	
	public final String getItemName() {
		return itemName;
	}
}
