package com.cynetix.iap;

import com.cynetix.iap.purchase.ResponseMessage;

/**
 * Keeps the last charge state and user info reply between the purchase tasks.
 */
public final class ResponseStore {

	public static boolean charged = false;

	public static ResponseMessage userInfo = null;

	public static void setCharged(boolean value) {
		charged = value;
	}

	public static void resetCharge() {
		charged = false;
	}

	public static void resetResult() {
		userInfo = null;
	}

	public static void setUserInfo(ResponseMessage message) {
		userInfo = message;
	}
}
