/*
 * Runs an all-items authentication request for one app off the UI thread, then reports the outcome
 * through the library listener and dialogs. doInBackground builds the request XML from the context
 * and app id and sends it as an AUTH_ALL request. onPostExecute branches on the result. A null
 * result shows an XML-creation error dialog, and status 0 is read as an item list. Every other
 * code calls the listener's onError, in most cases after an alert.
 */
package com.cynetix.lguiab.manager.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.manager.net.ServerClient;
import com.cynetix.lguiab.model.ItemListResponse;
import com.cynetix.lguiab.model.ServerResponse;
import com.cynetix.lguiab.type.RequestType;
import com.cynetix.lguiab.xml.XmlBuilder;

public final class AuthAllTask extends AsyncTask
{
    private Context context = null;
    private String appId = null;

    public AuthAllTask(Context context, String appId)
    {
      this.context = context;
      this.appId = appId;
    }

    protected final void onCancelled()
    {
      super.onCancelled();
    }

    protected final void onPreExecute()
    {
      super.onPreExecute();
    }

    /**
     * Runs on a worker thread. When the XML builder returns null, no request is sent and null is
     * returned, which onPostExecute reports as an XML-creation failure.
     */
    protected final Object doInBackground(Object[] params)
    {
      String xmlString = XmlBuilder.buildAuthAllXml(this.context, this.appId);


      ServerResponse response = null;
      if (xmlString != null)
      {
        response = ServerClient.sendRequest(this.context, RequestType.AUTH_ALL, xmlString);


      }

      return response;
    }

    protected final void onPostExecute(Object result)
    {
      ServerResponse serverResponse = (ServerResponse)result;
      if (serverResponse != null) {
        if (serverResponse.getStatusCode() == 0) {
          // Status 0 assumes the AUTH_ALL reply is an ItemListResponse; the cast throws
          // ClassCastException otherwise.
          ItemListResponse itemListResponse = (ItemListResponse) serverResponse;
          LguIAPLib.getListener();
          itemListResponse.getItems();
        }
        else if ((serverResponse.getStatusCode() == 9001) || (serverResponse.getStatusCode() == 9002))
        {
            // Codes 9001 and 9002 get a fixed network-error text rather than the server message.
            // The context must be an Activity here and in the generic branch, because the cast
            // throws otherwise.
            LguIAPLib.setAlertDialogName("ErrorDlg");
          LguIAPLib.showAlertDialog((Activity)this.context, "아이템 전체인증 에러",
              "확인",
              "네트워크 에러입니다. 잠시 후 재실행 해주세요");
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();
        }
        else if (serverResponse.getStatusCode() == 9)
        {
          // Status 9 reports onError without showing any dialog.
          serverResponse.getSubCode();
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();
        }
        else
        {
            // Any other non-zero code shows the server's own message before calling onError.
            LguIAPLib.setAlertDialogName("ErrorDlg");
          LguIAPLib.showAlertDialog((Activity)this.context, "아이템 전체인증 에러", "확인",
              serverResponse.getMessage());

          serverResponse.getSubCode();
          serverResponse.getStatusCode();
          LguIAPLib.getListener().onError();
        }
      }
      else
        LguIAPLib.showErrorDialog(this.context, "오류", "확인", "AuthAllXML 생성 에러입니다.");
    }
}
