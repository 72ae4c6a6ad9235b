/*
 * Tests the purchase screen against a local TStoreServer whose address reaches the screen through
 * the cynetix.iap.server system property, with an IMEI set on the shadow telephony service; tests
 * check the store-app install test or run a purchase to its end and inspect the result code and
 * the server's request log.
 */
package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cynetix.iap.TStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TStoreManagerTest {
    private TStoreServer server;

    @Before
    public void setUp() throws Exception {
        server = TStoreServer.start();
        System.setProperty("cynetix.iap.server", server.address());
        setDeviceId("350000000000001");
    }

    /**
     * Changes the IMEI the shadow TelephonyManager reports; a test may pass null to leave the
     * device without one.
     */
    private static void setDeviceId(String imei) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clearing the property keeps a later test from reaching a stopped server.
        System.clearProperty("cynetix.iap.server");
    }

    /** Starts the store screen as ActivityMain.launchTStorePurchase does and waits until it closes. */
    private TStoreManager buy() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TStoreManager.class)
                .putExtra("product_id", "cash_100").putExtra("display_name", "100 Cash");
        TStoreManager store = Robolectric.buildActivity(TStoreManager.class, intent).setup().get();
        // Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so work the screen posts there runs and can finish it.
        for (int i = 0; i < 500 && !store.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(store.isFinishing());
        return store;
    }

    @Test
    public void purchaseNeedsTheStoreApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(TStoreManager.isTStoreInstalled(activity));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.skt.skaf.A000Z00040";
        shadowOf(activity.getPackageManager()).installPackage(store);
        assertTrue(TStoreManager.isTStoreInstalled(activity));
    }

    @Test
    public void failedAuthStopsBeforeTheCharge() throws Exception {
        // With the charge set to answer paid, a cancelled result can only come from the failed
        // IMEI auth.
        server.setPaid(true);
        setDeviceId(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy()).getResultCode());
        // A single logged request shows the flow stopped after the auth and never sent the charge.
        assertEquals(1, server.requests.size());
    }
}
