package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The server notice, recovery codes, more games, the back key, toasts and wait dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private GameHarness game;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
        game.skipTutorial();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /** The notice page shows over the game, its close image hides it, and the next login does not show it again. */
    @Test
    public void noticeShowsClosesAndIsNotRepeated() throws Exception {
        String url = "http://127.0.0.1/notice/today.html";
        game.server.setNotice(url, 320, 60);
        game.startMenu();
        game.waitUntil(() -> game.activity.adLayout != null, 10);
        ViewGroup overlay = (ViewGroup) game.activity.adLayout;
        assertEquals(url, shadowOf((WebView) overlay.getChildAt(1)).getLastLoadedUrl());

        View close = overlay.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(game.activity.adLayout);
        game.waitUntil(() -> url.equals(game.app().getSharedPreferences("preference-profile-extra", 0)
                .getString("notice_last_url", "")), 10);

        game.close();
        game.startMenu();
        game.run(1000);
        assertNull(game.activity.adLayout);
    }

    /** The menu's serial button has the server issue a code, which the recovery dialog shows. */
    @Test
    public void serialButtonShowsAnIssuedRecoveryCode() throws Exception {
        game.startMenu();
        game.touchSprite(game.activity.mainMenu, "serialButton");
        game.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof InputDialog, 10);
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        assertEquals(InputDialog.TYPE_RECOVERY_CODE_ISSUED, dialog.dialogType);
        String code = game.server.playerBySid(game.app().memberSid).recoveryCode;
        assertEquals(code, ((EditText) dialog.getWindow().getDecorView().findViewWithTag("edit_text")).getText().toString());
    }

    /** On a fresh install a wrong code is refused, an empty one sends nothing, the right one restores that player's park. */
    @Test
    public void recoveryCodeRestoresAnotherPlayersPark() throws Exception {
        GameServer.Player alice = game.server.addPlayer("Alice", 3).place(1, 6004, 10, 10, 0);
        alice.recoveryCode = "31415926";
        game.startPark();
        int syncs = game.server.requestCount("req=synchronize");

        applyCode("99999999");
        game.waitUntil(() -> game.server.requestCount("req=synchronize") == syncs + 1, 10);
        game.waitUntil(() -> game.activity.dialogManager.hasDialog(), 10);
        assertFalse(alice.sid.equals(game.app().memberSid));
        game.activity.dialogManager.dismissDialog(false);

        applyCode("");
        game.run(500);
        assertEquals(syncs + 1, game.server.requestCount("req=synchronize"));

        applyCode("31415926");
        game.waitUntil(() -> alice.sid.equals(game.app().memberSid) && game.app().serverManager.findItemAt(10, 10) != null, 20);
        assertEquals(6004, game.app().serverManager.findItemAt(10, 10).getType().code);
    }

    /** Options' recovery entry opens the code dialog; the code is typed and OK pressed. */
    private void applyCode(String code) {
        game.activity.uiManager.sendMessage(GameScene.SLOT_OPTIONS, 70172, null);
        game.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing(), 10);
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("edit_text")).setText(code);
        root.findViewWithTag("ok").performClick();
        game.idle();
    }

    /** More games (TYPE_GOOGLE) opens the store's publisher search. */
    @Test
    public void moreGamesOpensTheStore() throws Exception {
        game.startMenu();
        game.touchSprite(game.activity.mainMenu, "moreGamesButton");
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:\"Sample Works\"", intent.getData().toString());
    }

    /** Back inside a screen returns to the park; on the park it asks to exit and Yes finishes. */
    @Test
    public void backKeyReturnsToTheParkThenAsksToExit() throws Exception {
        game.startPark();
        game.activity.uiManager.switchScene(GameScene.SLOT_OPTIONS);
        game.pressBack();
        assertEquals(GameScene.SLOT_MAIN, game.activity.uiManager.getCurrentIndex());

        game.pressBack();
        assertTrue(game.activity.dialogManager.hasDialog());
        assertFalse(game.activity.isFinishing());
        game.touchRect(game.activity.dialogManager, "leftButtonRect");
        assertTrue(game.activity.isFinishing());
    }

    /** Toasts show; the wait popup closes on heartbeat 70133; an error dialog opens once at a time. */
    @Test
    public void toastsAndWaitDialogs() throws Exception {
        game.startPark();
        game.activity.showMessage("Saved.");
        game.idle();
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());

        game.activity.showWaitDialog();
        assertTrue(game.activity.dialogManager.hasDialog());
        game.activity.sendHeartbeat();
        game.waitUntil(() -> !game.activity.dialogManager.hasDialog(), 5);

        game.activity.showErrorDialog(InputDialog.TYPE_OTHER, "Oops");
        game.idle();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        game.activity.showErrorDialog(InputDialog.TYPE_OTHER, "Again");
        game.idle();
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }
}
