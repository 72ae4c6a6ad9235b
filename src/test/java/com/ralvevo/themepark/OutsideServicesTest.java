package com.ralvevo.themepark;

import static com.ralvevo.themepark.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Facebook, pictures, KakaoLink, ads, Google Play billing, expansion download and screenshot, run in the game. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {
    private GameHarness game;
    private GameServer.Player me;

    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    private void startPark() throws Exception {
        game = new GameHarness();
        me = game.server.addPlayer("hero", 5);
        game.app().saveMemberCredentials(me.sid, me.pwd);
        game.skipTutorial();
        game.startPark();
    }

    @Test
    public void facebookLoginFriendQueryAndLogout() throws Exception {
        startPark();
        FriendScreen friends = openInvite();

        // Not linked: the Facebook row signs in, the token goes to the server and the row shows linked.
        tapRect(friends, "facebookRect");
        game.waitUntil(() -> (Boolean) field(friends, "facebookLoggedIn"), 20);
        SharedPreferences session = game.activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        String token = game.activity.getFacebookHelper().getFacebook().getAccessToken();
        assertNotNull(token);
        assertEquals(token, session.getString("access_token", null));
        assertEquals(1, game.server.requestCount("req=fb_token"));
        assertTrue(me.facebookId > 0);

        // Linked: the row asks for friends who play; the answer ends the loading state (none found).
        tapRect(friends, "facebookRect");
        game.waitUntil(() -> !(Boolean) field(friends, "facebookLoading"), 20);
        assertTrue((Boolean) field(friends, "facebookResultEmpty"));

        // Logout clears the session and the stored token.
        friends.close(true);
        tapRect(friends, "facebookLogoutRect");
        game.waitUntil(() -> !(Boolean) field(friends, "facebookLoggedIn"), 20);
        assertFalse(game.activity.getFacebookHelper().isLoggedIn());
        assertNull(session.getString("access_token", null));
    }

    @Test
    public void facebookLoginCancelShowsAuthFailureAndStaysUnlinked() throws Exception {
        startPark();
        FriendScreen friends = openInvite();
        // The login dialog's cancel reaches ActivityMain's auth listener as a login error.
        new LoginDialogListener(game.activity.getFacebookHelper()).onCancel();
        game.run(200);
        assertEquals(game.activity.getString(R.string.alert_facebook_auth_fail), dialogText(game.activity.dialogManager));
        assertFalse((Boolean) field(friends, "facebookLoggedIn"));
        assertEquals(0, game.server.requestCount("req=fb_token"));
    }

    @Test
    public void friendPicturesFetchKeepPlaceholderAndLeaveNetworkWorking() throws Exception {
        game = new GameHarness();
        me = game.server.addPlayer("hero", 5);
        game.app().saveMemberCredentials(me.sid, me.pwd);
        GameServer.Player alice = game.server.addPlayer("alice", 3);
        alice.facebookId = 777L;
        GameServer.Player bob = game.server.addPlayer("bob", 4);
        bob.photoUid = 9L;
        for (GameServer.Player p : new GameServer.Player[] {alice, bob}) {
            me.friends.add(p.id);
            p.friends.add(me.id);
        }
        game.skipTutorial();
        game.startPark();
        tapSprite(hud(), "friendButton");

        // bob's photo is asked of photo.php and, absent there, his card keeps the placeholder.
        game.waitUntil(() -> {
            game.draw();
            return game.server.requestCount("photo_uid=9") > 0 && entryLabel("bob") != null;
        }, 30);
        assertSame(field(game.activity, "friendIconBitmap"), entryLabel("bob"));

        // alice's Facebook picture is looked up and, with none found, no picture is cached or saved.
        game.run(2500);
        game.draw();
        assertNull(entryLabel("alice"));
        assertFalse(new File(game.app().getFilesDir(), "fb_picture_777").exists());
        assertNull(game.activity.getFacebookHelper().getPicture(777L, 1f));

        // bob's unread 404 leaves the network working: linking Facebook from the invite dialog sends the token.
        FriendScreen friends = (FriendScreen) game.activity.uiManager.getScene(GameScene.SLOT_FRIENDS);
        tapSprite(friends, "inviteButton");
        game.draw();
        tapRect(friends, "facebookRect");
        game.waitUntil(() -> game.server.requestCount("req=fb_token") == 1, 40);
    }

    @Test
    public void kakaoInviteShowsNotFound() throws Exception {
        startPark();
        FriendScreen friends = openInvite();
        tapRect(friends, "kakaoRect");
        assertEquals(game.activity.getString(R.string.kakaotalk_not_found), dialogText(game.activity.dialogManager));
    }

    @Test
    public void adFrameShowsHouseBanner() throws Exception {
        startPark();
        // The build menu shows the ad frame; no ad ever loads, so the house banner fills it.
        tapSprite(hud(), "menuToggle");
        tapSprite(hud(), "buildButton");
        assertEquals("BuildMenuScreen", game.currentScene());
        game.run(500);
        assertEquals(View.VISIBLE, game.activity.findViewById(R.id.LayoutGameModeAdFrame).getVisibility());
        assertEquals(View.VISIBLE, game.activity.findViewById(R.id.ImageViewBannerHouseAd).getVisibility());
        assertEquals(View.GONE, game.activity.findViewById(R.id.AdViewAdMob).getVisibility());
    }

    @Test
    public void googlePlayPurchaseUnpaidRestoreEmptyAndPaidPurchaseReachesServer() throws Exception {
        startPark();
        BillingManager billing = game.activity.getBillingManager();
        // Restore ran at start and found nothing; the flag says it is done.
        assertTrue(game.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("billing_db_initialized", false));
        assertTrue(billing.billingSupported);

        // Buying Gold 1000 (a Google product) from the cash tab answers unpaid: nothing is pending, nothing goes to the server.
        long gold = game.app().gameDataManager.gold.getValue();
        game.buyCash("Gold 1000");
        game.run(500);
        assertEquals("User Canceled Purchase.", billing.statusMessage);
        SharedPreferences pending = game.app().getSharedPreferences("preference-pending-billing", Context.MODE_PRIVATE);
        assertTrue(pending.getAll().isEmpty());
        assertEquals(0, purchaseNotices());

        // Paid through the stand-in's test call, the store reports the purchase; back from the checkout, the game
        // sends it to the server while it loads, and the server pays it.
        game.server.markPaid("themepark.gold.1000", 1000, 0);
        billing.billingService.payNextPurchase();
        game.buyCash("Gold 1000");
        game.run(500);
        assertEquals("Purchase OK.", billing.statusMessage);
        game.leaveAndReturn();
        game.waitUntil(() -> game.app().gameDataManager.gold.getValue() == gold + 1000, 20);
        assertEquals(1, purchaseNotices());
        assertTrue(pending.getAll().isEmpty());
    }

    @Test
    public void pendingGooglePurchaseWithoutOrdersIsDroppedUnsent() throws Exception {
        startPark();
        SharedPreferences pending = game.app().getSharedPreferences("preference-pending-billing", Context.MODE_PRIVATE);
        pending.edit().putString("google_signed_data", "{\"orders\":[]}").putString("google_signature", "c2ln").commit();
        Bundle command = new Bundle();
        command.putInt("cmd", 50861);
        game.activity.queueCommand(command);
        game.waitUntil(() -> pending.getAll().isEmpty(), 10);
        game.run(300);
        assertEquals(0, purchaseNotices());
    }

    @Test
    public void missingExpansionEndsInLicenceRefusal() throws Exception {
        game = new GameHarness();
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
        game.controller = Robolectric.buildActivity(ActivityMain.class).setup();
        game.activity = game.controller.get();
        game.sizeSurface();
        String refused = game.activity.getString(R.string.expansion_resource_not_allowed);
        game.waitUntil(() -> game.activity.mainMenu != null && refused.equals(dialogText(field(game.activity.mainMenu, "messageBox"))), 30);
        String[] obb = new File(game.app().getExternalObbDir()).list();
        assertTrue(obb == null || obb.length == 0);

        // The check starts again (as after each failed load) and the player leaves before the main
        // looper has run it: the activity closes all the same.
        java.lang.reflect.Field check = ExpansionManager.class.getDeclaredField("downloaderTask");
        check.setAccessible(true);
        ExpansionManager.cancelDownload();
        for (long end = System.currentTimeMillis() + 10000; check.get(null) == null && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertNull(field(check.get(null), "downloadService"));
        game.close();
    }

    @Test
    public void screenshotFromOptionsIsWritten() throws Exception {
        startPark();
        tapSprite(hud(), "menuToggle");
        tapSprite(hud(), "systemButton");
        OptionsScreen options = (OptionsScreen) game.activity.uiManager.getScene(GameScene.SLOT_OPTIONS);
        game.draw();
        RectF button = (RectF) field(((Object[]) field(options, "optionItems"))[0], "buttonBounds");
        android.graphics.PointF offset = (android.graphics.PointF) field(options, "offset");
        tap(button.centerX() - offset.x, button.centerY() - offset.y);
        // The capture draws the whole park tile by tile, loading each image as it goes: it takes a while.
        game.waitUntil(() -> "World Screen Shot Finished.".equals(dialogText(game.activity.dialogManager)), 90);
        String[] shots = new File(Environment.getExternalStorageDirectory(), "DCIM/PuccaThemePark").list();
        assertEquals(1, shots.length);
        assertTrue(shots[0].matches("WorldScreenShot_\\d{8}_\\d{6}\\.png"));
    }

    // === driving the screens ===

    private ParkHudLayer hud() {
        return (ParkHudLayer) game.activity.uiManager.getScene(GameScene.SLOT_FRONT);
    }

    /** Friends screen, then its invite dialog, which holds the Facebook and KakaoTalk rows. */
    private FriendScreen openInvite() {
        tapSprite(hud(), "friendButton");
        FriendScreen friends = (FriendScreen) game.activity.uiManager.getScene(GameScene.SLOT_FRIENDS);
        game.draw();
        tapSprite(friends, "inviteButton");
        game.draw();
        return friends;
    }

    private void tap(float x, float y) {
        game.touch(x, y);
        game.run(100);
    }

    private void tapSprite(Object owner, String field) {
        Sprite sprite = (Sprite) field(owner, field);
        assertTrue(field + " visible", sprite.isVisible());
        tap(sprite.getX() + sprite.getWidth() / 2f, sprite.getY() + sprite.getHeight() / 2f);
    }

    private void tapRect(Object owner, String field) {
        RectF rect = (RectF) field(owner, field);
        tap(rect.centerX(), rect.centerY());
    }

    /** Google purchase notices among the transactions the game uploaded. */
    private int purchaseNotices() {
        int n = 0;
        synchronized (game.server.uploads) {
            for (org.json.JSONObject r : game.server.uploads) if ("purchase_notify_android".equals(r.optString("req"))) n++;
        }
        return n;
    }

    private Object entryLabel(String name) {
        for (Object entry : game.app().gameDataManager.getFriendList()) {
            if (name.equals(((ImageInfo) entry).playerName)) return ((ImageInfo) entry).label;
        }
        throw new AssertionError(name + " not a friend");
    }

    /** The text of a ParkGame dialog, or null when none is open. */
    private static String dialogText(Object dialogs) {
        Object dialog = dialogs == null ? null : field(dialogs, "dialog");
        String[] lines = dialog == null ? null : (String[]) field(dialog, "names");
        return lines == null ? null : String.join("\n", lines);
    }

}
