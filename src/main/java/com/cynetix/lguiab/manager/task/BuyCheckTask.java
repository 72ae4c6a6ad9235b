/*
 * Asks the server whether a product can be bought and, on success, starts the purchase with the
 * product details the server returned. onPreExecute shows a progress dialog, and doInBackground
 * sends a BUY_CHECK request built from the app and product ids. onPostExecute closes the dialog
 * before handling any result. Status 0 hands the product id, user id, channel code and returned
 * ProductInfo to LguIAPLib.startPurchase. Every other case ends in a dialog, a toast or the
 * listener's onError.
 */
package com.cynetix.lguiab.manager.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.manager.gui.DialogHelper;
import com.cynetix.lguiab.manager.net.ServerClient;
import com.cynetix.lguiab.model.BuyCheckResponse;
import com.cynetix.lguiab.model.ProductInfo;
import com.cynetix.lguiab.model.PurchaseRequest;
import com.cynetix.lguiab.model.ServerResponse;
import com.cynetix.lguiab.type.RequestType;
import com.cynetix.lguiab.xml.XmlBuilder;

public final class BuyCheckTask extends AsyncTask
{
  private Context context = null;
  private String appId = null;
  private String productId = null;
  private String userId = null;
  private String channelCode = null;
  private PurchaseRequest session = null;
  /**
   * Package-visible and assigned only on a status-0 reply, so it stays null until then.
   */
  ProductInfo productInfo = null;

  public BuyCheckTask(Context context, String appId, String productId,
          String userId, String channelCode, PurchaseRequest session)
  {
    this.context = context;
    this.appId = appId;
    this.productId = productId;
    this.userId = userId;
    this.channelCode = channelCode;
    this.session = session;
  }

  protected final void onCancelled() {
    super.onCancelled();
  }

  protected final void onPreExecute() {
    super.onPreExecute();
    DialogHelper.showProgress(this.context, "결제안내", "잠시만 기다려 주세요");
  }
  
  protected final Object doInBackground(Object[] params)
  {
    // Only the app and product ids go into the request; userId and channelCode are kept for
    // startPurchase after success.
    String xmlString = XmlBuilder.buildBuyCheckXml(this.context, this.appId, this.productId);
    ServerResponse serverResponse = null;
    if (xmlString != null)
    {
      serverResponse = ServerClient.sendRequest(this.context, RequestType.BUY_CHECK, xmlString);
    }
    return serverResponse;
  }

  protected final void onPostExecute(Object result)
  {
    ServerResponse serverResponse = (ServerResponse)result;
    // Dismissed before any branch, so the progress dialog closes on a null result, on success and
    // on every error code alike.
    DialogHelper.dismissProgress();
    if (serverResponse != null)
    {
        if (serverResponse.getStatusCode() == 0) {
          // A status-0 reply must be a BuyCheckResponse, or this cast throws ClassCastException.
          this.productInfo = ((BuyCheckResponse)serverResponse)
              .getProductInfo();

          LguIAPLib.startPurchase(this.productId,
              this.userId, this.channelCode, this.productInfo);
        }
        else if ((serverResponse.getStatusCode() == 9001) || (serverResponse.getStatusCode() == 9002))
        {
            // Codes 9001 and 9002 show a fixed network-error text; this and the generic branch
            // need the context to be an Activity for the cast.
            LguIAPLib.setAlertDialogName("ErrorDlg");
          LguIAPLib.showAlertDialog((Activity)this.context, "결제안내", "확인",
              "네트워크 에러입니다. 잠시 후 재실행 해주세요");
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();
        }
        else if ((serverResponse.getStatusCode() == 5) || (serverResponse.getStatusCode() == 9) || (serverResponse.getStatusCode() == 15)) {
            // Codes 5, 9 and 15 show the server message as a short toast instead of a modal alert,
            // then call onError.
            Toast.makeText(this.context, serverResponse.getMessage(), Toast.LENGTH_SHORT).show();
          serverResponse.getSubCode();
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();
        }
        else
        {
          String statusText = "[BuyCheck Info] Status is " + serverResponse
              .getStatusCode() + ".";
          LguIAPLib.setAlertDialogName("ErrorDlg");
          // Any other code shows the server's message in an alert and then calls onError.
          LguIAPLib.showAlertDialog((Activity)this.context, "결제안내", "확인",
              serverResponse.getMessage());

          serverResponse.getSubCode();
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();
        }
    }
    else {
        // A null result means the XML builder returned null, since no request is sent in that
        // case.
        LguIAPLib.showErrorDialog(this.context, "오류", "확인", "BuyCheckXML 생성 에러입니다.");
    }
  }
}
