/*
 * Shows a scrollable list of eight option rows over the game background, each row with one button.
 * Six buttons toggle a flag on the application object and save preferences, one starts a
 * background screenshot export, and two open recovery confirm dialogs. The constructor builds the
 * rows from string resources, onAttach stacks them and sizes the scroll content, and onDraw labels
 * each button from the current flags. A button fires on ACTION_UP only if the press began on it,
 * the finger moved less than ten scaled pixels on each axis and the lift is still inside it. While
 * an export runs, onUpdate polls the worker each frame.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Options menu covering audio, notifications, screenshot export, and recovery actions.
 */
public final class OptionsScreen extends DragScrollScene {
    /**
     * Row type codes that onTouch and onDraw compare against; OPTION_NONE is the default type of a
     * new OptionItem.
     */
    static int OPTION_NONE = 0;
    private static int OPTION_SCREENSHOT = 1;
    private static int OPTION_MUSIC = 2;
    private static int OPTION_SOUND = 3;
    private static int OPTION_NOTIFICATION = 4;
    private static int OPTION_CASH_CONFIRM = 5;
    private static int OPTION_ROAD_SNAP = 6;
    private static int OPTION_RECOVER_SERVER = 7;
    private static int OPTION_RECOVER_CODE = 8;

    /**
     * Dialog host for the export progress popup and its result; it is set through setCallbacks and
     * must be set before any button is used.
     */
    private ParkGame screenListener = null;
    /**
     * Scene whose world the export thread captures.
     */
    private FieldEditScene screenshotSource = null;
    private String titleText = null;
    private String recoverText = null;

    /**
     * Non-null only while an export is in progress. onUpdate and cancelScreenshot both end it
     * through finishScreenshot, which sets it back to null.
     */
    private ScreenshotThread screenshotThread = null;

    private OptionsScreen.OptionItem[] optionItems = null;
    /**
     * Index of the row whose button took the last ACTION_DOWN, or -1 when no press is pending.
     */
    private int pressedIndex = -1;

    private Paint paint = new Paint();

    private PointF pressPoint = new PointF();
    private RectF titleBounds = new RectF();
    private RectF panelBounds = new RectF();
    private RectF listBounds = new RectF();
    private RectF scratchRect = new RectF();
    private Sprite exitButton = null;

    /**
     * One row. Toggle rows use onText and offText, action rows use actionText, and onDraw chooses
     * between them by type.
     */
    private class OptionItem {
        public int type = OPTION_NONE;
        public String title = null;
        public String actionText = null;
        public String onText = null;
        public String offText = null;

        public RectF rowBounds = new RectF();
        public RectF buttonBounds = new RectF();
    }

    public OptionsScreen(ApplicationMain app, ActivityMain activity) {
        super(app, activity);

        super.setAxisEnabled(false, true);

        Resources res = this.app.getResources();

        this.titleText = res.getString(R.string.option_title);
        this.recoverText = res.getString(R.string.dialog_confirm_recover);

        // Slots 0 to 7 are filled in display order, and every loop assumes all eight are filled.
        // Adding an option therefore means growing the array and adding a call.
        optionItems = new OptionItem[8];

        addOption(0, OPTION_SCREENSHOT, R.string.option_screenshot, R.string.option_capture);
        addToggleOption(1, OPTION_MUSIC, R.string.option_music, R.string.option_music_on, R.string.option_music_off);
        addToggleOption(2, OPTION_SOUND, R.string.option_sound, R.string.option_sound_on, R.string.option_sound_off);
        addToggleOption(3, OPTION_NOTIFICATION, R.string.option_notification, R.string.option_notification_on, R.string.option_notification_off);
        addToggleOption(4, OPTION_CASH_CONFIRM, R.string.option_cash_confirm, R.string.option_cash_confirm_on, R.string.option_cash_confirm_off);
        addToggleOption(5, OPTION_ROAD_SNAP, R.string.option_road_snap, R.string.option_road_snap_on, R.string.option_road_snap_off);
        // Both recovery rows share the same button label.
        addOption(6, OPTION_RECOVER_SERVER, R.string.option_recover_server, R.string.option_recover_now);
        addOption(7, OPTION_RECOVER_CODE, R.string.option_recover_apply_code, R.string.option_recover_now);

        paint.setAntiAlias(true);
    }

