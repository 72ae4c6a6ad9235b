/*
 * Base for replies that carry one product, such as BuyCheckResponse; productInfo stays null until
 * set.
 */
package com.cynetix.lguiab.model;

/**
 * A response that carries one product.
 */
public class ProductInfoResponse extends ServerResponse
{
    private ProductInfo productInfo = null;

    public final ProductInfo getProductInfo()
    {
        return productInfo;
    }

    public final void setProductInfo(ProductInfo info)
    {
        productInfo = info;
    }
}
