package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.cynetix.iap.TStoreServer;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A T store build buys a cash product; only a paid charge reaches the game server, which credits it. */
@RunWith(RobolectricTestRunner.class)
public class TStorePurchaseTest {
    private GameHarness game;
    private TStoreServer store;

    @After
    public void tearDown() throws Exception {
        if (game != null) game.close();
        if (store != null) store.stop();
        System.clearProperty("cynetix.iap.server");
        ResourceIds.DEFAULT_TYPE = ResourceIds.TYPE_GOOGLE;
        ResourceIds.IS_DEFAULT_TYPE = true;
    }

    /** Buys "Candy 10" (cash product 3, T store id 0910000001) from the build menu's cash tab and hands the store screen's result back. */
    private TStoreManager buy(GameHarness game) {
        game.buyCash("Candy 10");
        ShadowActivity.IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(3344, started.requestCode);
        TStoreManager manager = Robolectric.buildActivity(TStoreManager.class, started.intent).setup().get();
        game.waitUntil(manager::isFinishing, 20);
        ShadowActivity result = shadowOf(manager);
        shadowOf(game.activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        return manager;
    }

    /** purchase_notify_tstore uploads for the product, with the store's transaction id. */
    private static long notices(GameHarness game) {
        return game.server.uploads.stream().filter(r -> r.optString("req").equals("purchase_notify_tstore")
                && r.optString("product_id").equals("0910000001") && r.optString("purchase_tid").length() >= 9).count();
    }

    @Test
    public void cashProductIsCreditedOnlyAfterAPaidCharge() throws Exception {
        ResourceIds.DEFAULT_TYPE = ResourceIds.TYPE_TSTORE;
        ResourceIds.IS_DEFAULT_TYPE = false;
        store = TStoreServer.start();
        System.setProperty("cynetix.iap.server", store.address());
        game = new GameHarness();
        // The T store app is installed, so the cash tab's check lets the purchase start.
        PackageInfo tstore = new PackageInfo();
        tstore.packageName = "com.skt.skaf.A000Z00040";
        shadowOf(game.app().getPackageManager()).installPackage(tstore);
        game.skipTutorial();
        game.startPark();
        GameServer.Player me = game.server.players().get(0);
        shadowOf((TelephonyManager) game.activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000000000001");
        game.server.markPaid("0910000001", 0, 10);
        int cash = me.cash;

        // IMEI auth and item info (2 1 4 5 6 7), the item check (1 4 5), then the charge (8), which answers unpaid.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy(game)).getResultCode());
        assertEquals("2 1 4 5 6 7 1 4 5 8", store.requests.stream().map(r -> r[0]).collect(Collectors.joining(" ")));
        game.run(500);
        assertEquals(0, notices(game));

        store.setPaid(true);
        TStoreManager paid = buy(game);
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertTrue(store.requests.stream().anyMatch(r -> r[0].equals("8") && r[4].equals(paid.orderId)));
        game.waitUntil(() -> notices(game) == 1, 20);
        game.waitUntil(() -> me.cash == cash + 10, 20);
    }
}
