/*
 * An in-app payment activity that goes fullscreen without a title, fills a configuration object
 * that includes paymentListener and passes it to a, and, when started with extras, calls a again
 * with the product id, display name and a generated order number. isTStoreInstalled separately
 * scans installed packages for a name containing a fixed package string.
 */
package com.ralvevo.themepark;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.cynetix.iap.IAPActivity;

import java.util.List;

/**
 * T Store 인앱 결제 모듈 분리.
 */
public class TStoreManager extends IAPActivity {
    String productId = null;

    String orderId = null;

    /**
     * 결제 결과를 수신하는 {@link com.cynetix.iap.an} 구현체.
     */
    private com.cynetix.iap.an paymentListener = new StoreCallback(this);

    /**
     * T 스토어 클라이언트가 설치되어 있는지 확인한다.
     */
    public static boolean isTStoreInstalled(Activity mainActivity) {
        boolean installed = false;

        PackageManager pkgManager = mainActivity.getPackageManager();

        try {
            // A match anywhere in a package name counts, and a RuntimeException from the package
            // manager leaves the result false.
            List<ApplicationInfo> appList =
                    pkgManager.getInstalledApplications(0);
            if (appList != null) {
                for (int i = 0, count = appList.size(); i < count; i++) {
                    ApplicationInfo appInfo = appList.get(i);

                    // 목록중에 없다면 -1.
                    if (appInfo.packageName.indexOf("com.skt.skaf.A000Z00040") == -1)
                        continue;

                    installed = true;
                    break;
                }
            }
        } catch (RuntimeException e) {
        }

        return installed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen mode.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Title bar 안보이게.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        com.cynetix.iap.ao config = new com.cynetix.iap.ao();

        // IAP 앱 ID.
        config.a = "YOUR_TSTORE_APP_ID";

        config.b = null;

        // Skip 인증 관련 체크. int 1이 Skip.
        config.c = 0;

        // 결제 결과를 수신 받기 위한 리스너.
        config.d = paymentListener;

        a(config);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras no purchase request is made and orderId stays null.
            String productId = extras.getString("product_id");
            String displayName = extras.getString("display_name");

            // The order number casts to long before multiplying two random values, so the product
            // is computed in 64 bits, then adds 999999999; for example 123 and 456 give 56088 +
            // 999999999 = 1000056087.
            this.productId = productId;
            // 주문 번호.
            orderId = "" + ((long) ParkUtils.nextRandom(999999) * ParkUtils.nextRandom(999999) + 999999999L);

            // 결제 요청.
            a(productId, displayName, orderId, null);
        }
    }
}
