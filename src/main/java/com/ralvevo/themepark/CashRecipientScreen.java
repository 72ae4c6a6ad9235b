/*
 * Shows a dimmed modal with a vertically scrolling column of friend rows, and turns a tap on a row
 * into a confirm dialog for sending Cash to that friend. onAttach fixes the row height and the
 * column bounds. setCashAmount reads those values to clear the selection and size the scroll
 * content to the current friend count, so it only sizes the list correctly after attach. onTouch
 * and onDraw both walk the shared friend list under that list's own lock, using the same layout of
 * listBounds.top plus one rowHeight per friend, so a tap hits the row that was drawn there.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Modal overlay used to pick which friend should receive Cash.
 */
final class CashRecipientScreen extends DragScrollScene {
    /**
     * Receives the confirm dialog; it must be set through setListener before a valid row is
     * tapped, because onTouch calls it directly.
     */
    private ParkGame listener = null;

    /**
     * Localised confirm text loaded once in the constructor; onTouch fills in its [cash] and
     * [player_name] placeholders.
     */
    private String messageTemplate = null;
    private int cashAmount = 0;
    /**
     * Holds the tapped friend's facebookId, not an amount; 0 means nothing is selected.
     */
    private long selectedCash = 0;
    private String selectedName = null;

	/**
	 * True from ACTION_DOWN until the finger drifts too far or lifts; a row is selected only if it
	 * is still true on ACTION_UP.
	 */
	private boolean pressed = false;
    private Paint textPaint = new Paint();
    /**
     * Set to 80 scaled pixels in onAttach and 0 before that, so calling setCashAmount earlier
     * sizes the content to exactly one screen.
     */
    private float rowHeight = 0;
    /**
     * A column 400 scaled pixels wide, centred and as tall as the screen. It is the drawing clip
     * in screen space and the tap area in content space.
     */
    private RectF listBounds = new RectF();
    private RectF rowBounds = new RectF();
    private PointF pressPoint = new PointF();

    public CashRecipientScreen(ApplicationMain app, ActivityMain activity) {
        super(app, activity);

        messageTemplate = this.app.getResources().getString(R.string.dialog_confirm_send_cash);

        setAxisEnabled(false, true);

        textPaint.setAntiAlias(true);
    }

    public final void setListener(ParkGame listener) {
        this.listener = listener;
    }

    public final long getSelectedCash() {
        return selectedCash;
    }

    @Override
    protected final void onAttach() {
        final float screenWidth = this.screenWidth;
        final float screenHeight = this.screenHeight;
        final float scale = this.scale;

        // For example, scale 1.5 gives rows 120 pixels tall and a column from screenWidth/2 - 300
        // to screenWidth/2 + 300.
        rowHeight = 80f * scale;
        listBounds.left = screenWidth * 0.5f - scale * 200f;
        listBounds.top = 0;
        listBounds.right = screenWidth * 0.5f + scale * 200f;
        listBounds.bottom = screenHeight;

        // Provisional content size of one screen, which setCashAmount replaces once the friend
        // count is known.
        setBounds(0, 0, screenWidth, screenHeight);

        fading = true;
    }

    /**
     * Stores the amount to send and clears the previous selection.
     */
    public final void setCashAmount(int amount) {
        final float screenWidth = this.screenWidth;
        final float screenHeight = this.screenHeight;

        cashAmount = amount;
        // Clearing the previous pick makes getSelectedCash return 0 until a new row is tapped.
        selectedCash = 0;
        selectedName = null;

        int crewSize = app.gameDataManager.getFriendList().size();
        // The content is the stack of rows but never shorter than the screen. For example, 12
        // friends at rowHeight 80 on a 720-pixel screen give max(0 + 960, 720) = 960, leaving 240
        // pixels to scroll.
        float contentHeight = Math.max(listBounds.top + crewSize * rowHeight, screenHeight);
        setBounds(0, 0, screenWidth, contentHeight);
    }

    @Override
    protected final void onUpdate(long elapsedTime) {
    }

