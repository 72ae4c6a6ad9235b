// Stand-in for Google Play In-app Billing v2's Consts.PurchaseState.
package com.ralvevo.in_app_billing;

public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED
}