    private void addOption(int index, int type, int titleId, int actionTextId) {
        Resources res = this.app.getResources();
        OptionsScreen.OptionItem item = new OptionsScreen.OptionItem();
        item.type = type;
        item.title = res.getString(titleId);
        item.actionText = res.getString(actionTextId);
        optionItems[index] = item;
    }

    private void addToggleOption(int index, int type, int titleId, int onTextId, int offTextId) {
        Resources res = this.app.getResources();
        OptionsScreen.OptionItem item = new OptionsScreen.OptionItem();
        item.type = type;
        item.title = res.getString(titleId);
        item.onText = res.getString(onTextId);
        item.offText = res.getString(offTextId);
        optionItems[index] = item;
    }

    public final void setCallbacks(ParkGame screenListener, FieldEditScene miniScene) {
        this.screenListener = screenListener;
        this.screenshotSource = miniScene;
    }

    @Override
    protected final void onAttach() {
        // Clears the export thread reference, so onUpdate has nothing to poll right after attach.
        screenshotThread = null;

        final float screenWidth = this.screenWidth;
        final float screenHeight = this.screenHeight;
        final float centerX = screenWidth * 0.5f;

        // The title tab sits 6 scaled units from the top, and the panel runs from the tab's bottom
        // edge to 6 units above the screen bottom.
        titleBounds.left = centerX - scaleToScreen(297.5f);
        titleBounds.top = scaleToScreen(6);
        titleBounds.right = titleBounds.left + scaleToScreen(189);
        titleBounds.bottom = titleBounds.top + scaleToScreen(50);

        panelBounds.left = centerX - scaleToScreen(347);
        panelBounds.top = titleBounds.bottom;
        panelBounds.right = centerX + scaleToScreen(347);
        panelBounds.bottom = screenHeight - scaleToScreen(6);

        listBounds.left = centerX - scaleToScreen(325);
        listBounds.top = panelBounds.top + scaleToScreen(10);
        listBounds.right = centerX + scaleToScreen(325);
        listBounds.bottom = panelBounds.bottom - scaleToScreen(10);

        // Rows are stacked from the list top, each 76 scaled units tall with an 11-unit gap, so
        // row i starts 87 × i units down. Row 2, for example, spans 174 to 250 units below
        // listBounds.top. Each button runs from 168.5 to 13.5 units left of the list's right edge,
        // inset 10 units top and bottom.
        float contentHeight = listBounds.top;
        for (int i = 0; i < optionItems.length; i++) {
            optionItems[i].rowBounds.left = listBounds.left;
            optionItems[i].rowBounds.top = contentHeight;
            optionItems[i].rowBounds.right = listBounds.right;
            optionItems[i].rowBounds.bottom = contentHeight + scaleToScreen(76);

            optionItems[i].buttonBounds.left = listBounds.right - scaleToScreen(168.5f);
            optionItems[i].buttonBounds.top = optionItems[i].rowBounds.top + scaleToScreen(10);
            optionItems[i].buttonBounds.right = listBounds.right - scaleToScreen(13.5f);
            optionItems[i].buttonBounds.bottom = optionItems[i].rowBounds.bottom - scaleToScreen(10);

            contentHeight = optionItems[i].rowBounds.bottom + scaleToScreen(11);
        }

        // Adding the space below the list lets the last row scroll fully into view; the result is
        // never shorter than the screen.
        contentHeight += screenHeight - listBounds.bottom;
        contentHeight = Math.max(contentHeight, screenHeight);
        setBounds(0, 0, screenWidth, contentHeight);

        // The exit button is recreated on each attach from the scene manager's bitmap.
        exitButton = new Sprite(sceneManager.getBitmap(R.drawable.ui_screen_exit));
        exitButton.setPosition(fromRightEdge(69), scaleToScreen(-5));

        fading = true;
    }

    @Override
    public final void onShow() {
        // Drops any press left over from an earlier showing.
        pressedIndex = -1;
    }

