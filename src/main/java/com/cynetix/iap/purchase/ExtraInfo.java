package com.cynetix.iap.purchase;

/**
 * Extra payment information passed on with the payment info request; nothing fills it yet.
 */
public final class ExtraInfo {
}
