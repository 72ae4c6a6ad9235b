/*
 * Sends a USE_ITEM request for one item of an app in the background and reports failures to the
 * user and the listener. doInBackground builds the XML from the app and item ids and sends it. On
 * the result, null shows an XML-creation error, and status 0 calls no listener method and shows
 * nothing. Codes 9001 and 9002 show a fixed network alert, code 10 goes straight to onError, and
 * any other code shows the server message before onError.
 */
package com.cynetix.lguiab.manager.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.manager.net.ServerClient;
import com.cynetix.lguiab.model.ServerResponse;
import com.cynetix.lguiab.type.RequestType;
import com.cynetix.lguiab.xml.XmlBuilder;

public final class UseItemTask extends AsyncTask
{
  private Context context = null;
  private String appId = null;
  private String itemId = null;

  public UseItemTask(Context context, String appId, String itemId)
  {
    this.context = context;
    this.appId = appId;
    this.itemId = itemId;
  }

  protected final void onCancelled() {
    super.onCancelled();
  }
  
  protected final void onPreExecute() {
    super.onPreExecute();
  }
  
  protected final Object doInBackground(Object[] params)
  {
    // A null XML string means no request is sent, and null is handed to onPostExecute.
    String xmlString = XmlBuilder.buildUseItemXml(this.context, this.appId, this.itemId);
    ServerResponse serverResponse = null;
    if (xmlString != null)
    {
      serverResponse = ServerClient.sendRequest(this.context, RequestType.USE_ITEM, xmlString);
    }
    return serverResponse;
  }

  protected final void onPostExecute(Object result)
  {
    ServerResponse serverResponse = (ServerResponse)result;
    if (serverResponse != null)
    {
      if (serverResponse.getStatusCode() == 0){
          LguIAPLib.getListener();
      }else if ((serverResponse.getStatusCode() == 9001) || (serverResponse.getStatusCode() == 9002))
      {
          // This alert and the generic one cast the context to Activity, so the task must be
          // created with one.
          LguIAPLib.setAlertDialogName("ErrorDlg");
        LguIAPLib.showAlertDialog((Activity)this.context, "아이템 차감 에러", "확인",
            "네트워크 에러입니다. 잠시 후 재실행 해주세요");
        serverResponse.getStatusCode();
        LguIAPLib.getListener().onError();
      }
      else if (serverResponse.getStatusCode() == 10)
      {
        // Here status 10, not 9 as in the other tasks, is the code that reports onError without a
        // dialog.
        serverResponse.getSubCode();
        serverResponse.getStatusCode();
        LguIAPLib.getListener().onError();
      }
      else
      {
          // Any other non-zero code shows the server's message in an alert and then calls onError.
          LguIAPLib.setAlertDialogName("ErrorDlg");
        LguIAPLib.showAlertDialog((Activity)this.context, "아이템 차감 에러", "확인", serverResponse
            .getMessage());

        serverResponse.getSubCode();
        serverResponse.getStatusCode();
        LguIAPLib.getListener().onError();
      }
    }
    else
      LguIAPLib.showErrorDialog(this.context, "오류", "확인", "UseItemXML 생성 에러입니다.");
  }
}
