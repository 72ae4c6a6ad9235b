/*
 * Runs one blocking HTTP exchange per call: it picks a response type from the request type, posts
 * the XML as UTF-8, and pulls the answer through an XML parser into that response. Top-level tags
 * fill the response itself; tags inside each product element fill a ProductInfo, kept in document
 * order.
 */
package com.cynetix.lguiab.manager.net;

import android.content.Context;
import android.util.Xml;

import com.cynetix.lguiab.model.BuyCheckResponse;
import com.cynetix.lguiab.model.FinalVersionResponse;
import com.cynetix.lguiab.model.ItemListResponse;
import com.cynetix.lguiab.model.ProductInfo;
import com.cynetix.lguiab.model.ProductInfoResponse;
import com.cynetix.lguiab.model.PurchaseInfo;
import com.cynetix.lguiab.model.ServerResponse;
import com.cynetix.lguiab.type.RequestType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a request's XML to the LG U+ billing server and reads its answer:
 * {@code <response><statusCode>0</statusCode><subCode/><message/><itemCount/><aid/>
 * <product><itemId/>...<status/></product>...</response>}.
 * No connection gives status 9001, a failed exchange 9002; an unreadable answer (no statusCode)
 * gives null, never a response that reads as success.
 */
public final class ServerClient {

    /** The server's URL; the system property lguiab.server overrides it (e.g. http://127.0.0.1:port/). */
    static final String SERVER_URL = "http://YOUR_LGU_IAB_SERVER/";

    public static ServerResponse sendRequest(Context context, RequestType type, String xml) {
        // Only these four request types get a subclass able to hold items, one product or an aid;
        // any other type gets a plain ServerResponse keeping just status, sub code and message.
        ServerResponse response = type == RequestType.AUTH_ALL ? new ItemListResponse()
                : type == RequestType.PRODUCT_INFO ? new ProductInfoResponse()
                : type == RequestType.BUY_CHECK ? new BuyCheckResponse()
                : type == RequestType.FEE_CHARGING ? new FinalVersionResponse()
                : new ServerResponse();
        HttpURLConnection connection;
        try {
            // A malformed URL in the property is a MalformedURLException, an IOException, so it
            // also ends in 9001.
            connection = (HttpURLConnection) new URL(System.getProperty("lguiab.server", SERVER_URL)).openConnection();
            connection.setConnectTimeout(10000);
            // Reads may wait 30 s against 10 s for connecting; a read timeout is an IOException in
            // the second try, giving 9002.
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.connect();
        } catch (IOException e) {
            response.setStatusCode(9001);
            return response;
        }
        try {
            OutputStream out = connection.getOutputStream();
            out.write(xml.getBytes("UTF-8"));
            out.close();
            // Any HTTP status but 200, other 2xx codes included, counts as a failed exchange.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                response.setStatusCode(9002);
                return response;
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(response, in) ? response : null;
            }
        } catch (IOException e) {
            response.setStatusCode(9002);
            return response;
        } catch (XmlPullParserException | RuntimeException e) {
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /** Fills response from the answer; false when it has no statusCode. */
    private static boolean parse(ServerResponse response, InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        List items = new ArrayList();
        ProductInfo product = null;
        boolean hasStatus = false;
        // Begins with next(), past START_DOCUMENT; getName() is null on text events, so each name
        // test below comes after its event test.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // Closing a product stores it and clears product, so later top-level tags go back to
            // the response.
            if (event == XmlPullParser.END_TAG && name.equals("product")) {
                items.add(product);
                product = null;
            } else if (event == XmlPullParser.START_TAG && name.equals("product")) {
                product = new ProductInfo();
            } else if (event == XmlPullParser.START_TAG && !name.equals("response")) {
                String text = parser.nextText();
                if (product != null) {
                    setField(product, name, text);
                } else if (name.equals("statusCode")) {
                    response.setStatusCode(Integer.parseInt(text));
                    hasStatus = true;
                } else if (name.equals("subCode") && !text.isEmpty()) {
                    response.setSubCode(Integer.parseInt(text));
                } else if (name.equals("message")) {
                    response.setMessage(text);
                } else if (name.equals("itemCount") && !text.isEmpty() && response instanceof ItemListResponse) {
                    ((ItemListResponse) response).setItemCount(Integer.parseInt(text));
                } else if (name.equals("aid") && response instanceof FinalVersionResponse) {
                    // A fresh PurchaseInfo per aid tag, so the last aid wins.
                    PurchaseInfo purchase = new PurchaseInfo();
                    purchase.setAid(text);
                    ((FinalVersionResponse) response).setPurchaseInfo(purchase);
                }
            }
        }
        // An item list answer always gets its list, empty if no products came; a product info
        // answer keeps only the first, e.g. of three products.
        if (response instanceof ItemListResponse) {
            ((ItemListResponse) response).setItems(items);
        } else if (response instanceof ProductInfoResponse && !items.isEmpty()) {
            ((ProductInfoResponse) response).setProductInfo((ProductInfo) items.get(0));
        }
        // Presence, not value, decides: statusCode 5 still returns true, leaving the caller to
        // judge the code.
        return hasStatus;
    }

    private static void setField(ProductInfo product, String name, String text) {
        switch (name) {
            case "itemId": product.setItemId(text); break;
            case "itemName": product.setItemName(text); break;
            case "itemPrice": product.setItemPrice(text); break;
            case "itemType": product.setItemType(text); break;
            case "itemDesc": product.setItemDesc(text); break;
            case "imageUrl": product.setImageUrl(text); break;
            case "expireDate": product.setExpireDate(text); break;
            case "thumbnailUrl": product.setThumbnailUrl(text); break;
            case "status": product.setStatus(text); break;
            default: break;
        }
    }
}
