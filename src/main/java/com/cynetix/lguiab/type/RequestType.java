package com.cynetix.lguiab.type;

/**
 * The requests the billing server answers; ServerClient picks the response class by it.
 */
public enum RequestType {
    AUTH_ALL, PRODUCT_INFO, USE_ITEM, BUY_CHECK, BUY_CONFIRM, FEE_CHARGING
}
