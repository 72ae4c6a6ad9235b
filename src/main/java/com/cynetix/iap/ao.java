package com.cynetix.iap;

/**
 * IAPActivity's configuration: a the IAP app ID, b unused (null), c 1 to skip the auth check
 * (IAPActivity always runs it), d the result listener.
 */
public final class ao {
	public String a;
	public Object b;
	public int c;
	public an d;
}
