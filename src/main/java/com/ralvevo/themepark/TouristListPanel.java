/*
 * Shows a vertically scrolled list of attraction rows inside a panel and reports taps on unlocked
 * rows to a BuildingInfoPanel listener. setItems turns ItemPart records into ListItem rows with
 * display text. setPanelBounds then places those rows in content coordinates and sizes the
 * scrollable area, and onDraw culls and paints them through the scroll offset. Touch input maps
 * screen points into content space by adding the offset, tracks one pressed row, and cancels the
 * press after a small drag. onAttach must run before setPanelBounds, because it creates the scroll
 * arrow sprites that method positions.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

final class TouristListPanel extends DragScrollScene {
    /**
     * Receives close and slot requests; onTouch calls it directly, so it must be set before
     * touches arrive.
     */
    private BuildingInfoPanel listener       = null;
    /**
     * Pool of ListItem rows that only grows; every loop over it in this class holds its lock.
     */
    private ObjectList items                 = new ObjectList();
    /**
     * Shared by every row's shapes and text, so its style, color, size and alignment are set again
     * before each use.
     */
    private Paint     fillPaint              = new Paint();
    private Paint     labelPaint             = new Paint();
    /**
     * Panel rectangle in screen coordinates; a press outside it closes the panel.
     */
    private RectF     bounds3                = new RectF();
    /**
     * List window in screen coordinates; it clips row drawing, and only presses inside it can
     * select a row.
     */
    private RectF     listArea               = new RectF();
    /**
     * Reused for the clip and for every shape rectangle in onDraw.
     */
    private RectF     scratchRect            = new RectF();
    /**
     * Screen position of the last press, used to measure drag distance.
     */
    private PointF    touchOrigin            = new PointF();
    /**
     * -1 means no row is pressed; otherwise it is the row's position in items.
     */
    private int       pressedIndex           = -1;
    private Bitmap    touristIcon              = null;
    private AnimatedSprite scrollUp            = null;
    private AnimatedSprite scrollDown          = null;

    public TouristListPanel(ApplicationMain app, ActivityMain activity) {
        super(app, activity);
        // Dragging is enabled on the second axis only; the rest of the class scrolls through
        // offset.y.
        this.setAxisEnabled(false, true);
        this.fillPaint.setAntiAlias(true);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
    }

    public final void setListener(BuildingInfoPanel listener) {
        this.listener = listener;
    }

    @Override
    protected final void onAttach() {
        // Default panel is 312 scaled units wide, with an 8-unit margin on the right, top and
        // bottom; with scale 2 on a 1280-wide screen it spans x 640 to 1264.
        this.bounds3.left   = (float) this.screenWidth  - (320.0f * this.scale);
        this.bounds3.top    = 8.0f * this.scale;
        this.bounds3.right  = (float) this.screenWidth  - (8.0f * this.scale);
        this.bounds3.bottom = (float) this.screenHeight - (8.0f * this.scale);

        this.touristIcon = this.loadBitmap(R.drawable.ui_mascot_touristicon);

        // Each arrow has an off frame 0 and an on frame 1; onDraw chooses between them.
        this.scrollUp = new AnimatedSprite();
        this.scrollUp.addFrame(this.loadBitmap(R.drawable.ui_mascot_moveup_off));
        this.scrollUp.addFrame(this.loadBitmap(R.drawable.ui_mascot_moveup_on));

        this.scrollDown = new AnimatedSprite();
        this.scrollDown.addFrame(this.loadBitmap(R.drawable.ui_mascot_movedown_off));
        this.scrollDown.addFrame(this.loadBitmap(R.drawable.ui_mascot_movedown_on));

        this.fading = true;
    }

    /**
     * Replaces the panel rectangle, derives the list window from it, lays out the rows and resizes
     * the scrollable area; call it after setItems so the layout matches the current rows.
     */
    public final void setPanelBounds(RectF bounds) {
        this.bounds3.set(bounds);

        // The list window is a 177-unit-wide column inset 16.5 units from the panel's left edge,
        // starting 197 units below its top and ending 24 units above its bottom.
        this.listArea.left   = this.bounds3.left  + this.scaleToScreen(16.5f);
        this.listArea.top    = this.bounds3.top   + this.scaleToScreen(197.0f);
        this.listArea.right  = this.listArea.left + this.scaleToScreen(177.0f);
        this.listArea.bottom = this.bounds3.bottom - this.scaleToScreen(24.0f);

        float contentHeight = 0.0f;
        synchronized (this.items.getLock()) {
            int idx = 0;
            Object item = this.items.firstItem();
            while (item != null) {
                if (item != null && item instanceof ListItem) {
                    ListItem stall = (ListItem) item;
                    // Rows past the filled ones have no attraction, so layout stops at the first
                    // of them and contentHeight ends at the last filled row.
                    if (stall.zone == null) break;
                    stall.bounds.left   = this.listArea.left;
                    // Rows are 67.5 units tall on a 71.5-unit pitch, which leaves a 4-unit gap;
                    // row 2 starts 143 units below the list top.
                    stall.bounds.top    = this.listArea.top + this.scaleToScreen(71.5f) * idx;
                    stall.bounds.right  = this.listArea.right;
                    stall.bounds.bottom = stall.bounds.top + this.scaleToScreen(67.5f);
                    contentHeight = stall.bounds.bottom;
                    idx++;
                }
                item = this.items.nextItem();
            }
        }

        // The content extends past the screen by as much as the last row overhangs the list
        // bottom, so scrolling by that amount brings it into view; e.g. screenHeight 720,
        // listArea.bottom 696 and contentHeight 900 give 924, a scroll range of 204.
        float totalHeight = (float) this.screenHeight + contentHeight - this.listArea.bottom;
        // A short list keeps a full screen height and so has nothing to scroll.
        float height = Math.max((float) this.screenHeight, totalHeight);
        this.setBounds(0.0f, 0.0f, (float) this.screenWidth, height);

        // The arrows sit just above and just below the list window.
        this.scrollUp.setPosition(this.bounds3.left + 72.0f * this.scale, this.listArea.top - this.scaleToScreen(10.5f));
        this.scrollDown.setPosition(this.bounds3.left + 72.0f * this.scale, this.listArea.bottom + this.scaleToScreen(2.0f));
    }

    @Override
    protected final void onUpdate(long elapsed) {
    }

    /**
     * Fills rows from ItemPart records in list order; pooled rows beyond the list size get a null
     * attraction, so they are not laid out or drawn and cannot fire a selection.
     */
    public final void setItems(ArrayList list) {
        // A pending press refers to the old row contents, so it is dropped.
        this.pressedIndex = -1;

        // The pool grows to the list size but never shrinks.
        while (this.items.getCount() < list.size()) {
            this.items.add(new ListItem(this));
        }

        synchronized (this.items.getLock()) {
            Object item = this.items.firstItem();
            int idx = 0;
            while (item != null) {
                if (item instanceof ListItem) {
                    ListItem stall = (ListItem) item;
                    stall.zone = null;
                    if (idx >= 0 && idx < list.size()) {
                        ItemPart itemPart = (ItemPart) list.get(idx);
                        stall.zone    = itemPart.attraction;
                        // A row is selectable only when its opening level is at most the player's
                        // current level; the result is stored here and not recomputed until
                        // setItems runs again.
                        stall.unlocked = (itemPart.openLevel <= this.app.gameDataManager.playerLevel);
                        stall.levelText = "Lv. " + itemPart.openLevel;
                        // The name slot holds the operating time as formatted by the loader.
                        stall.nameText  = this.app.gameDataLoader.formatDuration(itemPart.operatingTime);
                        stall.rewardText = "";
                        stall.priceText = "";
                        // Example: costGold 50 and incomeXp 5 give "-50gold, +5xp"; when neither
                        // gold value is positive the reward line stays empty.
                        if (itemPart.costGold > 0) {
                            stall.rewardText = "-" + itemPart.costGold + "gold, +" + itemPart.incomeXp + "xp";
                        }
                        // A gold reward overrides a gold cost when both are positive. Likewise,
                        // incomeTourist overrides costTourist.
                        if (itemPart.incomeGold > 0) {
                            stall.rewardText = itemPart.incomeGold + "gold, +" + itemPart.incomeXp + "xp";
                        }
                        // The price line shows a bare tourist count, or stays empty when neither
                        // tourist value is positive.
                        if (itemPart.costTourist > 0) {
                            stall.priceText = "" + itemPart.costTourist;
                        }
                        if (itemPart.incomeTourist > 0) {
                            stall.priceText = "" + itemPart.incomeTourist;
                        }
                    }
                    idx++;
                }
                item = this.items.nextItem();
            }
        }
    }

    /**
     * Returns the centre of the first filled, unlocked row in screen coordinates, packed into one
     * long by ParkUtils.packInts, or 0 when there is no such row; e.g. a row centred at (300, 500)
     * with offset (0, 200) yields the pair (300, 300).
     */
    public final long findCenteredItem() {
        synchronized (this.items.getLock()) {
            Object item = this.items.firstItem();
            while (item != null) {
                if (item != null && item instanceof ListItem) {
                    ListItem stall = (ListItem) item;
                    if (stall.zone != null && stall.unlocked) {
                        int cx = (int) (stall.bounds.centerX() - this.offset.x);
                        int cy = (int) (stall.bounds.centerY() - this.offset.y);
                        return ParkUtils.packInts(cx, cy);
                    }
                }
                item = this.items.nextItem();
            }
        }
        return 0;
    }

    @Override
    protected final boolean onTouch(int action, int pointerId, float x, float y) {
        // Row bounds are in content coordinates, so the touch point is shifted by the scroll
        // offset before rows are hit-tested.
        float worldX = x + this.offset.x;
        float worldY = y + this.offset.y;

        // Action 0 begins a press; a point outside the panel calls listener.close(true) and
        // returns before the parent's drag handling sees it.
        if (action == 0) {
            this.touchOrigin.set(x, y);
            if (!this.bounds3.contains(x, y)) {
                this.listener.close(true);
                return true;
            }
            // Only a press inside the list window selects a row, so a row part that is drawn
            // outside the clip does not count.
            if (this.listArea.contains(x, y)) {
                synchronized (this.items.getLock()) {
                    Object item = this.items.firstItem();
                    int idx = 0;
                    while (item != null) {
                        if (item != null && item instanceof ListItem) {
                            ListItem stall = (ListItem) item;
                            if (stall.bounds.contains(worldX, worldY)) {
                                this.pressedIndex = idx;
                                break;
                            }
                            // idx counts ListItem rows and stops at the hit, so pressedIndex
                            // matches the row's position for getItem.
                            idx++;
                        }
                        item = this.items.nextItem();
                    }
                }
            }
        } else if (action == 2) {
            // moving too far cancels the press
            if (Math.abs(x - this.touchOrigin.x) > this.scale * 10.0f) {
                // With scale 2 the threshold is 20 pixels on either axis, measured from the press
                // point in screen coordinates.
                this.pressedIndex = -1;
            }
            if (Math.abs(y - this.touchOrigin.y) > this.scale * 10.0f) {
                this.pressedIndex = -1;
            }
        } else if (action == 1) {
            // Action 1 ends the press: the stored row fires requestSlotOperation with its index
            // and attraction only when it is filled and unlocked, and then the press is cleared.
            int idx = this.pressedIndex;
            Object item = this.items.getItem(idx);
            if (item != null && item instanceof ListItem) {
                ListItem stall = (ListItem) item;
                Attraction prefab = stall.zone;
                if (prefab != null && stall.unlocked) {
                    this.listener.requestSlotOperation(null, idx, prefab);
                    this.app.playSound(R.raw.sound_button_click);
                }
                this.pressedIndex = -1;
            }
        }

        // Every action except a press outside the panel reaches the parent, so drags still scroll
        // the list.
        super.onTouch(action, pointerId, x, y);
        return false;
    }

    @Override
    protected final void onDraw(Canvas canvas, long elapsed) {
        ListItem stall;
        // The save and the clip are undone by canvas.restore only after restoreCanvas has removed
        // the scroll offset, which keeps the two in nested order.
        canvas.save();

        this.scratchRect.set(this.listArea);
        // The clip is grown by one pixel on each side, so drawing that lies exactly on the window
        // border is kept.
        this.scratchRect.inset(-1.0f, -1.0f);
        canvas.clipRect(this.scratchRect);
        this.applyCanvasOffset(canvas, elapsed);

        // vy is the scroll position; a row is drawn only when it overlaps content y from vy to vy
        // + screenHeight.
        float vy = this.offset.y;

        synchronized (this.items.getLock()) {
            Object item = this.items.firstItem();
            while (item != null) {
                if (item != null && item instanceof ListItem) {
                    stall = (ListItem) item;
                    RectF bounds = stall.bounds;
                    if (vy < bounds.bottom && bounds.top < (float) this.screenHeight + vy && stall != null && stall.zone != null) {
                        float left = bounds.left;
                        float top  = bounds.top;
                        boolean unlocked = stall.unlocked;

                        // Each row is a stack of rounded rectangles: the outer frame, a light top
                        // strip and a darker bottom strip 15 units tall, an inner panel inset 6
                        // units vertically, then a two-tone badge that holds the name text.
                        this.fillPaint.setStyle(Paint.Style.FILL);
                        this.fillPaint.setARGB(255, 104, 96, 90);
                        this.scratchRect.set(bounds);
                        canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(8.0f), this.scaleToScreen(8.0f), this.fillPaint);

                        this.scratchRect.inset(this.scaleToScreen(3.0f), 0.0f);
                        this.scratchRect.top    = bounds.top    + this.scaleToScreen(3.0f);
                        this.scratchRect.bottom = bounds.top    + this.scaleToScreen(18.0f);
                        this.fillPaint.setARGB(255, 231, 231, 231);
                        canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(6.0f), this.scaleToScreen(6.0f), this.fillPaint);

                        this.scratchRect.top    = bounds.bottom - this.scaleToScreen(18.0f);
                        this.scratchRect.bottom = bounds.bottom - this.scaleToScreen(3.0f);
                        this.fillPaint.setARGB(255, 155, 155, 155);
                        canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(6.0f), this.scaleToScreen(6.0f), this.fillPaint);

                        this.scratchRect.top    = bounds.top + this.scaleToScreen(6.0f);
                        this.scratchRect.bottom = bounds.bottom - this.scaleToScreen(6.0f);
                        this.fillPaint.setARGB(255, 221, 221, 221);
                        canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(6.0f), this.scaleToScreen(6.0f), this.fillPaint);

                        this.scratchRect.left   = bounds.left + this.scaleToScreen(10.5f);
                        this.scratchRect.top    = bounds.top  + this.scaleToScreen(10.5f);
                        this.scratchRect.right  = this.scratchRect.left + this.scaleToScreen(64.5f);
                        this.scratchRect.bottom = this.scratchRect.top  + this.scaleToScreen(27.0f);
                        this.fillPaint.setARGB(255, 22, 90, 145);
                        canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(6.0f), this.scaleToScreen(6.0f), this.fillPaint);

                        this.scratchRect.inset(this.scaleToScreen(3.0f), this.scaleToScreen(3.0f));
                        this.fillPaint.setARGB(255, 56, 129, 214);
                        canvas.drawRoundRect(this.scratchRect, this.scaleToScreen(6.0f), this.scaleToScreen(6.0f), this.fillPaint);

                        // The tourist icon sits to the right of the badge, and the price is drawn
                        // after it at 124 units.
                        canvas.drawBitmap(this.touristIcon, left + this.scaleToScreen(82.5f), top + this.scaleToScreen(9.0f), null);

                        // The text state is set again here for each row, because the previous
                        // row's locked overlay leaves a different color, size and alignment.
                        this.fillPaint.setStyle(Paint.Style.FILL);
                        this.fillPaint.setColor(-1);
                        this.fillPaint.setTextSize(this.scale * 18.0f);
                        this.fillPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(stall.nameText, left + this.scaleToScreen(43.0f), top + this.scaleToScreen(30.0f), this.fillPaint);

                        this.fillPaint.setColor(-16777216);
                        this.fillPaint.setTextSize(this.scale * 24.0f);
                        this.fillPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(stall.priceText, left + this.scaleToScreen(124.0f), top + this.scaleToScreen(32.0f), this.fillPaint);

                        this.labelPaint.setTextSize(this.scale * 16.0f);
                        this.labelPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(stall.rewardText, left + this.scaleToScreen(88.5f), top + this.scaleToScreen(56.0f), this.labelPaint);

                        if (!unlocked) {
                            // dim locked entries and show the required level
                            this.fillPaint.setColor(-1728053248);
                            canvas.drawRoundRect(bounds, this.scale * 8.0f, this.scale * 8.0f, this.fillPaint);
                            this.fillPaint.setColor(-1);
                            this.fillPaint.setTextAlign(Paint.Align.CENTER);
                            this.fillPaint.setTextSize(this.scale * 22.0f);
                            canvas.drawText(stall.levelText, bounds.centerX(), top + this.scaleToScreen(38.0f), this.fillPaint);
                        }
                    }
                }
                item = this.items.nextItem();
            }
        }

        this.restoreCanvas(canvas, elapsed);
        canvas.restore();

        // The up arrow is lit when content lies above the view and the down arrow when content
        // extends below it; e.g. content height 924, screenHeight 720 and vy 0 give up off and
        // down on.
        if (vy > this.bounds.top) {
            this.scrollUp.setCurrentFrame(1);
        } else {
            this.scrollUp.setCurrentFrame(0);
        }
        if ((float) this.screenHeight + vy < this.bounds.bottom) {
            this.scrollDown.setCurrentFrame(1);
        } else {
            this.scrollDown.setCurrentFrame(0);
        }

        // The arrows are drawn after the restore, so they stay fixed on screen and outside the
        // list clip.
        this.scrollUp.draw(canvas, elapsed);
        this.scrollDown.draw(canvas, elapsed);
    }
}
