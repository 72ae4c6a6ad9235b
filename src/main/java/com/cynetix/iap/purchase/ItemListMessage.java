/*
 * Parses an item list reply whose body starts at 14 plus the inherited payload length. A count
 * byte there is followed by fixed 40-byte records: a 10-byte code and a 30-byte MS949 name.
 * Malformed input sets command code -10 and leaves items null.
 */
package com.cynetix.iap.purchase;

import java.io.UnsupportedEncodingException;

public final class ItemListMessage extends ResponseMessage {
	
	private ItemInfo [] items = null;
	
	private int itemCount = 0;
	
	@Override
	protected final void parseHeader(byte [] message) {
		
		super.parseHeader(message);
		
		/*
		 * ***message body 부분
		 * [1byte] 아이템 리스트 개수
		 * [N byte] 아이템 리스트
		 *    [10byte] ITEM_CODE
		 *    [30byte] ITEM_NAME
		 */
		
		int _temp = getLength() + 14;
		
		if (_temp >= message.length) {
			setCommandCode((byte) -10);
			return;
		}
		
		itemCount = (message[_temp++] & 0xFF);
		
		// The count is masked to 0..255, and each record needs 40 bytes; e.g. 100 remaining bytes
		// allow at most 2 items, so a count of 3 is rejected before any copy.
		if (itemCount > (message.length - _temp) / 40) {
			setCommandCode((byte) -10);
			return;
		}
		
		items = new ItemInfo[itemCount];
		
		for( int i = 0; i < itemCount; i++ ) {
			
			items[i] = new ItemInfo();
			
			byte[] _temp_buffer = new byte[10];
			
			System.arraycopy(message, _temp, _temp_buffer, 0, 10);
			items[i].code = new String(_temp_buffer);
			_temp += 10;
			
			_temp_buffer = new byte[30];
			
			System.arraycopy(message, _temp, _temp_buffer, 0, 30);
			_temp += 30;						
			try {
				items[i].name = new String(_temp_buffer, "MS949").trim();							
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public final ItemInfo[] getItems() {
		return items;
	}
}
