/*
 * Charges for a conversion to a full version in the background and, on success, offers to download
 * it. The request is built by buildFeeChargingXml from the product, app, user, quantity, channel
 * code and session key, sent as FEE_CHARGING, and its reply cast to FinalVersionResponse.
 * onPostExecute closes the progress dialog. On status 0 it calls onComplete, stores the purchase
 * aid in LguIAPLib.aid and shows a download confirm dialog carrying the extra info string. Network
 * codes 9001 and 9002 get a fixed text, other codes the server message, and both are followed by
 * onError.
 */
package com.cynetix.lguiab.manager.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.manager.gui.DialogHelper;
import com.cynetix.lguiab.manager.net.ServerClient;
import com.cynetix.lguiab.model.FinalVersionResponse;
import com.cynetix.lguiab.type.RequestType;
import com.cynetix.lguiab.xml.XmlBuilder;

public final class FinalVersionTask extends AsyncTask
{
	private String channelCode = null;
	private String sessionKey = null;
	private Context context = null;
	private String appId = null;
	private String productId = null;
	private String userId = null;
	private int quantity;
	private String itemKey = null;
	private String extraInfo = null;

    /**
     * ecInfo is kept as extraInfo and passed only to the success confirm dialog. itemKey is not
     * taken from the arguments: it starts null and is filled from the server's aid on success.
     */
    public FinalVersionTask(Context context, String appId, String productId, String userId, int quantity, String channelCode, String sessionKey, String ecInfo)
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
      this.sessionKey = sessionKey;
      this.extraInfo = ecInfo;
    }

    protected final void onCancelled()
    {
      super.onCancelled();
    }

    protected final void onPreExecute()
    {
      super.onPreExecute();
      LguIAPLib.setDialogName("ProgressDlg");
      DialogHelper.showProgress(this.context, "결제안내", "잠시만 기다려 주세요");
    }

    private FinalVersionResponse requestFinalVersion()
    {
      FinalVersionResponse response;
      try
      {
        LguIAPLib.getListener();
        Log.i("LGU_IAB", "lguIABonItemQueryComplete is true");

        String xmlString = XmlBuilder.buildFeeChargingXml(this.context, this.productId, this.appId, this.userId, this.quantity, this.channelCode, this.sessionKey);

        // The cast sits inside the try. A reply that is not a FinalVersionResponse therefore
        // raises ClassCastException, which is logged below and turned into null, the same as a
        // missing XML string.
        response = xmlString != null
            ? (FinalVersionResponse)ServerClient.sendRequest(this.context, RequestType.FEE_CHARGING, xmlString)
            : null;
      }
      catch (Exception e)
      {
        // Any exception, whether from XML building, sending or the cast, ends here and makes
        // onPostExecute show the generic error dialog.
        Log.e("LGU_IAB", "[Exception]: " + e.toString());
        Log.e("LGU_IAB", "lguIABonItemQueryComplete");
        response = null;
      }
      return response;
    }

    protected final Object doInBackground(Object[] params)
    {
      return requestFinalVersion();
    }

    protected final void onPostExecute(Object result)
    {
      FinalVersionResponse response = (FinalVersionResponse)result;

        // Dismissed before any branch, so the progress dialog shown in onPreExecute closes on
        // every result, including null.
        DialogHelper.dismissProgress();

      if (response != null)
      {
        if (response.getStatusCode() == 0) {
          LguIAPLib.getListener().onComplete();

          String aidText = "aID는 " + response.getPurchaseInfo().getAid();

          // getPurchaseInfo must not return null on a status-0 reply. The aid is copied both into
          // this task and into the static LguIAPLib.aid, which keeps it after this task is gone.
          this.itemKey = response.getPurchaseInfo().getAid();
          LguIAPLib.aid = itemKey;

          LguIAPLib.setDialogName("FinalVersionDownDlg");
          // Shown only after the dialog name is set. The false flag and extraInfo are passed
          // through unchanged to LguIAPLib.showConfirmDialog.
          LguIAPLib.showConfirmDialog(this.context, "정식판 구매 완료",
                      "정식판 전환 상품을 다운로드 하시겠습니까?", "다운", "아니오", false, this.extraInfo);
        }
        else if ((response.getStatusCode() == 9001) || (response.getStatusCode() == 9002))
        {
            // Codes 9001 and 9002 show a fixed network-error text; this and the next branch cast
            // the context to Activity, so it must be one.
            LguIAPLib.setAlertDialogName("ErrorDlg");
          LguIAPLib.showAlertDialog((Activity)this.context, "정식판 결재 요청", "확인",
              "네트워크 에러입니다. 잠시 후 재실행 해주세요");
          response.getStatusCode();
          LguIAPLib.getListener().onError();
        }
        else
        {
          StringBuilder statusText = new StringBuilder();
          statusText.append("[ReqFinalVerPurchaseJob] Status is ");
          statusText.append(response.getStatusCode());
          statusText.append(".");
          LguIAPLib.setAlertDialogName("ErrorDlg");
          // This task has no toast branch, so every other non-zero code shows the server's message
          // in an alert and then calls onError.
          LguIAPLib.showAlertDialog((Activity)this.context, "정식판 결재 요청", "확인", response
              .getMessage());

          response.getSubCode();
          response.getStatusCode();
          LguIAPLib.getListener().onError();
        }
      }
      else
      {
        // A null result comes from a null XML string or from any exception caught in
        // requestFinalVersion.
        Log.i("LGU_IAB", "[CP] Reject a purchase request.");
        LguIAPLib.showErrorDialog(this.context, "오류", "확인", "FREECHARGINGXML 생성 에러입니다.");
      }
    }
}
