/*
 * Confirms a purchase with the server in the background and reports completion or failure to the
 * library listener and the user. onPreExecute names and shows a progress dialog, and
 * doInBackground delegates to requestBuyConfirm. That method builds BUY_CONFIRM XML from the
 * product, app, user, quantity, channel code and item key and sends it. Any exception during
 * building or sending becomes a null result. onPostExecute closes the progress dialog first. On
 * status 0 it calls onComplete and shows a purchase-complete alert with the server message; other
 * outcomes end in an alert or toast followed by onError.
 */
package com.cynetix.lguiab.manager.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.manager.gui.DialogHelper;
import com.cynetix.lguiab.manager.net.ServerClient;
import com.cynetix.lguiab.model.ServerResponse;
import com.cynetix.lguiab.type.RequestType;
import com.cynetix.lguiab.xml.XmlBuilder;

public final class BuyConfirmTask extends AsyncTask
{
	private String channelCode = null;
	private String sessionKey = null;
	private Context context = null;
	private String appId = null;
	private String productId = null;
	private String userId = null;
	private int quantity;
	private String itemKey = null;

    /**
     * The first four assignments set defaults that the lines below replace, so each field ends up
     * holding its constructor argument.
     */
    public BuyConfirmTask(Context context, String appId, String productId, String userId, int quantity, String channelCode, String itemKey, String sessionKey)
    {
      this.quantity = 0;
      this.itemKey = null;
      this.channelCode = null;
      this.sessionKey = null;
      this.context = context;
      this.appId = appId;
      this.productId = productId;
      this.userId = userId;
      this.quantity = quantity;
      this.channelCode = channelCode;
      this.itemKey = itemKey;
      this.sessionKey = sessionKey;
    }



    protected final void onCancelled()
    {
      super.onCancelled();
    }

    protected final void onPreExecute()
    {
      super.onPreExecute();
        LguIAPLib.setDialogName("ProgressDlg");
        DialogHelper.showProgress(this.context, "결제안내",
              "잠시만 기다려 주세요");
    }

    /**
     * Catches every Exception from XML building and sending, logs it and returns null.
     * onPostExecute then treats a network or build exception exactly like a null XML string.
     */
    private ServerResponse requestBuyConfirm()
    {
      ServerResponse response = null;
      try
      {
        LguIAPLib.getListener();
        Log.i("LGU_IAB", "lguIABonItemQueryComplete is true");

        String xmlString = XmlBuilder.buildBuyConfirmXml(this.context, this.productId, this.appId, this.userId, this.quantity, this.channelCode, this.itemKey);

        response = null;
        if (xmlString != null)
          response = ServerClient.sendRequest(this.context, RequestType.BUY_CONFIRM, xmlString);
      }
      catch (Exception e)
      {
        Log.e("LGU_IAB", "[Exception]: " + e.toString());
        Log.e("LGU_IAB", "lguIABonItemQueryComplete");
        response = null;
      }
      return response;
    }

    protected final Object doInBackground(Object[] params)
    {
      return requestBuyConfirm();
    }

    protected final void onPostExecute(Object result)
    {
    	ServerResponse serverResponse = (ServerResponse)result;
    	DialogHelper.dismissProgress();

    	if (serverResponse != null) {
    		if (((ServerResponse)result).getStatusCode() == 0) {
    			// On success the listener is notified before the completion alert opens, and the
    			// alert text is the server's own message.
    			LguIAPLib.getListener().onComplete();
    			LguIAPLib.setAlertDialogName("PurchaseCompleteDlg");
    			LguIAPLib.showAlertDialog((Activity)this.context,"결제안내", "확인", ((ServerResponse)result).getMessage());
    		} else if ((((ServerResponse)result).getStatusCode() == 9001) || (((ServerResponse)result).getStatusCode() == 9002)) {
    			LguIAPLib.setAlertDialogName("ErrorDlg");
    			// Codes 9001 and 9002 use a fixed network-error text. Every alert path casts the
    			// context to Activity, so it must be one.
    			LguIAPLib.showAlertDialog((Activity)this.context,"결제안내", "확인", "네트워크 에러입니다. 잠시 후 재실행 해주세요");
    			serverResponse.getStatusCode();
    			LguIAPLib.getListener().onError();
    		} else if ((((ServerResponse)result).getStatusCode() == 5) || (((ServerResponse)result).getStatusCode() == 15)) {
    			// Codes 5 and 15 show the server message as a short toast. Unlike BuyCheckTask,
    			// code 9 is not in this list and falls through to the generic alert branch.
    			Toast.makeText(this.context, ((ServerResponse)result).getMessage(), Toast.LENGTH_SHORT).show();
    			serverResponse.getSubCode();
    			serverResponse.getStatusCode();
    			LguIAPLib.getListener().onError();
    		} else {
    			// Any other non-zero code shows the server message in an alert, then calls
    			// onError.
    			LguIAPLib.setAlertDialogName("ErrorDlg");
    			LguIAPLib.showAlertDialog((Activity)this.context,"결제안내", "확인", ((ServerResponse)result).getMessage());
    			serverResponse.getSubCode();
    			serverResponse.getStatusCode();
    			LguIAPLib.getListener().onError();
    		}
    	} else {
    		Log.i("LGU_IAB", "[CP] Reject a purchase request.");
    		// A null result comes either from a null XML string or from an exception caught in
    		// requestBuyConfirm, yet the dialog text names only XML creation.
    		LguIAPLib.showErrorDialog(this.context, "오류", "확인", "BuyConfirmXML 생성 에러입니다.");
    	}
    }
}
