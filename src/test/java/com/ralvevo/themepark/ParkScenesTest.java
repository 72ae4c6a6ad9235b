package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scene jobs driven as a player would: taps where the scenes draw their buttons, frames drawn
 * through the activity's own draw path (the menu's logo phases and the park's layout advance there).
 */
@RunWith(RobolectricTestRunner.class)
public class ParkScenesTest {
    private final GameHarness game;

    public ParkScenesTest() throws Exception {
        game = new GameHarness();
    }

    @After
    public void close() {
        game.close();
    }

    /** Runs the game while drawing a frame every 50 ms, until done holds. */
    private void play(java.util.function.BooleanSupplier done, int seconds) {
        game.waitUntil(() -> {
            game.run(50);
            game.draw();
            return done.getAsBoolean();
        }, seconds);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.run(50);
            game.draw();
        }
    }

    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private void tap(Sprite sprite) {
        game.touch(sprite.getX() + sprite.getWidth() / 2, sprite.getY() + sprite.getHeight() / 2);
        frames(2);
    }

    private void tap(RectF rect) {
        game.touch(rect.centerX(), rect.centerY());
        frames(2);
    }

    private GameScene2 scene(int slot) {
        return game.activity.uiManager.getScene(slot);
    }


    /** Starts a returning player's game (help seen, tutorial finished) and presses Play. */
    private FieldEditScene openPark() throws Exception {
        game.app().setTutorialProgress(210);
        game.app().setHelpSceneCount(1);
        game.launch();
        MainMenuScene menu = game.activity.lobby;
        play(() -> (Boolean) field(menu, "menuReady") && (Boolean) field(menu, "buttonsVisible"), 60);
        tap((Sprite) field(menu, "playButton"));
        play(() -> game.activity.lobby == null, 20);
        frames(5);
        return (FieldEditScene) scene(GameScene.SLOT_MAIN);
    }

    /** Where the park draws world point (wx, wy) on the screen. */
    private static PointF toScreen(FieldEditScene park, float wx, float wy) {
        float zoom = (Float) field(park, "zoomScale");
        PointF origin = (PointF) field(park, "cameraOrigin");
        return new PointF(ParkUtils.lerp(wx, origin.x, zoom) - park.offset.x, ParkUtils.lerp(wy, origin.y, zoom) - park.offset.y);
    }

    /** Where the park draws the middle of an item's footprint. */
    private static PointF toScreen(FieldEditScene park, PlacedItem item) {
        float hw = (Float) field(park, "halfTileWidth"), hh = (Float) field(park, "halfTileHeight");
        float cx = item.x + item.getWidth() / 2f, cy = item.y + item.getHeight() / 2f;
        return toScreen(park, (cx - cy) * hw, (cx + cy) * hh);
    }

    /** A tap on the item's footprint, a while after the last one (two quick taps zoom instead). */
    private void tapItem(FieldEditScene park, PlacedItem item) {
        game.run(350);
        PointF p = toScreen(park, item);
        game.touch(p.x, p.y);
        frames(2);
    }

    private static boolean onScreen(PointF p) {
        return p.x > 20 && p.x < GameHarness.WIDTH - 20 && p.y > 20 && p.y < GameHarness.HEIGHT - 20;
    }

    /** A visitor with a smile balloon up and not yet tapped, or null. */
    private RoadLink balloon() {
        java.util.Collection<?> items = (java.util.Collection<?>) field(game.app().serverManager, "placedItems");
        synchronized (items) {
            for (Object o : items) {
                ObjectList links = ((PlacedItem) o).getQueueState();
                if (links == null) continue;
                synchronized (links.getLock()) {
                    for (Object l = links.firstItem(); l != null; l = links.nextItem()) {
                        RoadLink link = (RoadLink) l;
                        if (link.nextTick > 0 && link.timeOffset == 0 && link.lastUpdate <= 0 && link.smileY != 0) return link;
                    }
                }
            }
        }
        return null;
    }

    /** One touch event with the given pointers (x, y pairs, pointer ids 0, 1, ...). */
    private void pointers(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        game.activity.surfaceView.dispatchTouchEvent(event);
        event.recycle();
        game.idle();
    }

    /** A finger put down, moved in steps of 50 ms and held; returns with the finger still down. */
    private void press(float x0, float y0, float x1, float y1) {
        pointers(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) {
            game.run(50);
            pointers(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        frames(2);
    }

    @Test
    public void logoMenuHelpPagesAndTutorial() throws Exception {
        game.launch();
        MainMenuScene menu = game.activity.lobby;
        // The park loads and updates behind the menu; its first update shows the menu's buttons.
        play(() -> (Boolean) field(menu, "menuReady") && (Boolean) field(menu, "buttonsVisible"), 60);
        assertEquals(GameScene.SLOT_MAIN, game.activity.uiManager.getCurrentIndex());
        assertEquals(0, game.app().helpSceneCount);

        // First play opens the help pages over the menu.
        tap((Sprite) field(menu, "playButton"));
        assertEquals(GameScene.SLOT_SECOND, game.activity.uiManager.getCurrentIndex());
        HelpScreen help = (HelpScreen) scene(GameScene.SLOT_SECOND);
        play(() -> (Boolean) field(help, "initialized"), 10);
        for (int page = 1; page <= 9; page++) {
            tap((Sprite) field(help, "nextButton"));
            assertEquals(page, field(help, "pageIndex"));
        }
        Sprite closeButton = (Sprite) field(help, "closeButton");
        assertTrue(closeButton.isVisible());
        tap(closeButton);

        // Closing the help starts the game: the menu is gone, the park is current, the tutorial runs.
        play(() -> game.activity.lobby == null, 10);
        assertEquals("idx " + game.activity.uiManager.getCurrentIndex(), "FieldEditScene", game.currentScene());
        assertNull(scene(GameScene.SLOT_BACKGROUND));
        TutorialScene tutorial = game.activity.gameMode;
        assertNotNull(tutorial);
        play(() -> game.app().tutorialProgress == 10 && ((ParkGame) scene(GameScene.SLOT_ID_8)).hasDialog(), 10);

        // The tutorial's text dialog closes with its OK button and the tutorial moves on.
        tap((RectF) field(scene(GameScene.SLOT_ID_8), "okButtonRect"));
        play(() -> game.app().tutorialProgress == 20, 10);
    }

    @Test
    public void parkScrollZoomAndSmileBalloon() throws Exception {
        FieldEditScene park = openPark();
        assertEquals("FieldEditScene", game.currentScene());

        // The player drags the park toward the candy stand on the road: the park follows the
        // finger, then glides on the same way after release.
        PlacedItem stand = game.app().serverManager.findItemAt(20, 16);
        PointF p = toScreen(park, stand);
        float dx = Math.max(-200, Math.min(200, 400 - p.x)), dy = Math.max(-150, Math.min(150, 240 - p.y));
        PointF start = new PointF(park.offset.x, park.offset.y);
        press(400, 240, 400 + dx, 240 + dy);
        assertEquals(start.x - dx, park.offset.x, 1f);
        assertEquals(start.y - dy, park.offset.y, 1f);
        pointers(MotionEvent.ACTION_UP, 400 + dx, 240 + dy);
        frames(10);
        assertTrue(Math.abs(park.offset.x - start.x) > Math.abs(dx) && Math.abs(park.offset.y - start.y) > Math.abs(dy));

        // Visitors walk the road in view with smile balloons.
        play(() -> balloon() != null && onScreen(toScreen(park, balloon().smileX, balloon().smileY)), 30);
        // Tapping the balloon pops it; its coins and experience are paid when it bursts.
        RoadLink link = balloon();
        p = toScreen(park, link.smileX, link.smileY);
        long gold = game.app().gameDataManager.gold.getValue();
        int exp = game.app().gameDataManager.playerExp;
        game.touch(p.x, p.y);
        assertTrue(link.timeOffset > 0);
        SmileInfo smile = game.app().resourceNameResolver.getSmileInfo(game.app().gameDataManager.playerLevel);
        play(() -> game.app().gameDataManager.gold.getValue() == gold + smile.dropMoney, 10);
        assertEquals(exp + smile.dropXp, game.app().gameDataManager.playerExp);

        // Spreading two fingers zooms in; it snaps to 2x on release. A double tap goes back to 1x.
        pointers(MotionEvent.ACTION_DOWN, 350, 240);
        pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 240, 450, 240);
        for (int i = 1; i <= 5; i++) pointers(MotionEvent.ACTION_MOVE, 350 - 20 * i, 240, 450 + 20 * i, 240);
        pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 240, 550, 240);
        pointers(MotionEvent.ACTION_UP, 250, 240);
        play(() -> (Float) field(park, "zoomScale") == 2f, 5);
        game.touch(400, 240);
        game.touch(400, 240);
        play(() -> (Float) field(park, "zoomScale") == 1f, 5);
    }

    /** Drags the park (finger released) until the item is drawn near the middle of the screen. */
    private void bringIntoView(FieldEditScene park, PlacedItem item) {
        for (int i = 0; i < 8; i++) {
            PointF p = toScreen(park, item);
            if (Math.abs(p.x - 400) < 150 && Math.abs(p.y - 240) < 100) return;
            float dx = Math.max(-200, Math.min(200, 400 - p.x)), dy = Math.max(-150, Math.min(150, 240 - p.y));
            press(400, 240, 400 + dx, 240 + dy);
            game.run(1000);
            pointers(MotionEvent.ACTION_UP, 400 + dx, 240 + dy);
            frames(10);
        }
        throw new AssertionError("cannot bring " + item.getType().name + " into view");
    }

    @Test
    public void buildingOperateInfoPanelAndInstantFinish() throws Exception {
        FieldEditScene park = openPark();
        PlacedItem mascot = game.app().serverManager.findItemAt(14, 16);
        bringIntoView(park, mascot);
        // An idle mascot shows the operator-needed icon; a tap starts its only operating slot.
        play(() -> mascot.getVisitorCount() == 4, 10);
        long gold = game.app().gameDataManager.gold.getValue();
        tapItem(park, mascot);
        play(() -> mascot.getCollectEnd() > 0, 10);
        assertEquals(gold - ((ItemPart) mascot.getType().operatingSlots.get(0)).costGold, game.app().gameDataManager.gold.getValue());

        // The candy stand shows the built icon; a tap opens it and its takings start to run.
        PlacedItem stand = game.app().serverManager.findItemAt(20, 16);
        play(() -> stand.getVisitorCount() == 3, 10);
        tapItem(park, stand);
        play(() -> stand.getCollectEnd() > System.currentTimeMillis(), 10);
        assertEquals(0, stand.getConstructEnd());

        // A tap on the running stand opens its info panel; instant finish (confirmed in the cash
        // dialog) pays cash and collects the takings at once.
        BuildingInfoPanel panel = (BuildingInfoPanel) scene(GameScene.SLOT_ID_9);
        ParkGame dialogs = (ParkGame) scene(GameScene.SLOT_ID_8);
        long collectEnd = stand.getCollectEnd();
        tapItem(park, stand);
        assertTrue(field(panel, "building") == stand);
        int cash = game.app().gameDataManager.getCash();
        long goldBefore = game.app().gameDataManager.gold.getValue();
        System.out.println("F1DBG cash " + cash + " gold " + goldBefore + " tourists " + game.app().gameDataManager.touristActive + "/" + game.app().gameDataManager.getMaxTourists());
        frames(2);
        int price = (Integer) field(panel, "cashToFinish");
        tap((RectF) field(panel, "actionRect"));
        if (dialogs.hasDialog()) tap((RectF) field(dialogs, "leftButtonRect"));
        play(() -> stand.getCollectEnd() > collectEnd, 10);
        System.out.println("F1DBG price " + price + " cash " + game.app().gameDataManager.getCash() + " gold " + game.app().gameDataManager.gold.getValue());
        assertNull(field(panel, "building"));
        assertEquals(cash - price, game.app().gameDataManager.getCash());
        assertTrue(game.app().gameDataManager.gold.getValue() > goldBefore);
    }
}
