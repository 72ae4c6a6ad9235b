/*
 * Fetches one product's information for a user in the background, showing no progress dialog, and
 * reports failures to the user and the listener. doInBackground builds PRODUCT_INFO XML from the
 * product and user ids and sends it. onPostExecute branches on the result. A null result shows an
 * XML-creation error, and status 0 casts the reply to ProductInfoResponse and reads its
 * ProductInfo. Codes 9001 and 9002 get a fixed network alert, code 9 goes straight to onError, and
 * any other code shows the server message before onError.
 */
package com.cynetix.lguiab.manager.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.manager.net.ServerClient;
import com.cynetix.lguiab.model.ProductInfoResponse;
import com.cynetix.lguiab.model.ServerResponse;
import com.cynetix.lguiab.type.RequestType;
import com.cynetix.lguiab.xml.XmlBuilder;

public final class ProductInfoTask extends AsyncTask
{
    private Context context = null;
    private String productId = null;
    private String userId = null;

    public ProductInfoTask(Context context, String productId, String userId)
    {
      this.context = context;
      this.productId = productId;
      this.userId = userId;
    }

    protected final void onCancelled()
    {
      super.onCancelled();
    }

    protected final void onPreExecute()
    {
      super.onPreExecute();
    }

    protected final Object doInBackground(Object[] params)
    {
      // A null XML string skips the network call entirely, and the task then returns null.
      String xmlString = XmlBuilder.buildProductInfoXml(this.context,
              this.productId, this.userId);

      ServerResponse response = null;
      if (xmlString != null)
        response = ServerClient.sendRequest(this.context,
                RequestType.PRODUCT_INFO, xmlString);
      return response;
    }

    protected final void onPostExecute(Object result)
    {
      ServerResponse serverResponse = (ServerResponse)result;

      if (serverResponse != null)
      {

        if (serverResponse.getStatusCode() == 0) {
                    // Status 0 requires the reply to be a ProductInfoResponse, or the cast throws
                    // ClassCastException.
                    LguIAPLib.getListener();
                    ((ProductInfoResponse)serverResponse).getProductInfo();
        }
        else if ((serverResponse.getStatusCode() == 9001) || (serverResponse.getStatusCode() == 9002))
        {
            // This alert and the generic one cast the context to Activity, so the task must be
            // created with an Activity.
            LguIAPLib.setAlertDialogName("ErrorDlg");
          LguIAPLib.showAlertDialog((Activity)this.context, "아이템 인증 에러", "확인",
              "네트워크 에러입니다. 잠시 후 재실행 해주세요");
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();

        }
        else if (serverResponse.getStatusCode() == 9)
        {
          // Status 9 reports onError without any dialog.
          serverResponse.getSubCode();
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();

        }
        else
        {
            // Any other non-zero code shows the server's own message in an alert before calling
            // onError.
            LguIAPLib.setAlertDialogName("ErrorDlg");
          LguIAPLib.showAlertDialog((Activity)this.context, "아이템 인증 에러", "확인", serverResponse
              .getMessage());

          serverResponse.getSubCode();
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();
        }
      }
      else {
          // Reached only when doInBackground returned null, for example after the XML builder
          // returned null.
          LguIAPLib.showErrorDialog(this.context, "오류", "확인", "ProductInfoXML 생성 에러입니다.");
      }
    }
}
