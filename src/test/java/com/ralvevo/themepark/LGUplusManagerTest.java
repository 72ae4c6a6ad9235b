/*
 * Runs LGUplusManager against a local LguBillingServer whose URL is passed in the lguiab.server
 * system property. buy() starts the manager activity and waits for the price dialog that follows
 * the server check. It then presses the positive button and waits until the activity finishes. The
 * first two tests read the activity's result; the last runs the whole game in the LGU flavour
 * through GameHarness.
 */
package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cynetix.lguiab.LguBillingServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying a cash product through LG U+ (TYPE_LGU builds) as ActivityMain starts it: request 3355, extra product_id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LGUplusManagerTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own billing
     * server.
     */
    private final LguBillingServer server;

    public LGUplusManagerTest() throws Exception {
        server = new LguBillingServer();
    }

    @Before
    public void setUp() {
        server.addProduct("lg_cash_10", "Cash 10", "1100");
        // Set before any manager is built, so every purchase in the test uses this server.
        System.setProperty("lguiab.server", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        // Stopping the server and clearing the property leaves nothing behind for the next test.
        System.clearProperty("lguiab.server");
    }

    /**
     * Polls up to 1000 times, each a 10 ms sleep and an idle of the main looper so posted
     * callbacks run; fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the purchase, accepts the price the server's check returned, and waits for the manager to finish. */
    private LGUplusManager buy(Intent intent, String priceText) throws InterruptedException {
        LGUplusManager manager = Robolectric.buildActivity(LGUplusManager.class, intent).setup().get();
        // Waiting for this exact message skips any earlier dialog; the text is the product name, a
        // newline, then the price followed by 원.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && priceText.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(manager::isFinishing);
        return manager;
    }

    private LGUplusManager buy() throws InterruptedException {
        return buy(new Intent(RuntimeEnvironment.getApplication(), LGUplusManager.class).putExtra("product_id", "lg_cash_10"),
                "Cash 10\n1100원");
    }

    @Test
    public void unpaidPurchaseGivesNoResult() throws Exception {
        LGUplusManager manager = buy();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manager).getResultCode());
        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
        // The second recorded request to the billing server must be the confirmation.
        assertEquals("BUY_CONFIRM", server.requests.get(1).get("type"));
    }

    @Test
    public void paidPurchaseReturnsProductId() throws Exception {
        // Without this, as in the first test, the purchase finishes as cancelled.
        server.setPaid(true);
        LGUplusManager manager = buy();
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        assertEquals("lg_cash_10", shadowOf(manager).getResultIntent().getStringExtra("product_id"));
    }

    @Test
    @Config(application = ApplicationMain.class)
    public void gameSendsPaidLgPurchaseToItsServer() throws Exception {
        ResourceIds.DEFAULT_TYPE = ResourceIds.TYPE_LGU;
        // With IS_DEFAULT_TYPE false, GameHarness.launch() does not write the .obb file.
        ResourceIds.IS_DEFAULT_TYPE = false;
        GameHarness game = new GameHarness();
        try {
            ActivityMain main = game.startPark();
            GameServer.Player player = game.server.players().get(0);
            // Cash and experience are read before buying, so later checks compare against them.
            int cash = player.cash;
            ParkSession session = game.app().gameDataManager;
            int exp = session.playerExp;
            server.addProduct("Q0900000001", "Candy 10", "1000");
            server.setPaid(true);
            game.server.markPaid("Q0900000001", 0, 10);

            main.launchLGUplusPurchase("Q0900000001");
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // The result from the manager is matched to the purchase by this request code.
            assertEquals(3355, started.requestCode);
            LGUplusManager manager = buy(started.intent, "Candy 10\n1000원");
            // Passes the manager's result back to the game the way the platform delivers
            // onActivityResult.
            shadowOf(main).receiveResult(started.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());

            // The game server gives what markPaid set only for a purchase_notify_lguplus naming this product;
            // its purchase_result_lguplus sets the owned cash and adds no experience.
            game.waitUntil(() -> session.getCash() == cash + 10, 30);
            // The purchase must not change experience.
            assertEquals(exp, session.playerExp);
            synchronized (game.server.uploads) {
                assertTrue(game.server.uploads.stream().anyMatch(r -> r.optString("req").equals("purchase_notify_lguplus")
                        && r.optString("product_id").equals("Q0900000001")));
            }
        } finally {
            // Runs even when an assertion fails, so the game's threads stop and the static flavour
            // flags are put back for other tests.
            game.close();
            ResourceIds.DEFAULT_TYPE = ResourceIds.TYPE_GOOGLE;
            ResourceIds.IS_DEFAULT_TYPE = true;
        }
    }
}
