/*
 * Plain holder pairing a data block with its mac bytes and a status.
 */
package com.cynetix.iap.purchase;

public final class PayloadData {
	
	public byte[] data = null;
    public byte[] mac = null;
	public int status;

}
