package com.ralvevo.themepark;

import static com.ralvevo.themepark.GameHarness.call;
import static com.ralvevo.themepark.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.LinkedList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Friends, guestbook board and gifts, driven through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private GameHarness game;
    private GameServer.Player me;

    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    /** A returning player (credentials saved) whose account the server already knows. */
    private void startAs(String name) throws Exception {
        game = new GameHarness();
        me = game.server.addPlayer(name, 5);
        game.app().saveMemberCredentials(me.sid, me.pwd);
        game.skipTutorial();
    }

    private static void befriend(GameServer.Player a, GameServer.Player b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    @Test
    public void friendsListSearchRecommendAddRemoveVisitHelpAndGoHome() throws Exception {
        startAs("hero");
        GameServer.Player alice = game.server.addPlayer("alice", 12);
        alice.place(1, 4001, 124, 110, 0);
        GameServer.Player bob = game.server.addPlayer("bobby", 3);
        befriend(me, alice);
        game.startPark();

        // The list comes from the server at login: the player's own entry, then alice.
        game.waitUntil(() -> names().contains("alice"), 20);
        assertFalse(names().contains("bobby"));

        // Friend button, then search "bob" through the invite dialog and its text input.
        tapSprite(hud(), "friendButton");
        assertEquals("FriendScreen", game.currentScene());
        FriendScreen friends = (FriendScreen) scene(GameScene.SLOT_FRIENDS);
        tapSprite(friends, "inviteButton");
        tapRect(friends, "searchFieldRect");
        enterText("bob");
        tapRect(friends, "searchButtonRect");
        game.waitUntil(() -> cards(friends) != null && cards(friends).length == 1 && cards(friends)[0] != null, 20);
        assertEquals(bob.id, cards(friends)[0].playerId);
        assertTrue(cards(friends)[0].pendingAccept);
        // "+" on the card adds bob; the server answers with his friend_info and an alert.
        tapActionOf(friends, 0);
        game.waitUntil(() -> names().contains("bobby"), 20);
        assertTrue(bob.friends.contains(me.id));
        pressOk();

        // Edit friends lists both with "-"; removing bob asks first, then the server drops him.
        tapSprite(friends, "dialogExitButton");
        tapRect(friends, "editFriendsRect");
        game.waitUntil(() -> cards(friends) != null && cards(friends).length == 2 && cards(friends)[1] != null, 20);
        int bobRow = cards(friends)[0].playerId == bob.id ? 0 : 1;
        assertTrue(cards(friends)[bobRow].pendingRemove);
        tapActionOf(friends, bobRow);
        confirm();
        game.waitUntil(() -> !names().contains("bobby"), 20);
        assertFalse(me.friends.contains(bob.id));
        pressOk();

        // Recommend (from the strip) offers the players who are not friends: bob again.
        tapSprite(friends, "dialogExitButton");
        tapSprite(friends, "dialogExitButton");
        assertEquals(0, (int) field(friends, "state"));
        tapSprite(friends, "recommendButton");
        game.waitUntil(() -> cards(friends) != null && cards(friends).length == 1 && cards(friends)[0] != null, 20);
        assertEquals(bob.id, cards(friends)[0].playerId);
        tapSprite(friends, "dialogExitButton");

        // Tap alice's nameplate in the strip: her park is streamed in.
        tapStripEntry("alice");
        // Her carousel needs help (state 12) once the park is in.
        game.waitUntil(() -> game.app().gameDataManager.visitedPlayerId == alice.id
                && game.activity.uiManager.getCurrentIndex() == GameScene.SLOT_MAIN
                && game.app().serverManager.findItemAt(124, 110) != null
                && game.app().serverManager.findItemAt(124, 110).getVisitorCount() == 12, 30);
        // A first visit gives her park the level's friend smile count.
        assertEquals(game.app().gameDataLoader.getSmileInfo(game.app().gameDataManager.playerLevel).friendSmileNumber,
                game.app().serverManager.getRemainingSmiles());

        // Help it: the server is asked and its help_received marks the carousel helped (state 14).
        tapBuildingAt(124, 110);
        game.waitUntil(() -> game.server.requestCount("friend_help&tile_x=124&tile_y=110") == 1, 20);
        game.waitUntil(() -> game.app().serverManager.findItemAt(124, 110).getVisitorCount() == 14, 20);

        // Go home: the player's own park is back.
        tapSprite(hud(), "goHomeButton");
        game.waitUntil(() -> game.app().gameDataManager.visitedPlayerId == 0
                && game.app().serverManager.findItemAt(124, 110) == null, 30);
    }

    @Test
    public void boardReadShowMorePostRefuseEmptyAndDelete() throws Exception {
        startAs("hero");
        GameServer.Player alice = game.server.addPlayer("alice", 12);
        befriend(me, alice);
        GameServer.Post newest = null;
        for (int i = 1; i <= 11; i++) newest = game.server.addPost(me, alice, "note " + i);
        game.startPark();

        // Menu, then the board button: the newest page of ten arrives, with more to show.
        tapSprite(hud(), "menuToggle");
        tapSprite(hud(), "boardButtonAlt");
        assertEquals("BoardScreen", game.currentScene());
        BoardScreen board = (BoardScreen) scene(GameScene.SLOT_BOARD);
        game.waitUntil(() -> posts(board).size() == 10 && (Boolean) field(board, "hasMore"), 20);
        int newestId = newest.id;
        assertEquals(newestId, posts(board).getFirst().postId);

        // Scroll down to "show more" and tap it: the last post is added.
        game.run(100);
        RectF more = (RectF) field(board, "moreRect");
        dragUp(more.bottom - 400);
        tap(more.centerX(), more.centerY() - settledOffsetY(board));
        game.waitUntil(() -> posts(board).size() == 11, 20);

        // An empty message is refused: nothing is sent.
        int postsSent = game.server.requestCount("req=board_post");
        tapRect(board, "inputRect");
        enterText("");
        tapRect(board, "sendRect");
        game.run(500);
        assertEquals(postsSent, game.server.requestCount("req=board_post"));

        // A message typed in the input dialog is posted, and the board reloads with it on top.
        tapRect(board, "inputRect");
        enterText("hello park");
        tapRect(board, "sendRect");
        game.waitUntil(() -> !posts(board).isEmpty() && posts(board).getFirst().side == 0
                && "hello park".equals(game.server.posts.get(game.server.posts.size() - 1).body), 20);

        // Delete it: confirm, and the server and the board drop it.
        BoardPost mine = posts(board).getFirst();
        game.waitUntil(() -> mine.deleteRect != null && mine.laidOut, 5);
        tap(mine.deleteRect.centerX(), mine.deleteRect.centerY() - (Float) field(field(board, "offset"), "y"));
        confirm();
        game.waitUntil(() -> posts(board).size() == 9 && posts(board).getFirst().postId != mine.postId, 20);
        assertEquals(11, game.server.posts.size());

        // The public tab (own park only) is another board: a post there stays out of one's own.
        tapRect(board, "publicTabRect");
        game.waitUntil(() -> posts(board).isEmpty(), 20);
        tapRect(board, "inputRect");
        enterText("hi all");
        tapRect(board, "sendRect");
        game.waitUntil(() -> posts(board).size() == 1, 20);
        assertEquals(0, game.server.posts.get(11).ownerId);
        tapRect(board, "titleRect");
        game.waitUntil(() -> posts(board).size() == 10 && posts(board).getFirst().postId == newestId, 20);
    }

    @Test
    public void giftAndNewPostFromSideSlotsAndCashToFriend() throws Exception {
        startAs("hero");
        GameServer.Player alice = game.server.addPlayer("alice", 12);
        alice.facebookId = 777L;
        befriend(me, alice);
        game.server.addAdminGift(me, 500, 0);
        game.server.addPost(me, alice, "hi hero");
        game.startPark();

        // The gift and the new post wait in the HUD's side slots; tapping the gift takes it from the server.
        game.waitUntil(() -> ((Integer[]) field(hud(), "slotTypes"))[1] != 0, 20);
        game.waitUntil(() -> names().contains("alice"), 20);
        long gold = game.app().gameDataManager.gold.getValue();
        RectF slot = ((RectF[]) field(hud(), "slotRects"))[0];
        tap(slot.centerX(), slot.centerY());
        game.waitUntil(() -> game.app().gameDataManager.gold.getValue() == gold + 500, 20);
        assertEquals(0, me.goldGiftId);
        pressOk();

        // The new-post slot (now first) opens the board with alice's post and clears the flag.
        assertEquals(1, game.app().gameDataManager.newBoardPostExist);
        tap(slot.centerX(), slot.centerY());
        BoardScreen board = (BoardScreen) scene(GameScene.SLOT_BOARD);
        game.waitUntil(() -> posts(board).size() == 1 && "BoardScreen".equals(game.currentScene()), 20);
        assertEquals(0, game.app().gameDataManager.newBoardPostExist);
        tapSprite(board, "exitButton");

        // Send 5 cash: amount in the cash input (no button of the game opens it; the test does, as it
        // opens every other input dialog), alice's row in the recipient list, confirm.
        int cash = game.app().gameDataManager.getCash(), myCash = me.cash, aliceCash = alice.cash;
        game.activity.showErrorDialog(InputDialog.TYPE_CASH_INPUT, null);
        game.idle();
        enterText("5");
        int row = friendsList().indexOf(entryNamed("alice"));
        tap(400, 80 * row + 40);
        confirm();
        game.waitUntil(() -> alice.cash == aliceCash + 5, 20);
        game.waitUntil(() -> game.app().gameDataManager.getCash() == cash - 5, 20);
        assertEquals(myCash - 5, me.cash);
    }

    @Test
    public void randomVisitAddsFriendFromHudAndPostsOnTheirBoardWhereOnlyOwnPostsDelete() throws Exception {
        startAs("hero");
        GameServer.Player carol = game.server.addPlayer("carol", 8);
        game.server.addPost(carol, carol, "welcome");
        game.server.addPost(me, carol, "hi hero");
        game.startPark();
        game.waitUntil(() -> game.app().gameDataManager.newBoardPostExist == 1, 20);

        // Random visit from the friend strip lands in the only other park.
        tapSprite(hud(), "friendButton");
        tapSprite(scene(GameScene.SLOT_FRIENDS), "randomButton");
        game.waitUntil(() -> game.app().gameDataManager.visitedPlayerId == carol.id
                && game.activity.uiManager.getCurrentIndex() == GameScene.SLOT_MAIN, 30);

        // Not a friend yet: the HUD offers add-friend (player id 1 = the park visited).
        game.waitUntil(() -> ((Sprite) field(hud(), "addFriendButton")).isVisible(), 10);
        tapSprite(hud(), "addFriendButton");
        game.waitUntil(() -> names().contains("carol"), 20);
        pressOk();

        // Now a friend: visit again from the strip, and her board opens from the HUD.
        tapSprite(hud(), "friendButton");
        tapStripEntry("carol");
        game.waitUntil(() -> game.app().gameDataManager.visitedPlayerId == carol.id
                && game.activity.uiManager.getCurrentIndex() == GameScene.SLOT_MAIN, 30);
        game.waitUntil(() -> ((Sprite) field(hud(), "boardButton")).isVisible(), 10);

        // Her board: her post has no delete button and there is no public tab; a post lands on her board.
        tapSprite(hud(), "boardButton");
        BoardScreen board = (BoardScreen) scene(GameScene.SLOT_BOARD);
        game.waitUntil(() -> posts(board).size() == 1 && posts(board).getFirst().laidOut, 20);
        assertEquals(null, posts(board).getFirst().deleteRect);
        // Her board leaves the player's own new-post flag for their own board.
        assertEquals(1, game.app().gameDataManager.newBoardPostExist);
        int views = game.server.requestCount("req=board_view");
        tapRect(board, "publicTabRect");
        assertEquals(views, game.server.requestCount("req=board_view"));
        tapRect(board, "inputRect");
        enterText("nice park");
        tapRect(board, "sendRect");
        game.waitUntil(() -> posts(board).size() == 2 && posts(board).getFirst().laidOut, 20);
        GameServer.Post mine = game.server.posts.get(2);
        assertEquals(carol.id, mine.ownerId);
        assertEquals(mine.id, posts(board).getFirst().postId);
        assertTrue(posts(board).getFirst().deleteRect != null && posts(board).getLast().deleteRect == null);
    }

    @Test
    public void cashRecipientsScrollToTheLastFriendAndSkipOneWithoutFacebook() throws Exception {
        startAs("hero");
        for (int i = 1; i <= 7; i++) {
            GameServer.Player friend = game.server.addPlayer("friend" + i, 2);
            friend.facebookId = 900L + i;
            befriend(me, friend);
        }
        game.startPark();
        game.waitUntil(() -> friendsList().size() == 8, 20);

        game.activity.showErrorDialog(InputDialog.TYPE_CASH_INPUT, null);
        enterText("3");
        ParkGame dialogs = (ParkGame) scene(GameScene.SLOT_DIALOGS);

        // The player's own row (no facebook id) opens no confirmation.
        tap(400, 40);
        assertFalse(dialogs.hasDialog());

        // A drag that scrolls the list and lifts over a row picks nobody.
        dragUp(100);
        assertFalse(dialogs.hasDialog());

        // Eight rows of 80 overflow the 480 screen: drag up and pick the last one.
        dragUp(300);
        CashRecipientScreen panel = (CashRecipientScreen) field(dialogs, "giftPanel");
        float offsetY = settledOffsetY(panel);
        assertEquals(8 * 80 - GameHarness.HEIGHT, offsetY, 1);
        tap(400, 7 * 80 + 40 - offsetY);
        assertTrue(dialogs.hasDialog());
        assertEquals(907L, panel.getSelectedCash());
    }

    // === driving the screens ===

    private Scene scene(int slot) {
        return game.activity.uiManager.getScene(slot);
    }

    private ParkHudLayer hud() {
        return (ParkHudLayer) scene(GameScene.SLOT_FRONT);
    }

    private void tap(float x, float y) {
        game.touch(x, y);
        game.run(100);
    }

    /** Taps a button of a screen, once no popup (the wait popup) covers the screens (so does tapRect). */
    private void tapSprite(Object owner, String field) {
        game.waitUntil(() -> !((ParkGame) scene(GameScene.SLOT_DIALOGS)).hasDialog(), 20);
        Sprite sprite = (Sprite) field(owner, field);
        assertTrue(field + " visible", sprite.isVisible());
        tap(sprite.getX() + sprite.getWidth() / 2f, sprite.getY() + sprite.getHeight() / 2f);
    }

    private void tapRect(Object owner, String field) {
        if (!(owner instanceof ParkGame)) game.waitUntil(() -> !((ParkGame) scene(GameScene.SLOT_DIALOGS)).hasDialog(), 20);
        RectF rect = (RectF) field(owner, field);
        tap(rect.centerX(), rect.centerY());
    }

    /** A friend's nameplate in the friend strip (its rect is in the strip's scrolled space). */
    private void tapStripEntry(String name) {
        game.waitUntil(() -> entryNamed(name).cachedView != null, 5);
        RectF plate = entryNamed(name).cachedView;
        tap(plate.centerX() - (Float) field(field(scene(GameScene.SLOT_FRIENDS), "offset"), "x"), plate.centerY());
    }

    /** The "+"/"-" button of a card in the friend list panel (its rect is in the panel's scrolled space). */
    private void tapActionOf(FriendScreen friends, int index) {
        game.waitUntil(() -> cards(friends)[index].actionRect != null, 5);
        RectF action = cards(friends)[index].actionRect;
        tap(action.centerX(), action.centerY());
    }

    /** Types into the open InputDialog and presses OK. */
    private void enterText(String text) {
        game.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InputDialog && dialog.isShowing());
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("edit_text")).setText(text);
        dialog.getWindow().getDecorView().findViewWithTag("ok").performClick();
        game.idle();
        game.run(200);
    }

    /** The OK button of the game's alert. */
    private void pressOk() {
        game.waitUntil(() -> dialogType() == ParkGame.TYPE_LEVELUP, 10);
        tapRect(scene(GameScene.SLOT_DIALOGS), "okButtonRect");
        assertFalse(((ParkGame) scene(GameScene.SLOT_DIALOGS)).hasDialog());
    }

    /** The type of the game's open dialog (alert = TYPE_LEVELUP, wait = TYPE_POPUP), TYPE_NONE without one. */
    private int dialogType() {
        Object dialog = field(scene(GameScene.SLOT_DIALOGS), "dialog");
        return dialog == null ? ParkGame.TYPE_NONE : (Integer) field(dialog, "limit");
    }

    /** The left (OK) button of the game's confirm dialog. */
    private void confirm() {
        game.waitUntil(() -> dialogType() == ParkGame.TYPE_CONFIRM, 10);
        tapRect(scene(GameScene.SLOT_DIALOGS), "leftButtonRect");
    }

    /** A slow finger drag upwards by distance pixels (downwards when negative), in steps the scroller follows. */
    private void dragUp(float distance) {
        while (Math.abs(distance) > 1) {
            float step = Math.max(-300, Math.min(distance, 300));
            float from = step > 0 ? 420 : 60;
            long t = SystemClock.uptimeMillis();
            send(MotionEvent.ACTION_DOWN, t, 400, from);
            for (int i = 1; i <= 10; i++) {
                game.run(20);
                send(MotionEvent.ACTION_MOVE, t + i * 20, 400, from - step * i / 10);
            }
            game.run(200);
            send(MotionEvent.ACTION_MOVE, t + 400, 400, from - step);
            send(MotionEvent.ACTION_UP, t + 400, 400, from - step);
            game.run(300);
            distance -= step;
        }
    }

    /** Waits until a scrolled screen has come to rest, and gives its offset. */
    private float settledOffsetY(Object scene) {
        float[] last = {Float.NaN};
        game.waitUntil(() -> {
            float y = (Float) field(field(scene, "offset"), "y");
            boolean still = y == last[0];
            last[0] = y;
            game.run(150);
            return still;
        }, 10);
        return last[0];
    }

    private void send(int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        game.activity.surfaceView.dispatchTouchEvent(event);
        event.recycle();
        game.idle();
    }

    /** Drags the building at tile x, y into view and taps it (world to screen as FieldEditScene's touch path inverts it). */
    private void tapBuildingAt(int x, int y) {
        FieldEditScene park = (FieldEditScene) scene(GameScene.SLOT_MAIN);
        float worldY = ((Float) call(park, "tileToScreenY", x, y) + (Float) call(park, "tileToScreenY", x + 1, y + 1)) / 2;
        dragUp(screenOf(park, "y", worldY) - GameHarness.HEIGHT / 2f);
        float worldX = (Float) call(park, "tileToScreenX", x, y);
        tap(screenOf(park, "x", worldX), screenOf(park, "y", worldY));
    }

    private static float screenOf(FieldEditScene park, String axis, float world) {
        float zoom = (Float) field(park, "zoomScale");
        Object origin = field(park, "cameraOrigin"), offset = field(park, "offset");
        return (Float) field(origin, axis) + (world - (Float) field(origin, axis)) * zoom - (Float) field(offset, axis);
    }

    // === reading state ===

    @SuppressWarnings("unchecked")
    private LinkedList<ImageInfo> friendsList() {
        return (LinkedList<ImageInfo>) game.app().gameDataManager.getFriendList();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        synchronized (friendsList()) {
            for (ImageInfo entry : friendsList()) names.append(entry.playerName).append(',');
        }
        return names.toString();
    }

    private ImageInfo entryNamed(String name) {
        for (ImageInfo entry : friendsList()) if (name.equals(entry.playerName)) return entry;
        throw new AssertionError(name + " not in " + names());
    }

    private static FriendEntry[] cards(FriendScreen friends) {
        return friends.getFriendCards();
    }

    @SuppressWarnings("unchecked")
    private static LinkedList<BoardPost> posts(BoardScreen board) {
        return (LinkedList<BoardPost>) field(board, "entries");
    }

}