    @Override
    protected final boolean onTouch(int type, int index, float x, float y) {
        final float scale = this.scale;

        // Touch points arrive in screen coordinates; adding the scroll offset maps them into the
        // content space where the rows are laid out.
        float contentX = offset.x + x;
        float contentY = offset.y + y;

        if (type == MotionEvent.ACTION_DOWN) {
            pressed = true;
            pressPoint.set(x, y);
        } else if (type == MotionEvent.ACTION_MOVE) {
            // Listen for cancel
            float threshold = 10f * scale;
            // Movement beyond 10 scaled pixels on either axis turns the gesture into a drag, and
            // the tap stays cancelled even if the finger comes back.
            if (Math.abs(x - pressPoint.x) > threshold) {
                pressed = false;
            }
            if (Math.abs(y - pressPoint.y) > threshold) {
                pressed = false;
            }
        } else if (type == MotionEvent.ACTION_UP) {
            if (pressed) {
                // Process events
                if (listBounds.left <= contentX && contentX <= listBounds.right) {
                    if (contentY >= listBounds.top) {
                        // Rows are walked top to bottom while accumulating each row's bottom edge,
                        // and the first row whose bottom lies below the tap is the hit. For
                        // example, with rowHeight 80 a contentY of 170 passes rows ending at 80
                        // and 160 and selects the third friend. A tap below the last row leaves
                        // the selection unchanged.
                        float targetTop = listBounds.top;
                        LinkedList<ImageInfo> friendList = app.gameDataManager.getFriendList();
                        synchronized (friendList) {
                            for (ImageInfo friend : friendList) {
                                targetTop += rowHeight;
                                if (contentY < targetTop) {
                                    selectedCash = friend.facebookId;
                                    selectedName = friend.playerName;

                                    // A friend whose facebookId is 0 or whose playerName is null is still
                                    // stored as the selection, but no dialog opens.
                                    if (selectedCash != 0 && selectedName != null) {
                                        // For example, an amount of 5 puts "5" where [cash]
                                        // appears, and the friend's playerName replaces
                                        // [player_name].
                                        String body = messageTemplate.replace("[cash]", "" + cashAmount);
                                        body = body.replace("[player_name]", selectedName);

                                        listener.showDialog(ParkGame.TYPE_CONFIRM, ParkGame.ACTION_USE_ITEM);
                                        listener.setDialogText(body);

                                        app.playSound(R.raw.sound_button_click);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Reset after every lift, whether or not a row was hit.
            pressed = false;
        }

        // Every event is passed on so the base scene can drag-scroll the list.
        super.onTouch(type, index, x, y);

        return false;
    }

    @Override
    protected final void onDraw(Canvas canvas, long time) {
        // A translucent black fill over the whole screen marks the overlay as modal.
        canvas.drawColor(0x99000000);

        float x;
        float y;

        canvas.save();
        // The clip is set before the scroll offset is applied, so the white column stays fixed on
        // screen while the rows move inside it.
        canvas.clipRect(listBounds);
        canvas.drawColor(0xFFFFFFFF);
        applyCanvasOffset(canvas, time);

        x = listBounds.left;
        y = listBounds.top;

        ImageInfo friend;

        textPaint.setTextSize(32 * scale);

        LinkedList<ImageInfo> friendList = app.gameDataManager.getFriendList();
        synchronized (friendList) {
            for (Iterator<ImageInfo> iter = friendList.iterator(); iter.hasNext(); ) {
                friend = iter.next();

                rowBounds.set(listBounds.left, y, listBounds.right, y + rowHeight);

                canvas.save();
                // The per-row clip keeps a long name or a large icon from spilling into the
                // neighbouring rows.
                canvas.clipRect(rowBounds);

                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(4 * scale);
                textPaint.setARGB(255, 0xD5, 0xD8, 0xDE);
                canvas.drawRect(rowBounds, textPaint);

                Bitmap icon = friend.label;
                if (icon != null) {
                    canvas.drawBitmap(icon, x + 9 * scale, (int) (y + 9 * scale), null);
                }

                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(0xFFCC3399);
                // The name starts 90 scaled pixels in, clear of the icon drawn 9 pixels in, with
                // its baseline 52 pixels below the row top.
                canvas.drawText(friend.playerName, x + 90 * scale, y + 52 * scale, textPaint);

                canvas.restore();
                y += rowHeight;
            }
        }

        restoreCanvas(canvas, time);
        // Undoes the column clip after restoreCanvas has handled the offset, in the reverse order
        // of setup.
        canvas.restore();
    }
}
