package com.ralvevo.themepark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a game run, shared by the start and the tests: starts the stand-in game
 * server and points the game at it, puts the expansion .obb where GameDataLoader looks, builds
 * ActivityMain with Robolectric on an 800x480 landscape screen, hands the SurfaceView its size
 * through its holder's callbacks, and runs the game's own threads while idling the main looper.
 * Call close() at the end so the game's threads stop.
 */
public final class GameHarness {
    public static final int WIDTH = 800, HEIGHT = 480;
    static final String OBB = "main.20120731.com.ralvevo.themepark.obb";

    public final GameServer server;
    public ActivityController<ActivityMain> controller;
    public ActivityMain activity;
    private Bitmap frame;
    private long lastFrame;

    public GameHarness() throws IOException {
        server = GameServer.get();
        server.reset();
    }

    public ApplicationMain app() {
        return (ApplicationMain) RuntimeEnvironment.getApplication();
    }

    /** Builds and shows ActivityMain (with the .obb in place when the flavour reads one) and sizes its surface. */
    public ActivityMain launch() throws IOException {
        RuntimeEnvironment.setQualifiers("w" + WIDTH + "dp-h" + HEIGHT + "dp-land-mdpi");
        if (ResourceIds.IS_DEFAULT_TYPE) putObb();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        sizeSurface();
        return activity;
    }

