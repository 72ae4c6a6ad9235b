/*
 * Bundles a purchase's context, product id, quantity text and result callback. Creating one also
 * marks the static purchase session active.
 */
package com.cynetix.lguiab.model;

import android.content.Context;

import com.cynetix.lguiab.ResultCallback;

public final class PurchaseRequest
{
	private Context context = null;
	private String productId = null;
	private String orderId   = null;
	private String quantity = null;
	public ResultCallback listener = null;
    /**
     * Static, so one flag is shared by all instances, and each constructor call sets it true.
     */
    public static boolean sessionActive;
	
	public PurchaseRequest(Context c,String p,String q, ResultCallback listener)
	{
		context = c;
		productId = p;
		orderId = null;
		quantity = q;
		sessionActive = true;
		this.listener = listener;
	}
    
	public final Context getContext() /*GETTER*/ {
        return context;
    }
	
	public final String getProductId() /*GETTER*/ {
        return productId;
    }
    
	/**
	 * The constructor sets orderId to null and nothing in this class assigns it again.
	 */
	public final String getOrderId() /*GETTER*/ {
        return orderId;
    }
	
	/**
	 * Parses the stored text on each call; a null or non-numeric quantity throws
	 * NumberFormatException.
	 */
	public final int getQuantity() /*GETTER*/ {
        return Integer.parseInt(quantity);
    }
}
