/*
 * Runs the library's AsyncTasks against a local billing server whose URL goes into the
 * "lguiab.server" property, then checks the callback counts and the last alert dialog. setUp adds
 * one product, builds an activity, and initialises LguIAPLib with a PurchaseRequest whose callback
 * counts completes and errors. `run` starts a task and drives the main looper until the task
 * finishes. `alert` turns the newest alert into "title: message". Each test either sets the server
 * paid or leaves it unpaid, then compares the counters and the dialog text.
 */
package com.cynetix.lguiab.manager.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.cynetix.lguiab.LguBillingServer;
import com.cynetix.lguiab.LguIAPLib;
import com.cynetix.lguiab.ResultCallback;
import com.cynetix.lguiab.model.PurchaseRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library's tasks against the stand-in LG U+ server (unpaid unless the test sets it paid). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LguTasksTest {
    /**
     * The message the network-error alert is expected to show, compared after its title.
     */
    private static final String NETWORK_ERROR = "네트워크 에러입니다. 잠시 후 재실행 해주세요";
    private final LguBillingServer server;
    private Activity activity;
    private int completes;
    private int errors;

    public LguTasksTest() throws Exception {
        // Built in the constructor because it throws a checked exception; JUnit creates a new
        // instance for each test, so each test gets a fresh server and counters starting at zero.
        server = new LguBillingServer();
    }

    @Before
    public void setUp() {
        server.addProduct("full_version", "Full version", "3000");
        System.setProperty("lguiab.server", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LguIAPLib.init("APP1", new PurchaseRequest(activity, "full_version", "1", new ResultCallback() {
            public void onComplete() { completes++; }
            public void onError() { errors++; }
        }));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lguiab.server");
    }

    private static void run(AsyncTask task) throws InterruptedException {
        task.execute();
        // The task's background work runs off the main thread, while its main-thread steps need
        // the looper idled; 1000 rounds of 10 ms bound the wait to about ten seconds.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the task has not finished within that bound.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert was shown, so tests can assert that an error stayed silent.
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void authAllFindsItemsOnlyWhenPaid() throws Exception {
        run(new AuthAllTask(activity, "APP1"));
        // The unpaid run counts one error; the paid run leaves the count at 1.
        assertEquals(1, errors); // status 9: silent
        assertNull(alert());

        server.setPaid(true);
        run(new AuthAllTask(activity, "APP1"));
        assertEquals(1, errors);
        assertNull(alert());
        // The second recorded request, from the paid run, carried the app ID as `appId`.
        assertEquals("APP1", server.requests.get(1).get("appId"));
    }

    @Test
    public void productInfoAuthenticatesKnownPaidProduct() throws Exception {
        server.setPaid(true);
        run(new ProductInfoTask(activity, "full_version", "user1"));
        assertEquals(0, errors);
        assertNull(alert());

        // An unknown product adds one error, and the alert shows the server's message after the
        // title.
        run(new ProductInfoTask(activity, "unknown", "user1"));
        assertEquals(1, errors);
        assertEquals("아이템 인증 에러: Unknown product unknown", alert());
    }

    @Test
    public void useItemNeedsAPaidItem() throws Exception {
        run(new UseItemTask(activity, "APP1", "full_version"));
        assertEquals(1, errors); // status 10: silent
        assertNull(alert());

        server.setPaid(true);
        run(new UseItemTask(activity, "APP1", "full_version"));
        assertEquals(1, errors);
        assertEquals("full_version", server.requests.get(1).get("itemId"));
    }

    @Test
    public void finalVersionCompletesAndKeepsAidOnlyWhenPaid() throws Exception {
        // `aid` is static; clearing it shows that only the paid run sets it.
        LguIAPLib.aid = null;
        run(new FinalVersionTask(activity, "APP1", "full_version", "user1", 1, null, null, null));
        assertEquals("정식판 결재 요청: Payment not completed", alert());
        assertEquals(1, errors);
        assertEquals(0, completes);
        assertNull(LguIAPLib.aid);

        server.setPaid(true);
        run(new FinalVersionTask(activity, "APP1", "full_version", "user1", 1, null, null, null));
        assertEquals(1, completes);
        assertEquals("AID1", LguIAPLib.aid);
        assertEquals("정식판 구매 완료: 정식판 전환 상품을 다운로드 하시겠습니까?", alert());
    }

    @Test
    public void networkFailureShowsNetworkError() throws Exception {
        // Stopped before the task runs, so its connection fails.
        server.stop();
        run(new BuyCheckTask(activity, "APP1", "full_version", null, null, null));
        assertEquals("결제안내: " + NETWORK_ERROR, alert());
        assertEquals(1, errors);
    }

    @Test
    public void answerWithoutStatusIsNoSuccess() throws Exception {
        // Bound to loopback on port 0, so the system picks a free port; every path gets XML with a
        // message but no status.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            byte[] body = "<response><message>OK</message></response>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        // This replaces the URL set in setUp, and tearDown clears the property afterwards.
        System.setProperty("lguiab.server", "http://127.0.0.1:" + bad.getAddress().getPort() + "/");
        try {
            run(new BuyConfirmTask(activity, "APP1", "full_version", "user1", 1, null, null, null));
        } finally {
            // Stopped in `finally`, so a failed run does not leave it listening.
            bad.stop(0);
        }
        // Neither callback fires here; only the alert reports the failure.
        assertEquals(0, completes);
        assertEquals(0, errors);
        assertEquals("오류: BuyConfirmXML 생성 에러입니다.", alert());
    }
}
