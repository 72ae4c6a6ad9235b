/*
 * Checks the order in which GameScene passes update, draw and touch calls to the scenes in its
 * slots. Each Probe adds itself to a slot when it is built and records every call it gets in the
 * shared calls list. run() drives one entry point of the manager and returns what was recorded.
 * The tests then switch the current slot and compare the recorded order.
 */
package com.ralvevo.themepark;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The order in which GameScene's slots update, draw and take touches. */
@RunWith(RobolectricTestRunner.class)
public class GameSceneTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Field initializers run in order, so the manager exists before any Probe constructor calls
     * addScene on it.
     */
    private final GameScene manager = new GameScene((ApplicationMain) RuntimeEnvironment.getApplication(), null);
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

    /** A scene that records its calls and consumes touches when told to. */
    private final class Probe extends Scene {
        /**
         * Prefix that tells the probes apart in the recorded call strings.
         */
        final String name;
        /**
         * Kept mutable so a test can change mid-way whether this scene stops a touch from reaching
         * the slots after it.
         */
        boolean consumes;

        Probe(String name, int slot, boolean consumes) {
            super(null, null);
            this.name = name;
            this.consumes = consumes;
            // Building a Probe registers it, so a bare new Probe(...) is enough to fill a slot.
            manager.addScene(slot, this);
        }

        @Override
        protected void onUpdate(long time) {
            calls.add("update " + name);
        }

        @Override
        protected void onDraw(Canvas canvas, long time) {
            calls.add("draw " + name);
        }

        @Override
        protected boolean onTouch(int action, int pointer, float x, float y) {
            calls.add("touch " + name);
            // True stops the touch here; the tests show later slots then get no touch call.
            return consumes;
        }
    }

    private List<String> run(String what) {
        // Cleared first so each returned list holds a single pass.
        calls.clear();
        if (what.equals("update")) manager.onUpdate(0);
        if (what.equals("draw")) manager.onDraw(canvas, 0);
        if (what.equals("touch")) manager.onTouch(0, 0, 1, 1);
        // A copy is returned so the next clear() does not empty a list a test still compares.
        return new ArrayList<>(calls);
    }

    @Test
    public void theMenuComesFirstWhileTheParkUpdatesBehindIt() {
        Probe menu = new Probe("menu", GameScene.SLOT_BACKGROUND, true);
        new Probe("park", GameScene.SLOT_MAIN, true);
        new Probe("help", GameScene.SLOT_HELP, false);
        new Probe("dialog", GameScene.SLOT_DIALOGS, false);
        manager.switchScene(GameScene.SLOT_MAIN);

        // The park behind the menu gets updates but, as the draw list shows, is not drawn.
        assertEquals(List.of("update menu", "update park", "update dialog"), run("update"));
        assertEquals(List.of("draw menu", "draw dialog"), run("draw"));
        // The touch goes to the dialog first, then to the menu, which consumes it, so the park
        // never sees it.
        assertEquals(List.of("touch dialog", "touch menu"), run("touch"));

        // A screen opened from the menu draws over it and gets the touches the (paused) menu lets by.
        manager.switchScene(GameScene.SLOT_HELP);
        // The menu now lets touches pass, so the help screen opened over it gets the touch after
        // the menu.
        menu.consumes = false;
        assertEquals(List.of("draw menu", "draw help", "draw dialog"), run("draw"));
        assertEquals(List.of("touch dialog", "touch menu", "touch help"), run("touch"));
        // The park never takes touches behind the menu.
        manager.switchScene(GameScene.SLOT_MAIN);
        assertEquals(List.of("touch dialog", "touch menu"), run("touch"));
    }

    @Test
    public void theParkHasItsOverlaysAndTheDialogIsOnTop() {
        new Probe("park", GameScene.SLOT_MAIN, false);
        Probe hud = new Probe("hud", GameScene.SLOT_FRONT, false);
        new Probe("dialog", GameScene.SLOT_DIALOGS, false);
        new Probe("panel", GameScene.SLOT_BUILDING_INFO, false);
        new Probe("friends", GameScene.SLOT_FRIENDS, false);
        manager.switchScene(GameScene.SLOT_MAIN);

        // The friends probe is registered but is not drawn while the park is current; draw order
        // runs from the park up to the dialog.
        assertEquals(List.of("draw park", "draw hud", "draw panel", "draw dialog"), run("draw"));
        // Touches go in the reverse of draw order, with the topmost dialog first.
        assertEquals(List.of("touch dialog", "touch panel", "touch hud", "touch park"), run("touch"));
        hud.consumes = true;
        // Once the HUD consumes the touch, the park no longer gets it.
        assertEquals(List.of("touch dialog", "touch panel", "touch hud"), run("touch"));

        // Another screen covers the park: no HUD or panel over it, and the park stands still.
        manager.switchScene(GameScene.SLOT_FRIENDS);
        assertEquals(List.of("draw friends", "draw dialog"), run("draw"));
        assertEquals(List.of("touch dialog", "touch friends"), run("touch"));
        // The HUD and panel still update while friends covers the park, and the park gets no
        // update; the panel comes after the dialog in this order.
        assertEquals(List.of("update friends", "update hud", "update dialog", "update panel"), run("update"));
    }
}
