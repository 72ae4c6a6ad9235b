package com.cynetix.lguiab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.cynetix.lguiab.manager.task.BuyCheckTask;
import com.cynetix.lguiab.manager.task.BuyConfirmTask;
import com.cynetix.lguiab.model.ProductInfo;
import com.cynetix.lguiab.model.PurchaseRequest;

/**
 * The library's entry. init holds the app id and the request (context, product, quantity,
 * listener) that every task reports to; purchase checks the product with the server
 * (BuyCheckTask), startPurchase asks the user to pay and BuyConfirmTask confirms the payment.
 */
public final class LguIAPLib {

    /** The aid of the last full version paid for (FinalVersionTask). */
    public static String aid = null;

    private static String appId = null;
    private static PurchaseRequest request = null;
    private static String alertDialogName = null;
    private static String dialogName = null;

    public static void init(String appId, PurchaseRequest request) {
        LguIAPLib.appId = appId;
        LguIAPLib.request = request;
    }

    public static void purchase(String userId, String channelCode) {
        new BuyCheckTask(request.getContext(), appId, request.getProductId(), userId, channelCode, request).execute();
    }

    public static ResultCallback getListener() {
        return request.listener;
    }

    /** After a successful check: the user accepts the price (then the purchase is confirmed) or refuses (onError). */
    public static void startPurchase(final String productId, final String userId, final String channelCode, ProductInfo productInfo) {
        final Context context = request.getContext();
        new AlertDialog.Builder(context).setTitle("결제안내")
                .setMessage(productInfo.getItemDesc() + "\n" + productInfo.getItemPrice() + "원")
                .setCancelable(false)
                .setPositiveButton("확인", (dialog, which) -> new BuyConfirmTask(context, appId, productId, userId,
                        request.getQuantity(), channelCode, null, null).execute())
                .setNegativeButton("취소", (dialog, which) -> getListener().onError())
                .show();
    }

    public static void setAlertDialogName(String name) {
        alertDialogName = name;
    }

    public static void setDialogName(String name) {
        dialogName = name;
    }

    public static void showAlertDialog(Activity activity, String title, String button, String message) {
        showErrorDialog(activity, title, button, message);
    }

    public static void showErrorDialog(Context context, String title, String button, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    public static void showConfirmDialog(Context context, String title, String message, String positive,
            String negative, boolean cancelable, String extraInfo) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(positive, null).setNegativeButton(negative, null).show();
    }
}
