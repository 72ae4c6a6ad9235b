/*
 * Builds, once, a table that turns an ErrorCode constant into a small int by indexing with the
 * constant's ordinal. The static switchMap caches the table: access$000 fills it on the first call
 * and returns the cached array after that. Each listed constant gets a distinct value from 1 to
 * 53; these numbers are labels set here, not the ordinals themselves. Any ErrorCode constant that
 * isn't listed keeps the array default 0, which no listed constant uses.
 */
package com.cynetix.iap.strings;

public final class ErrorCodeOrdinalMap {
	/**
	 * switchMap is null until the first access$000 call. After that it holds the same array, so
	 * writing into the returned array changes it for every later caller.
	 */
	static int[] switchMap;

	// Lazily builds the ErrorCode ordinal lookup table used by switch statements.
	static int[] access$000() {
		int[] map = ErrorCodeOrdinalMap.switchMap;
		if (map == null) {
			// Sizing by values().length gives one slot per constant, so every ordinal is a valid
			// index; for example, CANCEL reads back 53 and WORK_PROCESSING_STRING reads back 1,
			// whatever their ordinals are.
			map = new int[ErrorCode.values().length];
			// Each entry has its own try, so a constant missing from the ErrorCode class on the
			// classpath throws NoSuchFieldError, which is swallowed; that slot stays 0 and the
			// remaining entries are still filled.
			try {
				map[ErrorCode.CANCEL.ordinal()] = 53;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.CUTURE_INQUIRY.ordinal()] = 26;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DEVELOPMENT.ordinal()] = 50;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DLG_AUTO_PURCHASE_DISMISS_INFO.ordinal()] = 18;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DLG_AUTO_PURCHASE_INFO.ordinal()] = 17;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DLG_TSTORE_NOT_INSTALLED_STRING.ordinal()] = 19;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DOTORI_AUTH_SMS_SEND_MESSAGE_ERROR_STRING.ordinal()] = 22;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DOTORI_AUTH_SMS_SEND_MESSAGE_STRING.ordinal()] = 21;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DOTORI_COUNT.ordinal()] = 24;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DOTORI_INQUIRY.ordinal()] = 25;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DOTORI_MEMBERINFO_STRING.ordinal()] = 23;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.DO_NOT_USE_AUTHENITACTION.ordinal()] = 47;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_DLG_AUTO_PURCHASE.ordinal()] = 16;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_INTERNET_ACCESS_STRING.ordinal()] = 10;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_JUMIN_NUMBER_LENGTH.ordinal()] = 12;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING.ordinal()] = 6;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_NETWORK_SEND_RECV_CHECK_STRING.ordinal()] = 7;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_NONE_PARAMETER_STRING.ordinal()] = 15;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_ONITEMQUERY_STRING.ordinal()] = 9;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_PURCHASE_STRING.ordinal()] = 8;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_SMS_NUMBER_AUTH_STRING.ordinal()] = 20;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_USER_CERTI_FAIL_STRING.ordinal()] = 13;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.ERROR_USIM_ACTIVATE_STRING.ordinal()] = 11;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.FINAL_VERSION_CHECK_STRING.ordinal()] = 14;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.HINT_INPUT_SECURITY.ordinal()] = 46;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.LAST_REQUEST.ordinal()] = 49;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_DANAL_PAYMENTS.ordinal()] = 40;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_MONT_AUTO_PAYMENTS.ordinal()] = 41;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_NUMBER_RECLAIMED.ordinal()] = 44;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_NUMBER_REQUEST.ordinal()] = 45;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_PRIVACY_POLICY.ordinal()] = 42;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_REQUEST_AUTHORIZATION.ordinal()] = 43;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_SECURE_PAYMENTS.ordinal()] = 38;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MENT_SUM_PAYMENTS.ordinal()] = 39;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.MONTH_AUTO_PAYMENT_INFO.ordinal()] = 37;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.OCB_CARD_DELETE_STRING.ordinal()] = 27;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.OCB_CHANGE_CARD.ordinal()] = 31;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.OCB_DELETE_CARD.ordinal()] = 32;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.OCB_INQUIRY.ordinal()] = 28;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.OCB_REGIST.ordinal()] = 29;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.OCB_REGIST_SMALL.ordinal()] = 30;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.RECEIVE_CODE.ordinal()] = 48;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.RETRY_ENTER_PASSWORD.ordinal()] = 52;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.T_STORE_INPUT_PASSWORD.ordinal()] = 51;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.USE.ordinal()] = 34;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.USE_CANCEL.ordinal()] = 36;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.USING.ordinal()] = 35;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.WON.ordinal()] = 33;
			} catch (NoSuchFieldError e) {}
			try {
				// Entries are listed by constant name, so the assigned numbers jump around. To
				// keep values distinct, a new entry needs a number not already used, which means
				// 54 or above, and its own try block.
				map[ErrorCode.WORK_AUTO_FORM_STRING.ordinal()] = 4;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.WORK_AUTO_PURCHASE_INFONAME.ordinal()] = 2;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.WORK_AUTO_PURCHASE_INFO_AGREE.ordinal()] = 3;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.WORK_IMEIAUTH_STRING.ordinal()] = 5;
			} catch (NoSuchFieldError e) {}
			try {
				map[ErrorCode.WORK_PROCESSING_STRING.ordinal()] = 1;
			} catch (NoSuchFieldError e) {}
			// The field is set only after every entry is written, so a later call that finds it
			// non-null gets the full table.
			ErrorCodeOrdinalMap.switchMap = map;
		}
		// On the first call this is the new array; on later calls it is the cached one.
		return map;
	}
}
