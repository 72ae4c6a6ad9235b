package com.ralvevo.themepark;

import static com.ralvevo.themepark.GameHarness.call;
import static com.ralvevo.themepark.GameHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.EditText;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Build menu, expansion and zone map, options, level-up, driven by touches. */
@RunWith(RobolectricTestRunner.class)
public class MenuScenesTest {
    private GameHarness game;

    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    @Test
    public void buildMenuTabsBuyPlaceInventoryAndRefusals() throws Exception {
        game = new GameHarness();
        game.skipTutorial();
        game.startPark();
        ParkSession session = game.app().gameDataManager;
        BuildMenuScreen menu = (BuildMenuScreen) scene(GameScene.SLOT_BUILD_MENU);

        // The build button opens the ride tab: the Meadow rides, the coaster still locked by level.
        openHudButton("buildButton");
        assertEquals("BuildMenuScreen", game.currentScene());
        assertEquals("Carousel,Coaster,", labels(menu));
        tapSprite(((Sprite[]) field(menu, "buildButtons"))[4]);
        assertEquals("Candy Stand,", labels(menu));
        // The cash tab lists this store's (Google Play's) products only.
        tapSprite(((Sprite[]) field(menu, "buildButtons"))[0]);
        assertEquals("Gold 1000,Candy 20,", labels(menu));

        // Refusals: the coaster needs level 2, the carousel 100 gold, the bear mascot 5 cash.
        tapSprite(((Sprite[]) field(menu, "buildButtons"))[2]);
        tapCell(menu, "Coaster");
        assertEquals("You need level 2.", dialogText());
        tapRect(dialog(), "okButtonRect");
        assertFalse(dialog().hasDialog());
        long gold = session.gold.getValue();
        session.addGold(99 - (int) gold);
        tapCell(menu, "Carousel");
        assertEquals("Alert gold", dialogText());
        tapRect(dialog(), "okButtonRect");
        session.addGold((int) gold - 99);
        session.setCash(4);
        tapSprite(((Sprite[]) field(menu, "buildButtons"))[3]);
        tapCell(menu, "Bear Mascot");
        assertEquals("Cash need", dialogText());
        tapRect(dialog(), "okButtonRect");
        assertEquals("BuildMenuScreen", game.currentScene());

        // Buy the carousel: the park takes it to place, OK puts it down and charges its price.
        tapSprite(((Sprite[]) field(menu, "buildButtons"))[2]);
        tapCell(menu, "Carousel");
        assertEquals("FieldEditScene", game.currentScene());
        dragSelectionTo(124, 121);
        assertEquals(4001, placeHere().getType().code);
        assertEquals(gold - 100, session.gold.getValue());

        // The inventory tab lists a stored tree and places it from the store.
        session.addInventoryItem(6001, 2, false);
        openHudButton("inventoryButton");
        tapSprite(((Sprite[]) field(menu, "expandButtons"))[5]);
        assertEquals("Pine Tree,", labels(menu));
        tapCell(menu, "Pine Tree");
        dragSelectionTo(124, 128);
        assertEquals(6001, placeHere().getType().code);
        assertEquals(1, ((InventoryItem) session.getInventory().getFirst()).count);
    }