    /** Robolectric's fake holder never reports a size: tell the surface's callbacks, as the platform would. */
    public void sizeSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        }
        idle();
    }

    /** The game goes behind another screen (a store's checkout) and back: as on a device its surface goes with it. */
    public void leaveAndReturn() {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.surfaceView)).getFakeSurfaceHolder();
        controller.pause();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        controller.stop().restart().resume();
        sizeSurface();
    }

    /** Zips src/main/assets/img_* (the .isb object art) into the expansion file the store would deliver. */
    public void putObb() throws IOException {
        File dir = new File(app().getExternalObbDir());
        dir.mkdirs();
        File[] folders = new File("src/main/assets").listFiles((d, name) -> name.startsWith("img_"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, OBB)))) {
            for (File folder : folders != null ? folders : new File[0]) {
                File[] files = folder.listFiles((d, name) -> name.endsWith(".isb"));
                for (File file : files != null ? files : new File[0]) {
                    zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
    }

    /** Launches, lets the main menu load the park behind it, presses Play (closing the first-time help), and waits for the login. */
    public ActivityMain startPark() throws IOException {
        launch();
        waitUntil(() -> activity.mainMenu != null && activity.uiManager.getCurrentIndex() == GameScene.SLOT_MAIN, 60);
        waitUntil(() -> {
            if (activity.mainMenu == null) return true;
            if (activity.uiManager.getCurrentIndex() == GameScene.SLOT_HELP) {
                pressBack();
            } else {
                float scale = Math.min(WIDTH, HEIGHT) / 480f;
                touch(78 * scale + 4, 223.5f * scale + 4);
            }
            run(300);
            return activity.mainMenu == null;
        }, 60);
        waitUntil(this::loggedIn, 30);
        return activity;
    }

    /** The game is online: the server answered login_ok and every queued transaction was acknowledged. */
    public boolean loggedIn() {
        return started() && app().gameDataManager.getTransactionLogCount() == 0;
    }

    /** ActivityMain's own started flag, set by onGameReady when login_ok arrives. */
    public boolean started() {
        return Boolean.TRUE.equals(field(activity, "started"));
    }

    /** One frame drawn through the activity's own draw path (the SurfaceView's listener) into a bitmap. */
    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        activity.surfaceView.inputListener.onDraw(new Canvas(bitmap));
        return bitmap;
    }

    /** A tap (down and up) on the surface view at screen pixel x, y. */
    public void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.surfaceView.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    public void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Marks the tutorial done, as a returning player's preferences would (the game's own TutorialScene.skipTutorial). */
    public void skipTutorial() {
        TutorialScene.skipTutorial(app());
    }

    /** Launches and waits until the main menu shows its buttons with the park loaded behind it and the game online. */
    public ActivityMain startMenu() throws IOException {
        launch();
        waitUntil(() -> activity.mainMenu != null && activity.uiManager.getCurrentIndex() == GameScene.SLOT_MAIN
                && Boolean.TRUE.equals(field(activity.mainMenu, "menuReady")) && loggedIn(), 60);
        return activity;
    }

    /** Taps the middle of a scene's sprite (a private field of the scene, e.g. a menu button). */
    public void touchSprite(Object scene, String name) {
        Sprite sprite = (Sprite) field(scene, name);
        touch(sprite.getCenterX(), sprite.getY() + sprite.getHeight() / 2f);
    }

    /** Taps the middle of a RectF the scene keeps for a button (e.g. ParkGame's leftButtonRect). */
    public void touchRect(Object scene, String name) {
        android.graphics.RectF rect = (android.graphics.RectF) field(scene, name);
        touch(rect.centerX(), rect.centerY());
    }

    /** Opens the build menu (from the park's HUD) at its cash tab, taps the product labelled so and confirms, as a player buys. */
    public void buyCash(String label) {
        Scene hud = activity.uiManager.getScene(GameScene.SLOT_FRONT);
        draw();
        if (!currentScene().equals("BuildMenuScreen")) {
            if (!((Sprite) field(hud, "buildButton")).isVisible()) touchSprite(hud, "menuToggle");
            draw();
            touchSprite(hud, "buildButton");
        }
        Object menu = activity.uiManager.getScene(GameScene.SLOT_BUILD_MENU);
        Sprite cashTab = ((Sprite[]) field(menu, "buildButtons"))[0];
        touch(cashTab.getCenterX(), cashTab.getY() + cashTab.getHeight() / 2f);
        touchCell(menu, label);
        touchRect(activity.dialogManager, "leftButtonRect");
    }

    /** Taps the cell labelled so in the build menu's open tab. */
    public void touchCell(Object menu, String label) {
        draw();
        Object panel = field(menu, "panel");
        PanelRow row = (PanelRow) ((java.util.Map<?, ?>) field(panel, "tabs")).get(field(panel, "currentTab"));
        android.graphics.PointF offset = (android.graphics.PointF) field(panel, "offset");
        for (int i = 0; i < row.index; i++) {
            if (label.equals(row.slots[i].label)) {
                touch(row.slots[i].bounds.centerX() - offset.x, row.slots[i].bounds.centerY() - offset.y);
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** Calls a game object's own (int, int) method, private or not. */
    public static Object call(Object owner, String name, int a, int b) {
        try {
            java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name, int.class, int.class);
            method.setAccessible(true);
            return method.invoke(owner, a, b);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object or of one of its superclasses, private or not. */
    public static Object field(Object owner, String name) {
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

    /** Name of the scene in the current slot. */
    public String currentScene() {
        Scene scene = activity.uiManager.getScene(activity.uiManager.getCurrentIndex());
        return scene == null ? "none" : scene.getClass().getSimpleName();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game's threads run for ms of real time, advancing the main looper's clock alongside. */
    public void run(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) step();
    }

    /** Moves the clock the game's network retry reads (SystemClock) forward at once. */
    public void advanceClock(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the game until done holds, failing after seconds. */
    public void waitUntil(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) step();
        assertTrue("timed out in " + currentScene(), done.getAsBoolean());
    }

    /** One pass of the host: the main looper, and a frame every ~33 ms as the render thread would draw on a device. */
    private void step() {
        if (activity != null && System.currentTimeMillis() - lastFrame >= 33) {
            lastFrame = System.currentTimeMillis();
            if (frame == null) frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            activity.surfaceView.inputListener.onDraw(new Canvas(frame));
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Stops the activity (saving, scheduling notifications and ending its threads) and destroys it. */
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }
}
