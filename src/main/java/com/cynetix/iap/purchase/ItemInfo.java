/*
 * Mutable holder for one item's code and name, filled by ItemListMessage.
 */
package com.cynetix.iap.purchase;

public final class ItemInfo {
	
	public String code = null;
	public String name = null;
}