    @Test
    public void expandTheParkAndSwitchZoneOnTheMap() throws Exception {
        game = new GameHarness();
        game.skipTutorial();
        game.startPark();
        ParkSession session = game.app().gameDataManager;
        GameServer.Player me = game.server.playerBySid(game.app().memberSid);
        BuildMenuScreen menu = (BuildMenuScreen) scene(GameScene.SLOT_BUILD_MENU);
        levelUpTo(3);

        // The build menu's expand tab offers the next Meadow expansion; buying it opens level 2.
        long gold = session.gold.getValue();
        openHudButton("buildButton");
        tapSprite(((Sprite[]) field(menu, "buildButtons"))[9]);
        tapCell(menu, "Meadow Expansion");
        assertEquals("Alert buy", dialogText());
        tapRect(dialog(), "leftButtonRect");
        assertEquals("FieldEditScene", game.currentScene());
        assertEquals("Expand finish", dialogText());
        assertEquals(2, session.getThemeExpandLevel());
        assertEquals(new android.graphics.Rect(102, 102, 150, 150), session.fieldRect);
        assertEquals(gold - 500, session.gold.getValue());
        game.waitUntil(() -> me.expandLevels.getOrDefault(1, 1) == 2, 20);
        tapRect(dialog(), "okButtonRect");
        // Once bought it is no longer offered.
        openHudButton("buildButton");
        assertEquals("", labels(menu));
        tapSprite(field(menu, "exitButton"));

        // The map: a zone above the player's level refuses, the Beach zone switches the park.
        openHudButton("mapButton");
        ZoneSelectScreen map = (ZoneSelectScreen) field(dialog(), "zoneSelectScreen");
        game.waitUntil(() -> (Boolean) field(map, "bitmapsLoaded"), 10);
        game.draw();
        tapSprite(((Sprite[]) field(map, "zoneIcons"))[2]);
        assertEquals("Available from level 6.", dialogText());
        tapRect(dialog(), "okButtonRect");
        tapSprite(((Sprite[]) field(map, "zoneIcons"))[1]);
        game.waitUntil(() -> session.currentThemeNumber == 2 && !dialog().hasDialog()
                && game.app().serverManager.findItemAt(110, 120) != null, 30);
        assertFalse(dialog().isPanelVisible());
    }

