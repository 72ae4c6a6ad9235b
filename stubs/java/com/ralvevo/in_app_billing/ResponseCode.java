// Stand-in for Google Play In-app Billing v2's Consts.ResponseCode.
package com.ralvevo.in_app_billing;

public enum ResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_ITEM_UNAVAILABLE
}
