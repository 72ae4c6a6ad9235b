package com.cynetix.lguiab.model;

/**
 * The purchase check's answer: the product to be paid for.
 */
public final class BuyCheckResponse extends ProductInfoResponse
{
}