    @Test
    public void optionsAreKeptInPreferencesAndRecoverFromServerAndByCode() throws Exception {
        game = new GameHarness();
        game.skipTutorial();
        game.startPark();
        ApplicationMain app = game.app();
        openHudButton("systemButton");
        assertEquals("OptionsScreen", game.currentScene());
        OptionsScreen options = (OptionsScreen) scene(GameScene.SLOT_OPTIONS);

        // Music, sound, notifications, cash confirmation and road snap each flip and are saved.
        for (int row = 1; row <= 5; row++) tapOption(options, row);
        SharedPreferences prefs = app.getSharedPreferences("preference-option", 0);
        assertEquals(0, prefs.getInt("music_enabled", -1));
        assertEquals(0, prefs.getInt("sound_enabled", -1));
        assertEquals(0, prefs.getInt("notification_enabled", -1));
        assertEquals(0, prefs.getInt("confirm_cash_use", -1));
        assertEquals(1, prefs.getInt("road_build_snap", -1));
        assertFalse(app.musicEnabled);

        // Recover from the server: after the confirmation the server's copy of the player comes back.
        GameServer.Player me = game.server.playerBySid(app.memberSid);
        me.gold = 4321;
        tapOption(options, 6);
        tapRect(dialog(), "leftButtonRect");
        game.waitUntil(() -> app.gameDataManager.gold.getValue() == 4321 && app.gameDataManager.playerLevel == 1
                && !dialog().hasDialog(), 20);

        // Recover by code (the restore ends in the park): the code names another account, which the
        // game switches to.
        GameServer.Player old = game.server.addPlayer("oldpark", 4);
        old.recoveryCode = "24681357";
        old.gold = 777;
        assertEquals("FieldEditScene", game.currentScene());
        openHudButton("systemButton");
        tapOption(options, 7);
        tapRect(dialog(), "leftButtonRect");
        game.idle();
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof InputDialog && input.isShowing());
        ((EditText) input.getWindow().getDecorView().findViewWithTag("edit_text")).setText("24681357");
        input.getWindow().getDecorView().findViewWithTag("ok").performClick();
        game.waitUntil(() -> old.sid.equals(app.memberSid) && app.gameDataManager.gold.getValue() == 777
                && app.gameDataManager.playerLevel == 4, 20);
    }

    @Test
    public void levelUpDialogShowsTheUnlockedAndBonusItems() throws Exception {
        game = new GameHarness();
        game.skipTutorial();
        game.startPark();
        ParkSession session = game.app().gameDataManager;
        session.addExperience(20 - session.playerExp);
        game.waitUntil(() -> dialog().hasDialog(), 10);
        game.run(300);
        game.draw();
        // Level 2 unlocks the coaster and the Meadow expansion and gives two pine trees.
        ParkLayout layout = (ParkLayout) field(field(dialog(), "dialog"), "cached");
        assertEquals(2, layout.selected);
        assertEquals(4002, layout.themes[0].code);
        assertEquals(9002, layout.themes[1].code);
        assertEquals(6001, layout.unlockedThemes[0].code);
        assertEquals("2", layout.labels[0]);
        assertEquals(null, layout.unlockedThemes[1]);
        assertTrue(layout.themes[0].iconSprite.hasBitmap());
        assertEquals(2, ((InventoryItem) session.getInventory().getFirst()).count);
        // A touch off the close button leaves it; the close button ends it.
        tap(10, 10);
        assertTrue(dialog().hasDialog());
        tapSprite(layout.footer);
        assertFalse(dialog().hasDialog());
    }

    // === driving the screens ===

    /** Taps the button of an option row, scrolling the list first when the row is below the screen. */
    private void tapOption(OptionsScreen options, int row) {
        game.draw();
        RectF button = (RectF) field(((Object[]) field(options, "optionItems"))[row], "buttonBounds");
        PointF offset = (PointF) field(options, "offset");
        if (button.bottom - offset.y > GameHarness.HEIGHT) {
            drag(400, 420, 0, -(button.bottom - offset.y - GameHarness.HEIGHT + 60));
            game.run(1500);
            game.draw();
        }
        tap(button.centerX() - offset.x, button.centerY() - offset.y);
    }

    /** Earns the experience of the levels below, then closes the level-up dialog the game shows. */
    private void levelUpTo(int level) {
        ParkSession session = game.app().gameDataManager;
        int exp = 0;
        for (int l = session.playerLevel; l < level; l++) exp += game.app().gameDataLoader.getLevelInfo(l).demandExp;
        session.addExperience(exp - session.playerExp);
        game.waitUntil(() -> dialog().hasDialog(), 10);
        game.run(300);
        game.draw();
        tapSprite(((ParkLayout) field(field(dialog(), "dialog"), "cached")).footer);
        assertFalse(dialog().hasDialog());
        assertEquals(level, session.playerLevel);
    }

    private Scene scene(int slot) {
        return game.activity.uiManager.getScene(slot);
    }

    private ParkGame dialog() {
        return (ParkGame) scene(GameScene.SLOT_DIALOGS);
    }

    private String dialogText() {
        Object state = field(dialog(), "dialog");
        assertNotNull("no dialog", state);
        return String.join("\n", (String[]) field(state, "names"));
    }

    /** Opens the HUD menu when the button is behind it, then taps the button. */
    private void openHudButton(String field) {
        ParkHudLayer hud = (ParkHudLayer) scene(GameScene.SLOT_FRONT);
        game.draw();
        if (!((Sprite) field(hud, field)).isVisible()) tapSprite(field(hud, "menuToggle"));
        game.draw();
        tapSprite(field(hud, field));
        game.draw();
    }

    /** The labels of the cells the build menu's current tab shows, in order. */
    private String labels(BuildMenuScreen menu) {
        game.draw();
        PanelRow row = currentRow(menu);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < row.index; i++) labels.append(row.slots[i].label).append(',');
        return labels.toString();
    }

    private PanelRow currentRow(BuildMenuScreen menu) {
        Object panel = field(menu, "panel");
        return (PanelRow) ((HashMap<?, ?>) field(panel, "tabs")).get(field(panel, "currentTab"));
    }

    private void tapCell(BuildMenuScreen menu, String label) {
        game.touchCell(menu, label);
        game.run(100);
        game.draw();
    }

    /** Presses the park's OK button for the object being placed where the park put it. */
    private PlacedItem placeHere() {
        FieldEditScene park = (FieldEditScene) scene(GameScene.SLOT_MAIN);
        game.draw();
        Sprite ok = (Sprite) field(park, "okButton");
        PointF offset = (PointF) field(park, "offset");
        PointF sel = (PointF) field(park, "selectionPos");
        int tx = (Integer) fcall(park, "screenToTileX", sel.x, sel.y);
        int ty = (Integer) fcall(park, "screenToTileY", sel.x, sel.y);
        tap(ok.getCenterX() - offset.x, ok.getCenterY() - offset.y);
        game.draw();
        return game.app().serverManager.findItemAt(tx, ty);
    }

    /**
     * Drags the object being placed (from where the park draws it) onto tile tx, ty. The whole
     * drag stays out of the band along the screen's edges where the view follows a dragged
     * object by an amount that depends on the time between frames.
     */
    private void dragSelectionTo(int tx, int ty) {
        FieldEditScene park = (FieldEditScene) scene(GameScene.SLOT_MAIN);
        game.draw();
        float zoom = (Float) field(park, "zoomScale");
        PointF offset = (PointF) field(park, "offset");
        PointF sel = (PointF) field(park, "selectionPos");
        PointF at = (PointF) field(park, "objectDrawPos");
        PointF origin = (PointF) field(park, "cameraOrigin");
        float x = ParkUtils.lerp(at.x, origin.x, zoom) - offset.x;
        float y = ParkUtils.lerp(at.y, origin.y, zoom) - offset.y;
        float dx = ((Float) call(park, "tileToScreenX", tx, ty) - sel.x) * zoom;
        float dy = ((Float) call(park, "tileToScreenY", tx, ty) - sel.y) * zoom;
        float band = (Float) field(park, "touchRadius");
        RectF clear = new RectF(band, band, GameHarness.WIDTH - band, GameHarness.HEIGHT - band);
        assertTrue(clear.contains(x, y) && clear.contains(x + dx, y + dy));
        drag(x, y, dx, dy);
        assertEquals(tx, fcall(park, "screenToTileX", sel.x, sel.y));
        assertEquals(ty, fcall(park, "screenToTileY", sel.x, sel.y));
    }

    /** A slow finger drag from x, y by dx, dy screen pixels. */
    private void drag(float x, float y, float dx, float dy) {
        long t = android.os.SystemClock.uptimeMillis();
        send(android.view.MotionEvent.ACTION_DOWN, t, x, y);
        for (int i = 1; i <= 10; i++) {
            game.run(20);
            send(android.view.MotionEvent.ACTION_MOVE, t + i * 20, x + dx * i / 10, y + dy * i / 10);
        }
        send(android.view.MotionEvent.ACTION_UP, t + 220, x + dx, y + dy);
        game.run(300);
    }

    private void send(int action, long time, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, action, x, y, 0);
        game.activity.surfaceView.dispatchTouchEvent(event);
        event.recycle();
        game.idle();
    }

    private void tap(float x, float y) {
        game.touch(x, y);
        game.run(100);
    }

    private void tapSprite(Object sprite) {
        Sprite s = (Sprite) sprite;
        assertTrue("visible", s.isVisible());
        tap(s.getX() + s.getWidth() / 2f, s.getY() + s.getHeight() / 2f);
    }

    private void tapRect(Object owner, String field) {
        game.draw();
        RectF rect = (RectF) field(owner, field);
        tap(rect.centerX(), rect.centerY());
    }

    static Object fcall(Object owner, String name, float a, float b) {
        try {
            java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name, float.class, float.class);
            method.setAccessible(true);
            return method.invoke(owner, a, b);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}
