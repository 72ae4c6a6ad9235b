package com.ralvevo.themepark;

import static com.ralvevo.themepark.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;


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


    private void tap(Sprite sprite) {
        game.touch(sprite.getX() + sprite.getWidth() / 2, sprite.getY() + sprite.getHeight() / 2);
        frames(2);
    }

    private void tap(RectF rect) {
        game.touch(rect.centerX(), rect.centerY());
        frames(2);
    }

    private Scene scene(int slot) {
        return game.activity.uiManager.getScene(slot);
    }


    /** Starts a returning player's game (help seen, tutorial finished) and presses Play. */
    private FieldEditScene openPark() throws Exception {
        game.app().setTutorialProgress(210);
        game.app().setHelpSceneCount(1);
        FieldEditScene.mode = FieldEditScene.MODE_IDLE; // a static: a fresh process starts idle
        game.launch();
        MainMenuScene menu = game.activity.mainMenu;
        play(() -> (Boolean) field(menu, "menuReady") && (Boolean) field(menu, "buttonsVisible"), 60);
        tap((Sprite) field(menu, "playButton"));
        play(() -> game.activity.mainMenu == null, 20);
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

    /**
     * A tap on the item, a while after the last one (two quick taps zoom instead): on the icon it
     * shows out of edit mode, which the park checks before visitors' balloons, else on its footprint.
     */
    private void tapItem(FieldEditScene park, PlacedItem item) {
        game.advanceClock(java.time.Duration.ofMillis(400));
        PointF p;
        if (FieldEditScene.mode == FieldEditScene.MODE_IDLE && iconOf(park, item) != null) {
            bringIntoView(park, () -> iconOf(park, item), new RectF(120, 100, 680, 360));
            p = iconOf(park, item);
        } else {
            bringIntoView(park, item);
            p = toScreen(park, item);
            clearBalloons(park, p);
        }
        game.touch(p.x, p.y);
        frames(2);
    }

    /**
     * A visitor's balloon over the spot would take the tap: waits for it to walk on. A balloon
     * whose visitor walked out of view stays where the park last drew it and still takes taps, so
     * one that is still there after five seconds is tapped away, as a player would.
     */
    private void clearBalloons(FieldEditScene park, PointF p) {
        long start = System.currentTimeMillis(), since = start;
        for (RoadLink link; FieldEditScene.mode == FieldEditScene.MODE_IDLE && (link = balloonNear(park, p)) != null; frames(1)) {
            assertTrue("balloons stay over " + p, System.currentTimeMillis() - start < 60000);
            if (System.currentTimeMillis() - since > 5000) {
                PointF balloon = toScreen(park, link.smileX, link.smileY);
                game.touch(balloon.x, balloon.y);
                game.advanceClock(java.time.Duration.ofMillis(400));
                since = System.currentTimeMillis();
            }
        }
    }

    /** The middle of the touchable icon the park draws over the item, on the screen, or null. */
    private PointF iconOf(FieldEditScene park, PlacedItem item) {
        java.util.List<?> notices = (java.util.List<?>) field(game.app().serverManager, "notices");
        synchronized (notices) {
            for (Object o : notices) {
                FieldNotice notice = (FieldNotice) o;
                if (notice.item == item && notice.data == null) return toScreen(park, notice.left + notice.width / 2, notice.top + notice.height / 2);
            }
        }
        return null;
    }

    /** On the park's part of the screen, clear of the HUD's top bar, side icons and bottom buttons. */
    private static boolean onScreen(PointF p) {
        return p.x > 80 && p.x < GameHarness.WIDTH - 80 && p.y > 80 && p.y < GameHarness.HEIGHT - 100;
    }

    /** A visitor with a smile balloon up, not yet tapped and drawn on the screen, or null. */
    private RoadLink balloon(FieldEditScene park) {
        return balloonNear(park, null);
    }

    /** Such a visitor whose balloon would take a tap at screen point p (any on screen, when p is null). */
    private RoadLink balloonNear(FieldEditScene park, PointF p) {
        java.util.Collection<?> items = (java.util.Collection<?>) field(game.app().serverManager, "placedItems");
        synchronized (items) {
            for (Object o : items) {
                ObjectList links = ((PlacedItem) o).getQueueState();
                if (links == null) continue;
                synchronized (links.getLock()) {
                    for (Object l = links.firstItem(); l != null; l = links.nextItem()) {
                        RoadLink link = (RoadLink) l;
                        if (link.nextTick > 0 && link.timeOffset == 0 && link.lastUpdate <= 0 && link.smileY != 0) {
                            if (p == null && onScreen(toScreen(park, link.smileX, link.smileY))) return link;
                            if (p == null) continue;
                            float wx = park.offset.x + p.x, wy = park.offset.y + p.y;
                            if (Math.abs(link.smileX - wx) < 60 && link.smileY - 60 < wy && wy < link.spriteY + 20) return link;
                        }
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
        MainMenuScene menu = game.activity.mainMenu;
        // The park loads and updates behind the menu; its first update shows the menu's buttons.
        play(() -> (Boolean) field(menu, "menuReady") && (Boolean) field(menu, "buttonsVisible"), 60);
        assertEquals(GameScene.SLOT_MAIN, game.activity.uiManager.getCurrentIndex());
        assertEquals(0, game.app().helpSceneCount);

        // First play opens the help pages over the menu.
        tap((Sprite) field(menu, "playButton"));
        assertEquals(GameScene.SLOT_HELP, game.activity.uiManager.getCurrentIndex());
        HelpScreen help = (HelpScreen) scene(GameScene.SLOT_HELP);
        play(() -> (Boolean) field(help, "initialized"), 30);
        for (int page = 1; page <= 9; page++) {
            tap((Sprite) field(help, "nextButton"));
            assertEquals(page, field(help, "pageIndex"));
        }
        Sprite closeButton = (Sprite) field(help, "closeButton");
        assertTrue(closeButton.isVisible());
        tap(closeButton);

        // Closing the help starts the game: the menu is gone, the park is current, the tutorial runs.
        play(() -> game.activity.mainMenu == null, 30);
        assertEquals("idx " + game.activity.uiManager.getCurrentIndex(), "FieldEditScene", game.currentScene());
        assertNull(scene(GameScene.SLOT_BACKGROUND));
        TutorialScene tutorial = game.activity.tutorialScene;
        assertNotNull(tutorial);
        play(() -> game.app().tutorialProgress == 10 && ((ParkGame) scene(GameScene.SLOT_DIALOGS)).hasDialog(), 30);

        // The tutorial's text dialog closes with its OK button and the tutorial moves on.
        tap((RectF) field(scene(GameScene.SLOT_DIALOGS), "okButtonRect"));
        play(() -> game.app().tutorialProgress == 20, 30);
    }

    @Test
    public void parkScrollZoomAndSmileBalloon() throws Exception {
        FieldEditScene park = openPark();
        assertEquals("FieldEditScene", game.currentScene());

        // The player drags the park toward the candy stand on the road: the park follows the
        // finger, then glides on the same way after release.
        PlacedItem stand = game.app().serverManager.findItemByType(5001);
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
        bringIntoView(park, stand);
        play(() -> balloon(park) != null, 30);
        // Tapping the balloon pops it; its coins and experience are paid when it bursts.
        RoadLink link = balloon(park);
        p = toScreen(park, link.smileX, link.smileY);
        long gold = game.app().gameDataManager.gold.getValue();
        int exp = game.app().gameDataManager.playerExp;
        game.touch(p.x, p.y);
        assertTrue(link.timeOffset > 0);
        SmileInfo smile = game.app().gameDataLoader.getSmileInfo(game.app().gameDataManager.playerLevel);
        play(() -> game.app().gameDataManager.gold.getValue() == gold + smile.dropMoney, 30);
        assertEquals(exp + smile.dropXp, game.app().gameDataManager.playerExp);

        // Spreading two fingers zooms in, closing them zooms out; on release it snaps to a step.
        pinch(100, 300);
        play(() -> (Float) field(park, "zoomScale") == 2f, 15);
        pinch(300, 150);
        play(() -> (Float) field(park, "zoomScale") == 1f, 15);
    }

    /** Two fingers on the middle of the screen, from distance d0 to d1 apart, then lifted. */
    private void pinch(float d0, float d1) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pointers(MotionEvent.ACTION_DOWN, 400 - d0 / 2, 240);
        pointers(MotionEvent.ACTION_POINTER_DOWN | second, 400 - d0 / 2, 240, 400 + d0 / 2, 240);
        for (int i = 1; i <= 5; i++) {
            float d = d0 + (d1 - d0) * i / 5;
            pointers(MotionEvent.ACTION_MOVE, 400 - d / 2, 240, 400 + d / 2, 240);
        }
        pointers(MotionEvent.ACTION_POINTER_UP | second, 400 - d1 / 2, 240, 400 + d1 / 2, 240);
        pointers(MotionEvent.ACTION_UP, 400 - d1 / 2, 240);
    }

    /** Drags the park (finger released) until the item is drawn near the middle of the screen. */
    private void bringIntoView(FieldEditScene park, PlacedItem item) {
        bringIntoView(park, () -> toScreen(park, item), new RectF(120, 100, 680, 360));
    }

    /** Drags the park (finger released) until the screen point that where gives lies inside area. */
    private void bringIntoView(FieldEditScene park, java.util.function.Supplier<PointF> where, RectF area) {
        for (int i = 0; i < 8; i++) {
            PointF p = where.get();
            if (p.x > area.left && p.x < area.right && p.y > area.top && p.y < area.bottom) return;
            float dx = Math.max(-200, Math.min(200, area.centerX() - p.x)), dy = Math.max(-150, Math.min(150, area.centerY() - p.y));
            press(400, 240, 400 + dx, 240 + dy);
            game.run(1000);
            // Held still a second on the clock the park measures the release speed with (a slow
            // machine's frames let less of it pass in run), so the park doesn't glide on.
            game.advanceClock(java.time.Duration.ofMillis(1000));
            pointers(MotionEvent.ACTION_UP, 400 + dx, 240 + dy);
            frames(10);
        }
        throw new AssertionError("cannot bring " + where.get() + " into " + area);
    }

    @Test
    public void buildingOperateInfoPanelAndInstantFinish() throws Exception {
        FieldEditScene park = openPark();
        PlacedItem mascot = game.app().serverManager.findItemByType(7001);
        bringIntoView(park, mascot);
        // An idle mascot shows the operator-needed icon; a tap starts its only operating slot.
        play(() -> mascot.getVisitorCount() == 4, 30);
        long gold = game.app().gameDataManager.gold.getValue();
        tapItem(park, mascot);
        play(() -> mascot.getCollectEnd() > 0, 30);
        assertEquals(gold - ((ItemPart) mascot.getType().operatingSlots.get(0)).costGold, game.app().gameDataManager.gold.getValue());

        // The candy stand shows the built icon; a tap opens it and its takings start to run.
        PlacedItem stand = game.app().serverManager.findItemByType(5001);
        bringIntoView(park, stand);
        play(() -> stand.getVisitorCount() == 3, 30);
        tapItem(park, stand);
        play(() -> stand.getCollectEnd() > System.currentTimeMillis(), 30);
        assertEquals(0, stand.getConstructEnd());

        // A tap on the running stand opens its info panel; instant finish (confirmed in the cash
        // dialog) pays cash and collects the takings at once.
        BuildingInfoPanel panel = (BuildingInfoPanel) scene(GameScene.SLOT_BUILDING_INFO);
        ParkGame dialogs = (ParkGame) scene(GameScene.SLOT_DIALOGS);
        long collectEnd = stand.getCollectEnd();
        tapItem(park, stand);
        assertTrue(field(panel, "building") == stand);
        int cash = game.app().gameDataManager.getCash();
        long goldBefore = game.app().gameDataManager.gold.getValue();
        frames(2);
        int price = (Integer) field(panel, "cashToFinish");
        tap((RectF) field(panel, "actionRect"));
        if (dialogs.hasDialog()) tap((RectF) field(dialogs, "leftButtonRect"));
        play(() -> stand.getCollectEnd() > collectEnd, 30);
        assertNull(field(panel, "building"));
        assertEquals(cash - price, game.app().gameDataManager.getCash());
        assertTrue(game.app().gameDataManager.gold.getValue() > goldBefore);
    }

    @Test
    public void operatingSlotCollectCleanAndRepair() throws Exception {
        FieldEditScene park = openPark();
        // A carousel (two operating slots) stands in the park, on free ground a little behind
        // the candy stand.
        FieldManager field = game.app().serverManager;
        PlacedItem stand = field.findItemByType(5001);
        int rx = stand.x + 2, ry = stand.y - 12;
        while (field.isAreaBlocked(null, rx, ry, rx + 3, ry + 3)) ry--;
        PlacedItem ride = field.placeItem((Attraction) game.app().gameDataLoader.gameObjects.get(4001), rx, ry, 0, false, false);
        bringIntoView(park, ride);
        play(() -> ride.getVisitorCount() == 4, 30);

        // A tap opens the slot list; a tap on the first row starts that slot.
        BuildingInfoPanel panel = (BuildingInfoPanel) scene(GameScene.SLOT_BUILDING_INFO);
        tapItem(park, ride);
        assertEquals(4, field(panel, "state")); // STATE_SLOTS
        ListItem row = (ListItem) ((ObjectList) field(field(panel, "slotPanel"), "items")).firstItem();
        long gold = game.app().gameDataManager.gold.getValue();
        tap(row.bounds);
        assertNull(field(panel, "building"));
        play(() -> ride.getCollectEnd() > System.currentTimeMillis(), 30);
        ItemPart slot = (ItemPart) ride.getType().operatingSlots.get(0);
        assertEquals(gold - slot.costGold, game.app().gameDataManager.gold.getValue());

        // When the run is over (its end time moved into the past) the collect icon shows; a tap
        // collects. This was the ride's last run before it wears out.
        ride.reduceDuration((int) (ride.getRemainingMillis() / 1000) - slot.operatingTime);
        ride.startCollect(1L, 0);
        play(() -> ride.getVisitorCount() == 5, 30);
        long goldReady = game.app().gameDataManager.gold.getValue();
        tapItem(park, ride);
        play(() -> ride.getCollectEnd() == 0 && game.app().gameDataManager.gold.getValue() > goldReady, 30);

        // Worn out, the ride shows the repair icon; a tap pays for the repair, and instant finish
        // in its info panel ends it for cash.
        play(() -> ride.getVisitorCount() == 8, 30);
        gold = game.app().gameDataManager.gold.getValue();
        tapItem(park, ride);
        assertTrue(ride.getMaintenanceEnd() > System.currentTimeMillis());
        assertEquals(gold - ride.getType().durableFixCost, game.app().gameDataManager.gold.getValue());
        tapItem(park, ride);
        assertEquals(2, field(panel, "state")); // STATE_REPAIR
        int cash = game.app().gameDataManager.getCash();
        frames(2);
        int price = (Integer) field(panel, "cashToFinish");
        ParkGame dialogs = (ParkGame) scene(GameScene.SLOT_DIALOGS);
        tap((RectF) field(panel, "actionRect"));
        if (dialogs.hasDialog()) tap((RectF) field(dialogs, "leftButtonRect"));
        play(() -> ride.getMaintenanceEnd() == 0, 30);
        assertEquals(cash - price, game.app().gameDataManager.getCash());
        // Repaired, the ride has its full wear again and waits for an operator, not for a repair.
        assertEquals(ride.getType().durableZeroTime * 60000L, ride.getRemainingMillis());
        play(() -> ride.getVisitorCount() == 4, 30);

        // Takings left too long are stolen: the stand shows the clean icon, and a tap cleans up.
        bringIntoView(park, stand);
        play(() -> stand.getVisitorCount() == 3, 30);
        tapItem(park, stand);
        play(() -> stand.getCollectStealEnd() > System.currentTimeMillis(), 30);
        stand.startCollect(1L, 0);
        stand.startCollectSteal(1L, 0);
        play(() -> stand.getVisitorCount() == 7, 30);
        tapItem(park, stand);
        play(() -> stand.getCollectEnd() == 0 && stand.getVisitorCount() != 7, 30);
    }

    /** A tap on one of the park's edit buttons, which it lays out in scrolled park coordinates. */
    private void tapParkButton(FieldEditScene park, String name) {
        Sprite button = (Sprite) field(park, name);
        game.touch(button.getX() + button.getWidth() / 2 - park.offset.x, button.getY() + button.getHeight() / 2 - park.offset.y);
        frames(2);
    }

    private void select(FieldEditScene park, PlacedItem item) {
        bringIntoView(park, item);
        tapItem(park, item);
        assertTrue(field(park, "selectedTile") == item);
    }

    private boolean inInventory(int code) {
        for (Object o : game.app().gameDataManager.getInventory()) {
            if (((InventoryItem) o).code == code && ((InventoryItem) o).count > 0) return true;
        }
        return false;
    }

    @Test
    public void editModeMoveRotateSellStoreAndCancel() throws Exception {
        FieldEditScene park = openPark();
        ParkHudLayer hud = (ParkHudLayer) scene(GameScene.SLOT_FRONT);
        tap((Sprite) field(hud, "menuToggle"));
        tap((Sprite) field(hud, "editButton"));
        assertEquals(FieldEditScene.MODE_EDIT, FieldEditScene.mode);

        // Rotate the bench, then OK.
        PlacedItem bench = game.app().serverManager.findItemByType(6002);
        select(park, bench);
        tapParkButton(park, "rotateButton");
        tapParkButton(park, "okButton");
        assertEquals(1, bench.getDirection());
        assertNull(field(park, "selectedTile"));

        // Drag the bench two tiles back along x, then OK. Near the screen's edges the view
        // follows a dragged object by an amount that depends on the time between frames, so the
        // bench starts where neither it nor the tile it goes to is in that band.
        int bx = bench.x - 2, by = bench.y;
        assertNull(game.app().serverManager.findItemContaining(bx, by));
        float band = (Float) field(park, "touchRadius");
        bringIntoView(park, () -> toScreen(park, bench), new RectF(band + 80, band + 40, GameHarness.WIDTH - band, GameHarness.HEIGHT - band));
        select(park, bench);
        PointF p = toScreen(park, bench);
        p.set(Math.round(p.x), Math.round(p.y)); // whole pixels: the move adds up to exactly two tiles
        press(p.x, p.y, p.x - 80, p.y - 40);
        pointers(MotionEvent.ACTION_UP, p.x - 80, p.y - 40);
        frames(2);
        tapParkButton(park, "okButton");
        assertEquals(bx, bench.x);
        assertEquals(by, bench.y);
        assertTrue(game.app().serverManager.findItemAt(bx, by) == bench);

        // Put the bench back into the inventory.
        select(park, bench);
        tapParkButton(park, "keepButton");
        assertNull(game.app().serverManager.findItemAt(bx, by));
        assertTrue(inInventory(6002));

        // Sell the mascot: the dialog asks first.
        PlacedItem mascot = game.app().serverManager.findItemByType(7001);
        select(park, mascot);
        tapParkButton(park, "sellButton");
        ParkGame dialogs = (ParkGame) scene(GameScene.SLOT_DIALOGS);
        assertTrue(dialogs.hasDialog());
        tap((RectF) field(dialogs, "leftButtonRect"));
        assertNull(game.app().serverManager.findItemByType(7001));

        // Cancel drops the selection; a second cancel (the exit button) leaves edit mode.
        PlacedItem stand = game.app().serverManager.findItemByType(5001);
        select(park, stand);
        tapParkButton(park, "cancelButton");
        assertNull(field(park, "selectedTile"));
        assertEquals(FieldEditScene.MODE_EDIT, FieldEditScene.mode);
        tap((Sprite) field(park, "exitButton"));
        assertEquals(FieldEditScene.MODE_IDLE, FieldEditScene.mode);
        assertTrue(game.app().serverManager.findItemByType(5001) == stand);
    }
}
