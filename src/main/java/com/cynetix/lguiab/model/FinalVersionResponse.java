/*
 * Holds the payment record of a fee-charging reply; purchaseInfo stays null until setPurchaseInfo
 * is called.
 */
package com.cynetix.lguiab.model;

/**
 * The fee-charging (full version) answer.
 */
public final class FinalVersionResponse extends ServerResponse
{
    private PurchaseInfo purchaseInfo = null;

    public final PurchaseInfo getPurchaseInfo()
    {
        return purchaseInfo;
    }

    public final void setPurchaseInfo(PurchaseInfo info)
    {
        purchaseInfo = info;
    }
}
