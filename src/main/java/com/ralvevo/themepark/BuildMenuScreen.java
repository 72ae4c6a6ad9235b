/*
 * Runs the build menu scene. It shows a row of tab buttons in either build mode or expand mode,
 * gold and garu currency panels, an exit button, and a BuildScene panel that renders the selected
 * tab's content. The constructor registers every tab id with the panel. onAttach lays out the
 * sprites and opens in expand mode. Touches on the row select tabs or close the scene, and all
 * other touches go to the panel. Other scenes drive it through onMessage ids that reselect tabs,
 * set the filter, lock the row, buy items or expansions and mark expand tabs as new. setup must
 * run before close or a completed expansion, since both use the listener or dialog it stores.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.MotionEvent;

import java.util.HashMap;

public final class BuildMenuScreen extends Scene {
    /**
     * These are the values mode and PanelRow.state hold; tabs are registered with the panel under
     * MODE_BUILD or MODE_EXPAND.
     */
    public static int MODE_NONE = 0;
    public static int MODE_BUILD = 1;
    public static int MODE_EXPAND = 3;

    /**
     * These counts size the id, flag and sprite arrays, so index i of buildIds matches
     * buildButtons, and index i of expandIds matches expandButtons and expandUnlocked.
     */
    private static int BUILD_COUNT = 10;
    private static int EXPAND_COUNT = 8;

    // Parent
    private ParkHudLayer listener;
    /**
     * Both are stored by setup; close notifies the listener and a finished expansion shows the
     * dialog, so neither works before setup.
     */
    private ParkGame dialog;

    private BuildScene panel;
    private String finishText;

    // State
    private int mode;
    /**
     * While true, tab buttons ignore touches and only the selected tab's button is drawn; message
     * 70631 sets it and onShow clears it.
     */
    private boolean locked;
    public String status;
    /**
     * selectedBuild and selectedExpand hold ResourceIds tab ids, not array indices, and each is
     * kept while the other mode is active.
     */
    private int selectedBuild;
    private int selectedExpand;
    private FormattedLong goldFormatter;
    private FormattedLong garuFormatter;
    private Paint textPaint;

    // Button arrays
    private int[] buildIds;
    private int[] expandIds;
    /**
     * One new-marker flag per expand tab: set by message 70823, cleared when that tab is touched,
     * drawn as newIcon.
     */
    private boolean[] expandUnlocked;
    /**
     * Maps resource ids to bitmaps, guarded by synchronizing on the map itself; getBitmap fills it
     * and close empties it.
     */
    private HashMap bitmapCache;
    private Sprite[] buildButtons;
    private Sprite[] expandButtons;

    // Shared Bitmaps
    private Sprite newIcon;
    private Bitmap backgroundBitmap;

    // Currency Display
    private Sprite goldPanel;
    private Sprite garuPanel;
    private Sprite goldIcon;
    private Sprite garuIcon;

    // Exit Button
    private Sprite exitButton;

    public BuildMenuScreen(ApplicationMain app, ActivityMain activity) {
        super(app, activity);

        this.listener = null;
        this.dialog = null;

        this.panel = null;
        this.finishText = null;

        this.mode = MODE_NONE;
        this.locked = false;
        this.status = "Status Unknown.";
        this.selectedBuild = 0;
        this.selectedExpand = 0;
        this.goldFormatter = new FormattedLong("%d");
        this.garuFormatter = new FormattedLong("%d");
        this.textPaint = new Paint();

        this.buildIds = new int[BUILD_COUNT];
        this.expandIds = new int[EXPAND_COUNT];
        this.expandUnlocked = new boolean[EXPAND_COUNT];
        this.bitmapCache = new HashMap();
        this.buildButtons = new Sprite[BUILD_COUNT];
        this.expandButtons = new Sprite[EXPAND_COUNT];
        this.newIcon = null;
        this.backgroundBitmap = null;
        this.goldPanel = null;
        this.garuPanel = null;
        this.goldIcon = null;
        this.garuIcon = null;
        this.exitButton = null;

        this.panel = new BuildScene(app, activity);
        this.finishText = app.getResources().getString(R.string.dialog_expand_finish);
        this.textPaint.setAntiAlias(true);

        this.buildIds[0] = ResourceIds.TAB_CASH;
        this.buildIds[1] = ResourceIds.TAB_CANDY;
        this.buildIds[2] = ResourceIds.TAB_RIDE;
        this.buildIds[3] = ResourceIds.TAB_MASCOT;
        this.buildIds[4] = ResourceIds.TAB_STORE;
        this.buildIds[5] = ResourceIds.TAB_ROAD;
        this.buildIds[6] = ResourceIds.TAB_TREE;
        this.buildIds[7] = ResourceIds.TAB_OBJECT;
        this.buildIds[8] = ResourceIds.TAB_ALPHABET;
        this.buildIds[9] = ResourceIds.TAB_EXPAND;
        // Build tabs are registered in array order; that same order decides which button selects
        // which tab in onTouch.
        for (int i = 0; i < buildIds.length; i++) {
            this.panel.addTab(MODE_BUILD, buildIds[i]);
        }

        this.expandIds[0] = ResourceIds.TAB_OWNED_CANDY;
        this.expandIds[1] = ResourceIds.TAB_OWNED_RIDE;
        this.expandIds[2] = ResourceIds.TAB_OWNED_MASCOT;
        this.expandIds[3] = ResourceIds.TAB_OWNED_STORE;
        this.expandIds[4] = ResourceIds.TAB_OWNED_ROAD;
        this.expandIds[5] = ResourceIds.TAB_OWNED_TREE;
        this.expandIds[6] = ResourceIds.TAB_OWNED_OBJECT;
        this.expandIds[7] = ResourceIds.TAB_OWNED_ALPHABET;
        // Expand tabs are registered the same way under MODE_EXPAND, matching expandButtons by
        // index.
        for (int i = 0; i < expandIds.length; i++) {
            this.panel.addTab(MODE_EXPAND, expandIds[i]);
        }
    }

    @Override
    public final void setSceneManager(SceneManager sceneManager) {
        super.setSceneManager(sceneManager);
        this.panel.setSceneManager(sceneManager);
    }

    public final void setup(ParkHudLayer listener, ParkGame dialog) {
        this.listener = listener;
        this.dialog = dialog;
        // The panel gets this screen and the dialog as callbacks, so the panel has neither until
        // setup runs.
        this.panel.setCallbacks(this, this.dialog);
    }

    @Override
    public final void setScreenSize(int width, int height) {
        super.setScreenSize(width, height);
        // The panel always covers the full screen, and its friction is reapplied on each size
        // change.
        this.panel.setScreenSize(this.screenWidth, this.screenHeight);
        this.panel.setFriction(0.6f);
    }

    @Override
    protected final void onAttach() {
        // Build buttons must exist before the exit button is placed, because the exit position
        // reads the last build button.
        this.setBuildButton(0, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu0));
        this.setBuildButton(1, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu1));
        this.setBuildButton(2, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu3));
        this.setBuildButton(3, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu3_1));
        this.setBuildButton(4, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu4));
        this.setBuildButton(5, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu5));
        this.setBuildButton(6, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu6));
        this.setBuildButton(7, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu7));
        this.setBuildButton(8, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu7_1));
        this.setBuildButton(9, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu8));

        // Expand buttons reuse the build images at indices 1 to 8, so each owned-item tab shows
        // the same image as its build counterpart, e.g. TAB_OWNED_CANDY and TAB_CANDY both use
        // menu1.
        this.setExpandButton(0, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu1));
        this.setExpandButton(1, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu3));
        this.setExpandButton(2, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu3_1));
        this.setExpandButton(3, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu4));
        this.setExpandButton(4, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu5));
        this.setExpandButton(5, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu6));
        this.setExpandButton(6, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu7));
        this.setExpandButton(7, this.sceneManager.getBitmap(R.drawable.ui_build_button_menu7_1));

        final float TOP = 93f * this.scale;
        final float MARGIN = 3f * this.scale;

        this.newIcon = new Sprite(this.loadBitmap(R.drawable.ui_build_icon_new));

        // Both currency panels share one background bitmap and sit 165 scaled pixels from the
        // right edge, at heights 9 and 42 scaled.
        this.backgroundBitmap = this.loadBitmap(R.drawable.ui_screen_goldgarubackground);
        this.goldPanel = new Sprite(this.backgroundBitmap);
        this.goldPanel.setPosition(this.screenWidth - 165f * this.scale, 9f * this.scale);
        this.garuPanel = new Sprite(this.backgroundBitmap);
        this.garuPanel.setPosition(this.screenWidth - 165f * this.scale, 42f * this.scale);
        this.goldIcon = new Sprite(this.loadBitmap(R.drawable.ui_screen_goldicon));
        // Each icon sits directly left of its panel, aligned to the panel's top.
        this.goldIcon.setPosition(
                this.goldPanel.getX() - this.goldIcon.getWidth(), this.goldPanel.getY());
        this.garuIcon = new Sprite(this.loadBitmap(R.drawable.ui_screen_garuicon));
        this.garuIcon.setPosition(
                this.garuPanel.getX() - this.garuIcon.getWidth(), this.garuPanel.getY());

        this.exitButton = new Sprite(this.sceneManager.getBitmap(R.drawable.ui_screen_exit));
        // The exit button is right-aligned but never overlaps the build row: at scale 1 with
        // 60-pixel tab buttons, the last button ends at 3 + 63 * 9 + 60 = 630, so exitMinX is 633,
        // while on an 800-wide screen with a 50-pixel exit button exitX is 747, which wins.
        float exitX = this.screenWidth - this.exitButton.getWidth() - MARGIN;
        float exitMinX =
                MARGIN
                        + (this.buildButtons[BUILD_COUNT - 1].getX()
                                + this.buildButtons[BUILD_COUNT - 1].getWidth());
        this.exitButton.setPosition(Math.max(exitX, exitMinX), TOP);

        // The panel attaches before any tab is selected. selectExpand runs last, so the screen
        // opens in expand mode while TAB_RIDE stays remembered as the build selection.
        this.panel.onAttach();

        this.selectBuild(ResourceIds.TAB_RIDE);
        this.selectExpand(ResourceIds.TAB_OWNED_RIDE);

        // The panel filter starts at the current theme number; message 70627 can change it later.
        this.panel.setFilter(this.app.gameDataManager.currentThemeNumber);
        this.fading = true;
    }

    private void setBuildButton(int index, Bitmap bitmap) {
        final float TOP = 93f * this.scale;
        final float MARGIN = 3f * this.scale;
        this.buildButtons[index] = new Sprite(bitmap);
        // x = MARGIN + (MARGIN + width) * index, so at scale 1 a 60-pixel button at index 2 sits
        // at 3 + 63 * 2 = 129. Each button uses its own width, so spacing is even only when widths
        // are equal.
        this.buildButtons[index].setPosition(
                (MARGIN + (MARGIN + this.buildButtons[index].getWidth()) * index), TOP);
    }

    private void setExpandButton(int index, Bitmap bitmap) {
        final float TOP = 93f * this.scale;
        final float MARGIN = 3f * this.scale;
        this.expandButtons[index] = new Sprite(bitmap);
        // Same layout as the build row, so expand button i shares its x with build button i when
        // widths match.
        this.expandButtons[index].setPosition(
                (MARGIN + (MARGIN + this.expandButtons[index].getWidth()) * index), TOP);
    }

    @Override
    public final void onShow() {
        // Each show unlocks the tab row and activates the surface; close deactivates it again.
        this.locked = false;
        this.activity.setSurfaceActive(true);
    }

    @Override
    protected final void onMessage(int id, Object data) {
        if (id == 70623) {
            // Message 70623 goes through selectBuild, which only refreshes in place when
            // TAB_EXPAND is already showing in build mode, and otherwise switches back to build
            // mode.
            this.selectBuild(this.selectedBuild);
        } else if (id == 70627) {
            // Messages that carry data ignore it unless it is an Integer; here the value becomes
            // the panel filter.
            if (data != null && (data instanceof Integer)) {
                Integer value = (Integer) data;
                this.panel.setFilter(value.intValue());
            }
        } else if (id == 70628) {
            if (data != null && (data instanceof Integer)) {
                Integer value = (Integer) data;
                // Message 70628 selects the build tab whose id it carries.
                this.selectBuild(value.intValue());
            }
        } else if (id == 70631) {
            // Message 70631 locks the tab row until the next onShow.
            this.locked = true;
        } else if (id == 70625) {
            // selectExpand always reloads the tab, and the owned items are then refreshed on top
            // of that.
            this.selectExpand(this.selectedExpand);
            this.panel.refreshOwnedItems();
        } else if (id == 70361) {
            if (data != null && (data instanceof Integer)) {
                Integer buildType = (Integer) data;
                // Message 70361 hands the build type to the panel's purchase.
                this.panel.purchase(buildType.intValue());
            }
        } else if (id == 70362) {
            if (data != null && (data instanceof Integer)) {
                Integer expandType = (Integer) data;
                // Message 70362 completes an expansion; it does nothing unless both the attraction
                // under that key and an expansion with the attraction's code exist.
                Attraction expandAttraction =
                        (Attraction) this.app.gameDataLoader.gameObjects.get(expandType);
                if (expandAttraction != null) {
                    HitArea expansion =
                            this.app.gameDataLoader.findExpandByCode(expandAttraction.code);
                    if (expansion != null) {
                        // Prices are subtracted by adding their negatives. The new expand level is
                        // stored, the field refreshed and both profile and theme info saved before
                        // the screen closes.
                        this.app.gameDataManager.addGold(-1 * expandAttraction.priceGold);
                        this.app.gameDataManager.addCash(-1 * expandAttraction.priceCash);
                        this.app.gameDataManager.setThemeExpandLevel(expansion.expandLevel);
                        this.app.gameDataManager.refreshField(true);
                        this.app.gameDataManager.saveProfile();
                        this.app.gameDataManager.saveThemeInfo();
                        // Closes without the exit sound, switching to the main scene, then shows
                        // the level-up dialog with the finish text and no data.
                        this.close(false);
                        this.dialog.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.NO_ACTION);
                        this.dialog.setDialogText(this.finishText);
                        this.dialog.setDialogData(null);
                    }
                }
            }
        } else if (id == 70823) {
            if (data != null && (data instanceof Attraction)) {
                Attraction localAttraction = (Attraction) data;
                // Message 70823 marks as new every expand tab whose id equals the attraction's
                // build type id; a type of 0 is skipped.
                int localType = BuildScene.getBuildTypeId(localAttraction);
                if (localType != 0) {
                    for (int i = 0; i < this.expandIds.length; i++) {
                        if (localType == this.expandIds[i]) {
                            this.expandUnlocked[i] = true;
                        }
                    }
                }
            }
        } else if (id == 70927) {
            // Message 70927 is passed straight to the panel's markHandled.
            this.panel.markHandled();
        } else if (id == 70956) {
            // Only in build mode. The target is the panel's scroll target when TAB_RIDE is
            // selected, otherwise the centre of buildButtons[2], which is the TAB_RIDE tab.
            // Centre coordinates are truncated to int before packing.
            if (this.mode == MODE_BUILD) {
                if (this.selectedBuild == ResourceIds.TAB_RIDE) {
                    Long target = this.panel.getScrollTarget();
                    this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, target);
                } else {
                    Sprite param = this.buildButtons[2];
                    Long target =
                            ParkUtils.packInts((int) param.getCenterX(), (int) param.getCenterY());
                    this.sceneManager.sendMessage(GameScene.SLOT_TUTORIAL, 70919, target);
                }
            }
        }
    }

    @Override
    protected final void onUpdate(long frameTime) {
        // The screen has no per-frame state of its own; only the panel is advanced.
        this.panel.onUpdate(frameTime);
    }

    public final boolean close(boolean playSound) {
        if (playSound) {
            this.app.playSound(R.raw.sound_build_exit);
        }
        // Always returns true. Bitmaps are recycled through the loader and the local cache is
        // emptied, so later getBitmap calls reload. Control then moves to the main scene, the
        // listener gets event 70109 with 0, and the surface is deactivated, undoing onShow.
        this.app.gameDataLoader.recycleBitmaps(false);
        synchronized (this.bitmapCache) {
            this.bitmapCache.clear();
        }
        this.sceneManager.switchScene(GameScene.SLOT_MAIN);
        this.listener.onEvent(70109, 0L);
        this.activity.setSurfaceActive(false);
        return true;
    }

    /**
     * Returns a cached bitmap. On a miss with cache true, the bitmap is loaded, cached and
     * returned; a miss with cache false returns null.
     */
    public final Bitmap getBitmap(int resId, boolean cache) {
        // The bitmap loads outside the lock; a null load is returned but never cached, so a later
        // call tries again.
        synchronized (this.bitmapCache) {
            Bitmap value = (Bitmap) this.bitmapCache.get(resId);
            if (value != null) {
                return value;
            }
        }
        if (cache) {
            Bitmap bitmap = this.loadBitmap(resId);
            synchronized (this.bitmapCache) {
                if (bitmap != null) {
                    this.bitmapCache.put(resId, bitmap);
                }
            }
            return bitmap;
        }
        return null;
    }

    @Override
    protected final boolean onTouch(int action, int index, float x, float y) {
        boolean exit = false;
        // Build Menu
        if (action == MotionEvent.ACTION_DOWN) {
            // Tab buttons react only on ACTION_DOWN and only while unlocked; a hit selects the tab
            // id at that index, plays a click and consumes the touch before the panel sees it.
            if (this.mode == MODE_BUILD && !this.locked) {
                for (int i = 0; i < BUILD_COUNT; i++) {
                    if (this.buildButtons[i].containsPoint(x, y)) {
                        this.selectBuild(this.buildIds[i]);
                        this.app.playSound(R.raw.sound_button_click);
                        return true;
                    }
                }
            } else if (this.mode == MODE_EXPAND && !this.locked) {
                for (int i = 0; i < EXPAND_COUNT; i++) {
                    if (this.expandButtons[i].containsPoint(x, y)) {
                        this.selectExpand(this.expandIds[i]);
                        // Touching a tab marked new clears its marker, and message 70826 goes to
                        // the front slot only when no marker remains. With markers on tabs 1 and
                        // 4, touching 4 sends nothing, and touching 1 afterwards sends it.
                        if (this.expandUnlocked[i]) {
                            this.expandUnlocked[i] = false;
                            boolean stillUnlocked = false;
                            for (int j = 0; j < this.expandUnlocked.length; j++) {
                                if (this.expandUnlocked[j]) {
                                    stillUnlocked = true;
                                }
                            }
                            // Last "new" marker cleared
                            if (!stillUnlocked) {
                                exit = true;
                                this.sceneManager.sendMessage(GameScene.SLOT_FRONT, 70826, null);
                            }
                        }
                        this.app.playSound(R.raw.sound_button_click);
                        return true;
                    }
                }
            }
            // The exit button is still checked while locked, or when no tab matched, and it closes
            // with the exit sound.
            if (this.exitButton.containsPoint(x, y)) {
                this.close(true);
                return true;
            }
        }
        // BuildScene
        this.panel.onTouch(action, index, x, y);
        return exit;
    }

    private void selectBuild(int id) {
        // Reselecting the same build tab skips selectTab. Only TAB_EXPAND refreshes its content.
        if (this.mode == MODE_BUILD && this.selectedBuild == id) {
            if (this.selectedBuild == ResourceIds.TAB_EXPAND) {
                this.panel.refreshTab(0);
            }
            return;
        }
        // Switching tab or mode recycles loader bitmaps before the panel loads the new tab.
        this.selectedBuild = id;
        this.mode = MODE_BUILD;
        this.app.gameDataLoader.recycleBitmaps(false);
        this.panel.selectTab(this.selectedBuild);
    }

    private void selectExpand(int id) {
        // Unlike selectBuild, selectTab always runs here, so reselecting the same expand tab
        // reloads it; bitmaps are recycled only on a real change. In expand mode with
        // TAB_OWNED_RIDE selected, selecting it again skips the recycle but still calls selectTab.
        if (this.mode != MODE_EXPAND || this.selectedExpand != id) {
            this.selectedExpand = id;
            this.mode = MODE_EXPAND;
            this.app.gameDataLoader.recycleBitmaps(false);
        }
        this.panel.selectTab(this.selectedExpand);
    }

    @Override
    protected final void onDraw(Canvas canvas, long frameTime) {
        // Base
        this.sceneManager.drawBackground(canvas);

        // Build Menu:
        if (this.mode == BuildMenuScreen.MODE_BUILD) {
            for (int i = 0; i < BUILD_COUNT; i++) {
                boolean selected =
                        this.selectedBuild == this.buildIds[i];
                this.drawButton(canvas, frameTime, this.buildButtons[i], selected, false);
            }
        }

        // Expand Menu:
        else if (this.mode == MODE_EXPAND) {
            for (int i = 0; i < EXPAND_COUNT; i++) {
                boolean selected =
                        this.selectedExpand == this.expandIds[i];
                // Only the expand row passes its new-marker flags, so newIcon appears only there.
                this.drawButton(canvas, frameTime, this.expandButtons[i], selected, this.expandUnlocked[i]);
            }
        }

        // Currency Panels
        this.goldPanel.draw(canvas, frameTime);
        this.goldIcon.draw(canvas, frameTime);
        this.garuPanel.draw(canvas, frameTime);
        this.garuIcon.draw(canvas, frameTime);

        // Currency Values
        this.textPaint.setColor(0xFFFFFFFF);
        // Text is centred horizontally on each panel, with its baseline 24 scaled pixels below the
        // panel top.
        this.textPaint.setTextSize(20.0f * this.scale);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        // Gold comes from the gold value and garu from getCash; both formatters are reused each
        // frame rather than rebuilt.
        this.goldFormatter.update(this.app.gameDataManager.gold.getValue());
        canvas.drawText(
                this.goldFormatter.toString(),
                this.goldPanel.getCenterX(),
                this.goldPanel.getY() + 24f * this.scale,
                this.textPaint);

        this.garuFormatter.update(this.app.gameDataManager.getCash());
        canvas.drawText(
                this.garuFormatter.toString(),
                this.garuPanel.getCenterX(),
                this.garuPanel.getY() + 24f * this.scale,
                this.textPaint);

        // Exit Button
        this.exitButton.draw(canvas, frameTime);

        // BuildScene
        this.panel.onDraw(canvas, frameTime);
    }

    private void drawButton(
            Canvas canvas, long time, Sprite button, boolean selected, boolean locked) {
        // While the screen is locked, only the selected button is drawn. The locked parameter
        // shadows the field and carries the new-marker flag.
        if (!this.locked || selected) {
            if (selected) {
                // The selected button gets its own layer bounded by the button, so the SRC_ATOP
                // fill below tints only pixels already drawn there, including any new icon, before
                // restore merges the layer.
                canvas.saveLayer(
                        button.getX(),
                        button.getY(),
                        button.getX() + button.getWidth(),
                        button.getY() + button.getHeight(),
                        null,
                        22);
            }

            button.draw(canvas, time);

            if (locked) {
                // The new icon is pinned to the button's top-right corner.
                this.newIcon.setPosition(
                        button.getX() + button.getWidth() - this.newIcon.getWidth(), button.getY());
                this.newIcon.draw(canvas, time);
            }

            if (selected) {
                canvas.drawColor(0x99000000, PorterDuff.Mode.SRC_ATOP);
                canvas.restore();
            }
        }
    }
}
