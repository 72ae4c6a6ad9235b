/*
 * Runs each IapBase job against a local test server and checks the one result code it reports,
 * plus the state it leaves on the owner and in ResponseStore. setUp points the
 * "cynetix.iap.server" property at the server, fills IapBase's static app and item fields, and
 * resets the charge flag. It also builds an IapBase whose `onResult` records every code and keeps
 * the last result object. `run` executes a job, waits for it, and requires at most one code. The
 * `server.failures` map and the paid and short-reply switches make the server answer with
 * particular errors.
 */
package com.cynetix.iap.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cynetix.iap.ResponseStore;
import com.cynetix.iap.TStoreServer;
import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IapBaseTest {
    private TStoreServer server;
    /**
     * Collects every code of the current run; `payload` keeps only the last result, so it belongs
     * to the most recent job.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Object payload;
    private IapBase owner;

    @Before
    public void setUp() throws Exception {
        server = TStoreServer.start();
        // tearDown clears this property again after stopping the server.
        System.setProperty("cynetix.iap.server", server.address());
        // These fields are static and one test sets `appId` to null, so each test sets them again.
        IapBase.appId = "APP1";
        IapBase.queryItemId = "ITEM1";
        IapBase.queryItemName = "Gold";
        // The charge flag is static; resetting it lets the charge test start from false.
        ResponseStore.resetCharge();
        owner = new IapBase(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onResult(int code, Object result) {
                codes.add(code);
                payload = result;
            }
        };
        owner.imei = "350000000000001";
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("cynetix.iap.server");
    }

    /** Runs the task through IapBase; returns its one reported code (0 for none). */
    private int run(Callable<?> task) throws Exception {
        codes.clear();
        // `get()` waits for the job, so every code it reports is in the list before the list is
        // read.
        owner.execute(task).get();
        // The message shows all codes when a job reports more than one.
        assertTrue(codes.toString(), codes.size() <= 1);
        return codes.isEmpty() ? 0 : codes.get(0);
    }

    @Test
    public void everyJobReportsItsSuccessCode() throws Exception {
        assertEquals(1104, run(new ImeiAuthTask(owner, 0)));
        assertEquals("U1", ((EtcInfo) payload).getUserKey());
        assertEquals(1105, run(new QueryItemTask(owner, 0, "ITEM1", "Gold", "T1", null, null, 0, 0, 0, 0)));
        assertEquals(1104, run(new ItemQueryTask(owner, 0, "ITEM1", null, null, null)));
        assertEquals(1107, run(new ChargeSyncTask(owner, 0)));
        assertEquals(1108, run(new ItemUseTask(owner, 0, "ITEM1")));
        assertEquals(1, owner.itemUseResponse.getUseCount());
        assertEquals(1120, run(new MembershipTask(owner, 0, "M1", "Member", "a", "b", "c")));
        assertEquals(1123, run(new PurchaseDismissTask(owner, 0, "ITEM1")));
        owner.purchaseData = "ITEM1";
        // This job takes its item from `owner.purchaseData`, set on the previous line, and reports
        // no code, so `run` returns 0.
        assertEquals(0, run(new PurchaseDismissTask2(owner, 0)));
        assertEquals(1133, run(new OcbCardUpdateTask(owner, 0, "CARD1", "info")));
        assertEquals(1134, run(new OcbPointInfoTask(owner, 0, "ocb")));
        assertEquals(1126, run(new SmsAuthNumberTask(owner, 0, "01000000000", null)));
        assertEquals("01000000000", ((SmsAuthNumberMessage) payload).getAuthNumber());
        // `lastSmsCode` gives the code from the previous number reply, so sending it back passes.
        assertEquals(1128, run(new SmsAuthTask(owner, 0, server.lastSmsCode(), null)));
        assertEquals(1109, run(new SmsAuthCallable(owner, 0, "1234")));
        assertEquals(1131, run(new PurchaseInitCallable(owner, 0, "UK", "TK", "K", "S")));
        assertEquals(1135, run(new CultureLandCashCallable(owner, 0, "PIN", "SERIAL")));
        assertEquals(1136, run(new DotoriSmsNumberCallable(owner, 0)));
        // The auth sends back the serial of the number reply with the code; the server pairs them.
        assertEquals(1137, run(new DotoriSmsAuthCallable(owner, 0, server.lastSmsCode())));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        run(new SmsAuthNumberTask(owner, 0, "01000000000", null));
        // The "x" prefix makes the code differ from the one issued, giving 2014 with the text
        // message as payload.
        assertEquals(2014, run(new SmsAuthTask(owner, 0, "x" + server.lastSmsCode(), null)));
        assertEquals("Wrong SMS code.", payload);
        run(new DotoriSmsNumberCallable(owner, 0));
        assertEquals(2022, run(new DotoriSmsAuthCallable(owner, 0, "x" + server.lastSmsCode())));
    }

    @Test
    public void chargeIsPaidOnlyWhenTheServerSaysSo() throws Exception {
        // The server starts unpaid, so the charge fails with 2003 and the flag stays false.
        assertEquals(2003, run(new ChargeItemTask(owner, "ITEM1", "Gold", false, "T1", null, false)));
        assertEquals("Payment was not completed.", payload);
        assertFalse(ResponseStore.charged);
        server.setPaid(true);
        assertEquals(1106, run(new ChargeTypeTask(owner, "ITEM1", "Gold", null, 2, "T1", null, false, null)));
        assertTrue(ResponseStore.charged);
        // A charge type without a builder sends nothing and fails.
        assertEquals(2003, run(new ChargeTypeTask(owner, "ITEM1", "Gold", null, 1, "T1", null, false, null)));
        assertFalse(ResponseStore.charged);
    }

    @Test
    public void serverSubErrorsPickTheirCodes() throws Exception {
        // A failures entry makes the server answer with that value under that key; key 5 with 1
        // gives 1119 and the APP_USER_CERTI_FAIL state, and with 6 it gives 1125.
        server.failures.put(5, 1);
        assertEquals(1119, run(new ImeiAuthTask(owner, 0)));
        assertEquals(MessageType.APP_USER_CERTI_FAIL, owner.state);
        server.failures.put(5, 6);
        assertEquals(1125, run(new ImeiAuthTask(owner, 0)));
        server.failures.remove(5);
        // With key 5 cleared, entries on keys 6 and 7 together give 1117 and the
        // APP_FINAL_VERSION_CHECK state.
        server.failures.put(6, 3);
        server.failures.put(7, 7);
        assertEquals(1117, run(new ImeiAuthTask(owner, 0)));
        assertEquals(MessageType.APP_FINAL_VERSION_CHECK, owner.state);
        server.failures.clear();
        // A clean auth run, with its code unchecked, sits between the failure cases and the query
        // cases.
        run(new ImeiAuthTask(owner, 0));
        // The limit error is ignored once only.
        server.failures.put(5, 6);
        // With key 5 at 6, the first query still succeeds with 1105 and the second fails with
        // 2002, so one job uses up the flag.
        IapBase.ignoreLimitError = true;
        assertEquals(1105, run(new QueryItemTask(owner, 0, "ITEM1", "Gold", null, null, null, 0, 0, 0, 0)));
        assertEquals(2002, run(new QueryItemTask(owner, 0, "ITEM1", "Gold", null, null, null, 0, 0, 0, 0)));
        // Init answering 1 goes on through auth to the item info.
        server.failures.clear();
        server.failures.put(3, 1);
        assertEquals(1104, run(new PurchaseInitCallable(owner, 0, "UK", "TK", "K", "S")));
        // Key 13 at 11 fails the membership job with 2011, and the owner's error text is built
        // from the 11.
        server.failures.put(13, 11);
        assertEquals(2011, run(new MembershipTask(owner, 0, "M1", "Member", null, null, null)));
        assertEquals("Error 11", owner.errorMessage);
    }

    @Test
    public void networkFailureAndShortReply() throws Exception {
        String text = ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING);
        // A short reply fails the sync with 2017 and sets the sub-error code to -10.
        server.shortReply = true;
        assertEquals(2017, run(new ChargeSyncTask(owner, 0)));
        assertEquals(-10, owner.subErrorCode);
        // With the server stopped, charge and use fail with 2009 and 2008, each with the network
        // text, and the sub-error code is back at 0.
        server.stop();
        assertEquals(2009, run(new ChargeItemTask(owner, "ITEM1", "Gold", false, "T1", null, false)));
        assertEquals(text, payload);
        assertEquals(0, owner.subErrorCode);
        assertEquals(2008, run(new ItemUseTask(owner, 0, "ITEM1")));
        assertEquals(text, payload);
        // Without an app ID no job starts.
        IapBase.appId = null;
        // With no app ID no code is reported, so `run` returns 0.
        assertEquals(0, run(new ItemUseTask(owner, 0, "ITEM1")));
    }
}
