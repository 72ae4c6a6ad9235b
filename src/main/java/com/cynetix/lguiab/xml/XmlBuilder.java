/*
 * Builds request bodies for the billing server as XML strings. Each public builder passes its
 * request type and name/value pairs to build, which writes them through an Android XmlSerializer
 * into a StringWriter. Elements appear in the builder's argument order, so BUY_CONFIRM and
 * FEE_CHARGING differ only in their last element, itemKey versus sessionKey.
 */
package com.cynetix.lguiab.xml;

import android.content.Context;
import android.util.Xml;

import com.cynetix.lguiab.type.RequestType;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Request bodies: {@code <request type="BUY_CHECK"><appId>..</appId>...</request>}, one element per
 * argument (empty when null). A builder returns null when the XML cannot be written.
 */
public final class XmlBuilder {

    public static String buildAuthAllXml(Context context, String appId) {
        return build(RequestType.AUTH_ALL, "appId", appId);
    }

    public static String buildProductInfoXml(Context context, String productId, String userId) {
        return build(RequestType.PRODUCT_INFO, "productId", productId, "userId", userId);
    }

    public static String buildUseItemXml(Context context, String appId, String itemId) {
        return build(RequestType.USE_ITEM, "appId", appId, "itemId", itemId);
    }

    public static String buildBuyCheckXml(Context context, String appId, String productId) {
        return build(RequestType.BUY_CHECK, "appId", appId, "productId", productId);
    }

    public static String buildBuyConfirmXml(Context context, String productId, String appId, String userId,
            int quantity, String channelCode, String itemKey) {
        // quantity is written as its decimal text, so 1 becomes <quantity>1</quantity>.
        return build(RequestType.BUY_CONFIRM, "productId", productId, "appId", appId, "userId", userId,
                "quantity", String.valueOf(quantity), "channelCode", channelCode, "itemKey", itemKey);
    }

    public static String buildFeeChargingXml(Context context, String productId, String appId, String userId,
            int quantity, String channelCode, String sessionKey) {
        return build(RequestType.FEE_CHARGING, "productId", productId, "appId", appId, "userId", userId,
                "quantity", String.valueOf(quantity), "channelCode", channelCode, "sessionKey", sessionKey);
    }

    /** fields: element name, value, element name, value, ... */
    private static String build(RequestType type, String... fields) {
        try {
            StringWriter out = new StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out);
            // Declares utf-8 encoding; the standalone flag is left out because null is passed.
            xml.startDocument("utf-8", null);
            xml.startTag(null, "request").attribute(null, "type", type.name());
            // Steps two at a time: fields[i] is the tag and fields[i + 1] its text. A null value
            // still writes the element, only empty. An odd count would index past the end, and the
            // catch turns that into null.
            for (int i = 0; i < fields.length; i += 2) {
                xml.startTag(null, fields[i]);
                if (fields[i + 1] != null) {
                    xml.text(fields[i + 1]);
                }
                xml.endTag(null, fields[i]);
            }
            xml.endTag(null, "request");
            xml.endDocument();
            return out.toString();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
