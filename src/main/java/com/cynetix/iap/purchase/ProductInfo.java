/*
 * Plain mutable record of a product's code, name and quantity.
 */
package com.cynetix.iap.purchase;

public final class ProductInfo {

	public String productCode;
	public String productName;
	public int quantity;
}
