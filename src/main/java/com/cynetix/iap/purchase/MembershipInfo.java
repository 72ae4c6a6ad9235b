package com.cynetix.iap.purchase;

/**
 * Payload of 1120: the membership item and its three extras.
 */
public final class MembershipInfo {

	public final String itemName, extra1, extra2, extra3;

	public MembershipInfo(String itemName, String extra1, String extra2, String extra3) {
		this.itemName = itemName;
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.extra3 = extra3;
	}
}
