package com.ralvevo.themepark;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.ResultCallback;
import com.cynetix.lguiab.model.PurchaseRequest;

/**
 * LG U+ 인앱 결제 모듈 분리.
 */
public class LGUplusManager extends Activity {
    String productId = null;

    /**
     * 결제 결과를 수신하는 {@link ResultCallback} 구현체.
     */
    private ResultCallback paymentListener = new PurchaseCallback(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen mode.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Title bar 안보이게.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without extras, no payment request is made.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.productId = extras.getString("product_id");

            // IAP 앱 ID, 수량 1개, 결제 결과 리스너.
            LguIAPLib.init("YOUR_LGU_APP_ID", new PurchaseRequest(this, productId, "1", paymentListener));

            // 결제 요청. 사용자 ID와 채널 코드는 없음.
            LguIAPLib.purchase(null, null);
        }
    }
}
