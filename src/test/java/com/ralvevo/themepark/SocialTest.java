package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9 jobs 3-5: friends, guestbook board and gifts, driven through the screens against the stand-in server. */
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
        alice.place(1, 4001, 20, 14, 0);
        GameServer.Player bob = game.server.addPlayer("bobby", 3);
        befriend(me, alice);
        game.startPark();

        // The list comes from the server at login: the player's own entry, then alice.
        game.waitUntil(() -> names().contains("alice"), 20);
        assertFalse(names().contains("bobby"));

        // Friend button, then search "bob" through the invite dialog and its text input.
        tapSprite(hud(), "friendButton");
        assertEquals("FriendScreen", game.currentScene());
        FriendScreen friends = (FriendScreen) scene(GameScene.SLOT_ID_5);
        game.draw();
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
        assertEquals(0, (int) get(friends, "state"));
        tapSprite(friends, "recommendButton");
        game.waitUntil(() -> cards(friends) != null && cards(friends).length == 1 && cards(friends)[0] != null, 20);
        assertEquals(bob.id, cards(friends)[0].playerId);
        tapSprite(friends, "dialogExitButton");

        // Tap alice's nameplate in the strip: her park is streamed in.
        game.draw();
        ImageInfo aliceEntry = entryNamed("alice");
        tap(aliceEntry.cachedView.centerX() - offsetX(friends), aliceEntry.cachedView.centerY());
        game.waitUntil(() -> game.app().gameDataManager.visitedPlayerId == alice.id
                && game.activity.uiManager.getCurrentIndex() == GameScene.SLOT_MAIN
                && game.app().serverManager.findItemAt(20, 14) != null, 30);

        // Help her carousel where it needs help (FieldEditScene asks the server while visiting).
        helpBuildingAt(20, 14);
        game.waitUntil(() -> game.server.requestCount("friend_help&tile_x=20&tile_y=14") == 1, 20);

        // Go home.
        game.draw();
        tapSprite(hud(), "goHomeButton");
        game.waitUntil(() -> game.app().gameDataManager.visitedPlayerId == 0, 30);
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
        BoardScreen board = (BoardScreen) scene(GameScene.SLOT_ID_6);
        game.waitUntil(() -> posts(board).size() == 10 && (Boolean) get(board, "hasMore"), 20);
        assertEquals(newest.id, posts(board).getFirst().postId);

        // Scroll down to "show more" and tap it: the last post is added.
        game.draw();
        RectF more = (RectF) get(board, "moreRect");
        dragUp(board, more.bottom - 400);
        game.draw();
        tap(more.centerX(), more.centerY() - ((android.graphics.PointF) get(board, "offset")).y);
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
        game.draw();
        BoardPost mine = posts(board).getFirst();
        assertNotNull(mine.deleteRect);
        tap(mine.deleteRect.centerX(), mine.deleteRect.centerY());
        confirm();
        game.waitUntil(() -> posts(board).size() == 9 && posts(board).getFirst().postId != mine.postId, 20);
        assertEquals(11, game.server.posts.size());
    }

    @Test
    public void playerGiftFromSideSlotAndCashToFriend() throws Exception {
        startAs("hero");
        me.cash = 40;
        GameServer.Player alice = game.server.addPlayer("alice", 12);
        alice.facebookId = 777L;
        befriend(me, alice);
        game.server.addAdminGift(me, 500, 0);
        game.startPark();

        // The gift waits in the HUD's side slot; tapping it takes it from the server.
        game.waitUntil(() -> ((Integer[]) get(hud(), "slotTypes"))[0] != 0, 20);
        game.waitUntil(() -> names().contains("alice"), 20);
        long gold = game.app().gameDataManager.gold.getValue();
        RectF slot = ((RectF[]) get(hud(), "slotRects"))[0];
        tap(slot.centerX(), slot.centerY());
        game.waitUntil(() -> game.app().gameDataManager.gold.getValue() == gold + 500, 20);
        assertEquals(0, me.goldGiftId);

        // Send 5 cash: amount in the cash input, alice's row in the recipient list, confirm.
        int cash = game.app().gameDataManager.getCash();
        game.activity.showErrorDialog(InputDialog.TYPE_CASH_INPUT, null);
        game.idle();
        enterText("5");
        game.draw();
        int row = friendsList().indexOf(entryNamed("alice"));
        tap(400, 80 * row + 40);
        confirm();
        game.waitUntil(() -> alice.cash == 5, 20);
        game.waitUntil(() -> game.app().gameDataManager.getCash() == cash - 5, 20);
        assertEquals(35, me.cash);
    }

    // === driving the screens ===

    private GameScene2 scene(int slot) {
        return game.activity.uiManager.getScene(slot);
    }

    private ParkHudLayer hud() {
        return (ParkHudLayer) scene(GameScene.SLOT_FRONT);
    }

    private void tap(float x, float y) {
        game.touch(x, y);
        game.run(100);
    }

    private void tapSprite(Object owner, String field) {
        Sprite sprite = (Sprite) get(owner, field);
        assertTrue(field + " visible", sprite.isVisible());
        tap(sprite.getX() + sprite.getWidth() / 2f, sprite.getY() + sprite.getHeight() / 2f);
    }

    private void tapRect(Object owner, String field) {
        RectF rect = (RectF) get(owner, field);
        tap(rect.centerX(), rect.centerY());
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
        game.waitUntil(() -> ((ParkGame) scene(GameScene.SLOT_ID_8)).hasDialog(), 10);
        tapRect(scene(GameScene.SLOT_ID_8), "okButtonRect");
        assertFalse(((ParkGame) scene(GameScene.SLOT_ID_8)).hasDialog());
    }

    /** The left (OK) button of the game's confirm dialog. */
    private void confirm() {
        game.draw();
        tapRect(scene(GameScene.SLOT_ID_8), "leftButtonRect");
    }

    /** A slow finger drag upwards by distance pixels, in steps the scroller follows. */
    private void dragUp(Object scene, float distance) {
        while (distance > 0) {
            float step = Math.min(distance, 300);
            long t = SystemClock.uptimeMillis();
            send(MotionEvent.ACTION_DOWN, t, 400, 420);
            for (int i = 1; i <= 10; i++) {
                game.run(20);
                send(MotionEvent.ACTION_MOVE, t + i * 20, 400, 420 - step * i / 10);
            }
            game.run(200);
            send(MotionEvent.ACTION_MOVE, t + 400, 400, 420 - step);
            send(MotionEvent.ACTION_UP, t + 400, 400, 420 - step);
            game.run(300);
            game.draw();
            distance -= step;
        }
    }

    private void send(int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        game.activity.surfaceView.dispatchTouchEvent(event);
        event.recycle();
        game.idle();
    }

    /** Taps the building at tile x, y where the park shows it. */
    private void helpBuildingAt(int x, int y) {
        FieldEditScene park = (FieldEditScene) scene(GameScene.SLOT_MAIN);
        game.draw();
        float sx = (Float) call(park, "tileToScreenX", x, y);
        float sy = (Float) call(park, "tileToScreenY", x, y);
        tap(sx, sy);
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

    private static float offsetX(DragScrollScene scene) {
        return ((android.graphics.PointF) get(scene, "offset")).x;
    }

    @SuppressWarnings("unchecked")
    private static LinkedList<BoardPost> posts(BoardScreen board) {
        return (LinkedList<BoardPost>) get(board, "entries");
    }

    static Object get(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object call(Object owner, String name, int a, int b) {
        try {
            java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name, int.class, int.class);
            method.setAccessible(true);
            return method.invoke(owner, a, b);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
