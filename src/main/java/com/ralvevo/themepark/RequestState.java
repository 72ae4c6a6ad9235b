/*
 * Carries the request code given to sendQuery back to the RequestListener as callback state, so
 * responses can be told apart.
 */
package com.ralvevo.themepark;

public final class RequestState {
	
	public int requestCode = 0;
	public long timestamp = 0;
	public Object payload = null;
	
	public RequestState(int requestCode) {
		super();
		this.requestCode = requestCode;
	}
	
}