    @Override
    protected final void onMessage(int msg, Object param) {
        // Message 70171 shows the wait dialog and then asks the network thread to synchronise;
        // without a network thread the wait dialog still appears. Message 70172 opens the
        // recovery-code input dialog.
        if (msg == 70171) {
            activity.showWaitDialog();

            NetworkClient serverClient = this.activity.getNetworkThread();
            if (serverClient != null) {
                serverClient.requestSynchronize(true, false, null, null);
            }
        } else if (msg == 70172) {
            activity.showErrorDialog(InputDialog.TYPE_RECOVERY_CODE_APPLY, (String) null);
        }
    }

    @Override
    protected final void onUpdate(long elapsedTime) {
        // Polled once per frame; until the worker finishes, its latest status text replaces the
        // popup text.
        if (screenshotThread != null) {
            if (screenshotThread.finished) {
                finishScreenshot();
            } else {
                screenListener.setDialogText(screenshotThread.status);
            }
        }
    }

    public final void cancelScreenshot() {
        if (screenshotThread != null) {
            // The result is reported right away without waiting for the thread to stop, so the
            // message shown is whatever the worker had stored by then.
            screenshotThread.interrupt();

            finishScreenshot();
        }
    }

    private void finishScreenshot() {
        String message = screenshotThread.getResultMessage();

        // The result dialog replaces the progress popup, and nulling the thread reference stops
        // onUpdate from polling.
        screenListener.showDialog(ParkGame.TYPE_LEVELUP, ParkGame.ACTION_REWARD);
        screenListener.setDialogText(message);

        screenshotThread = null;
    }

    @Override
    public final boolean onTouch(int type, int index, float x, float y) {
        float contentX = offset.x + x;
        float contentY = offset.y + y;

        if (type == MotionEvent.ACTION_DOWN) {
            // The exit button is tested in screen coordinates because it does not scroll. A hit
            // returns true at once, so this event skips drag handling.
            if (exitButton.containsPoint(x, y)) {
                app.playSound(R.raw.sound_button_click);
                sceneManager.switchScene(GameScene.SLOT_MAIN);
                return true;
            }

            // The loop does not break, but rows never overlap, so at most one button matches.
            for (int i = 0; i < optionItems.length; i++) {
                if (optionItems[i].buttonBounds.contains(contentX, contentY)) {
                    pressedIndex = i;
                    pressPoint.set(x, y);
                }
            }
        }

        if (type == MotionEvent.ACTION_UP) {
            if (pressedIndex >= 0 && pressedIndex < optionItems.length) {
                float cancelThreshold = scaleToScreen(10);
                // The comparison is strict, so moving exactly 10 scaled pixels already cancels the
                // press.
                if (Math.abs(pressPoint.x - x) < cancelThreshold) {
                    if (Math.abs(pressPoint.y - y) < cancelThreshold) {
                        OptionsScreen.OptionItem item = optionItems[pressedIndex];

                        // The lift must land on the same button, measured in content coordinates.
                        if (item.buttonBounds.contains(contentX, contentY)) {
                            app.playSound(R.raw.sound_button_click);
                            boolean saveOption = true;

                            if (item.type == OPTION_SCREENSHOT) {
                                // The popup is shown and the data loader's bitmaps released before
                                // the worker starts capturing. The export changes no preference,
                                // so nothing is saved.
                                screenListener.showDialog(ParkGame.TYPE_POPUP, ParkGame.ACTION_DECLINE);

                                app.gameDataLoader.releaseAllBitmaps();
                                screenshotThread = new ScreenshotThread(activity, screenshotSource);
                                screenshotThread.setName("world_screen_shot");
                                screenshotThread.start();
                                saveOption = false;
                            } else if (item.type == OPTION_MUSIC) {
                                // Music is the only toggle with an immediate side effect, starting
                                // or stopping the background music. The other toggles just flip
                                // flags that are read elsewhere.
                                app.musicEnabled = !app.musicEnabled;
                                if (app.musicEnabled) {
                                    app.setBgmPlaying(true);
                                } else {
                                    app.stopBgm();
                                }
                            } else if (item.type == OPTION_SOUND) {
                                app.soundEnabled = !app.soundEnabled;
                            } else if (item.type == OPTION_NOTIFICATION) {
                                app.notificationEnabled = !app.notificationEnabled;
                            } else if (item.type == OptionsScreen.OPTION_CASH_CONFIRM) {
                                app.confirmCashUse = !app.confirmCashUse;
                            } else if (item.type == OPTION_ROAD_SNAP) {
                                app.roadBuildSnap = !app.roadBuildSnap;
                            } else if (item.type == OPTION_RECOVER_SERVER) {
                                // A recovery row opens its confirm dialog only when
                                // checkActionAllowed passes. saveOption stays true for these rows,
                                // so preferences are still saved.
                                if (activity.checkActionAllowed()) {
                                    activity.showDialog(ParkGame.ACTION_BUY_GOLD, recoverText, null);
                                }
                            } else if (item.type == OPTION_RECOVER_CODE) {
                                if (activity.checkActionAllowed()) {
                                    activity.showDialog(ParkGame.ACTION_HELP, recoverText, null);
                                }
                            }

                            if (saveOption) {
                                app.savePreferences();
                            }
                        }
                    }
                }
            }

            // Cleared after every lift, whether or not a button fired.
            pressedIndex = -1;
        }

        // Every event except an exit tap reaches the base scene so the list can be dragged.
        super.onTouch(type, index, x, y);
        return false;
    }

