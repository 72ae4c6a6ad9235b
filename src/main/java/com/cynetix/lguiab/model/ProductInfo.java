/*
 * Holds one product's details as plain strings filled through setters. BuyCheckTask takes it from
 * a status-0 BuyCheckResponse and hands it to LguIAPLib.startPurchase. Every field starts null.
 * Price, type, expiry date and status stay text, so any numeric or date handling must parse them.
 */
package com.cynetix.lguiab.model;

public final class ProductInfo
{

    public ProductInfo()
    {
    }

    public final String getItemId()
    {
        return itemId;
    }

    public final void setItemId(String s)
    {
        itemId = s;
    }

    /**
     * Name and image URL have setters only; nothing in this class reads them back.
     */
    public final void setItemName(String s)
    {
        itemName = s;
    }

    public final String getItemPrice()
    {
        // Returns the price exactly as the string it was set with, not as a number.
        return itemPrice;
    }

    public final void setItemPrice(String s)
    {
        itemPrice = s;
    }

    public final String getItemType()
    {
        return itemType;
    }

    public final void setItemType(String s)
    {
        itemType = s;
    }

    public final String getItemDesc()
    {
        return itemDesc;
    }

    public final void setItemDesc(String s)
    {
        itemDesc = s;
    }

    public final void setImageUrl(String s)
    {
        imageUrl = s;
    }

    public final String getExpireDate()
    {
        return expireDate;
    }

    public final void setExpireDate(String s)
    {
        expireDate = s;
    }

    public final String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public final void setThumbnailUrl(String s)
    {
        thumbnailUrl = s;
    }

    public final String getStatus()
    {
        return status;
    }

    public final void setStatus(String s)
    {
        status = s;
    }

    private String itemId;
    private String itemName;
    private String itemPrice;
    private String itemType;
    private String itemDesc;
    private String imageUrl;
    private String expireDate;
    private String thumbnailUrl;
    private String status;
}
