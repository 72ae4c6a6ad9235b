package com.cynetix.lguiab.model;

/**
 * A completed full-version payment; aid identifies it.
 */
public final class PurchaseInfo
{
    private String aid = null;

    public final String getAid()
    {
        return aid;
    }

    public final void setAid(String s)
    {
        aid = s;
    }
}