    @Override
    protected final void onDraw(Canvas canvas, long time) {
        sceneManager.drawBackground(canvas);
        exitButton.draw(canvas, time);

        ParkUtils.drawPanelFrame(canvas, titleBounds, scratchRect, scale, paint);
        ParkUtils.drawCenteredText(canvas, titleBounds, titleText, scale, paint);

        paint.setColor(0xFF707070);
        scratchRect.set(panelBounds);
        // A dark outer panel is drawn, then a lighter fill inset 3 scaled units.
        canvas.drawRoundRect(scratchRect, scaleToScreen(12), scaleToScreen(12), paint);

        paint.setColor(0xFF999999);
        scratchRect.inset(scaleToScreen(3), scaleToScreen(3));
        canvas.drawRoundRect(scratchRect, scaleToScreen(9), scaleToScreen(9), paint);

        canvas.save();
        // The clip is set before the scroll offset is applied, so rows scroll beneath a fixed
        // window.
        canvas.clipRect(listBounds);
        applyCanvasOffset(canvas, time);

        for (int i = 0; i < optionItems.length; i++) {
            OptionsScreen.OptionItem item = optionItems[i];

            paint.setColor(0xFF828282);
            scratchRect.set(item.rowBounds);
            canvas.drawRoundRect(scratchRect, scaleToScreen(12), scaleToScreen(12), paint);

            paint.setColor(0xFFFCFCFC);
            scratchRect.inset(scaleToScreen(3), scaleToScreen(3));
            canvas.drawRoundRect(scratchRect, scaleToScreen(9), scaleToScreen(9), paint);

            paint.setColor(0xFF000000);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(scaleToScreen(28));
            canvas.drawText(item.title,
                    item.rowBounds.left + scaleToScreen(22.5f),
                    item.rowBounds.top + scaleToScreen(48),
                    paint);

            // Toggle rows show the text for their flag's current value. A type not listed here
            // leaves label null, and no button is drawn for that row.
            String label = null;
            if (item.type == OPTION_SCREENSHOT) {
                label = item.actionText;
            } else if (item.type == OPTION_MUSIC) {
                label = app.musicEnabled ? item.onText : item.offText;
            } else if (item.type == OPTION_SOUND) {
                label = app.soundEnabled ? item.onText : item.offText;
            } else if (item.type == OPTION_NOTIFICATION) {
                label = app.notificationEnabled ? item.onText : item.offText;
            } else if (item.type == OPTION_CASH_CONFIRM) {
                label = app.confirmCashUse ? item.onText : item.offText;
            } else if (item.type == OPTION_ROAD_SNAP) {
                label = app.roadBuildSnap ? item.onText : item.offText;
            } else if (item.type == OPTION_RECOVER_SERVER) {
                label = item.actionText;
            } else if (item.type == OPTION_RECOVER_CODE) {
                label = item.actionText;
            }

            if (label != null) {
                ParkUtils.drawDepressedPanel(canvas, item.buttonBounds, scratchRect, scale, paint);
                ParkUtils.drawLabelInRect(canvas, label, item.buttonBounds, scale, paint);
            }
        }

        restoreCanvas(canvas, time);
        // Undoes the list clip after restoreCanvas has removed the offset.
        canvas.restore();
    }
}
