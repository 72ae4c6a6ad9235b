/*
 * Runs a ten-page help browser over the game background: a fixed panel with back, next and close
 * buttons, a picture for each page and a block of centred text lines. onShow resets the state. The
 * first onUpdate afterwards builds the sprites lazily, and each onUpdate after a page change loads
 * that page's bitmap and text. onTouch only moves pageIndex and calls updatePage, which clears the
 * current content and marks it for reload, so a new page appears one update later. pageLock guards
 * the bitmaps and text that the update and touch paths share with onDraw.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Multi-page help browser.
 */
public final class HelpScreen extends Scene {
    /**
     * Monitor shared by onDraw and by every path that swaps the page bitmap, pageLines or the
     * sprite bitmaps.
     */
    private Object pageLock = new Object();
    /**
     * Set once the sprites are built. The next onDraw sends message 70474 to the background slot
     * and clears the flag, so the message goes out once per showing.
     */
    private boolean shownPending = false;
    /**
     * Set by message 70479 while the screen is up; close() then passes 70479 on to the background
     * slot.
     */
    private boolean closeRequested = false;
    /**
     * False until onUpdate has built the sprites; onDraw and close() skip every sprite use while
     * it is false.
     */
    private boolean initialized = false;
    /**
     * False after each page change until the page bitmap is set; onUpdate retries both loads on
     * every call while it stays false.
     */
    private boolean pageImageLoaded = false;
    /**
     * The current page's text split into lines; it is null between a page change and the next
     * load.
     */
    private String[] pageLines = null;
    /**
     * Valid range 0 to 9, matching the ten resource cases in onUpdate and the bounds in
     * isFirstPage and isLastPage.
     */
    private int pageIndex = 0;

    private Paint paint = new Paint();
    private RectF panelBounds = new RectF();
    private RectF textBounds = new RectF();
    private RectF scratchRect = new RectF();

    private Sprite backButton = null;
    private Sprite nextButton = null;
    private Sprite closeButton = null;
    private Sprite characterImage = null;
    private Sprite backgroundImage = null;
    private Sprite pageImage = null;

    public HelpScreen(ApplicationMain app, ActivityMain activity) {
        super(app, activity);

        paint.setAntiAlias(true);
    }

    @Override
    protected final void onAttach() {
        final float w = this.screenWidth;
        final float h = this.screenHeight;

        // The panel is 720 by 480 scaled pixels, centred on the screen.
        panelBounds.left = w * 0.5f - 360 * scale;
        panelBounds.top = h * 0.5f - 240 * scale;
        panelBounds.right = w * 0.5f + 360 * scale;
        panelBounds.bottom = h * 0.5f + 240 * scale;

        // The text box sits 21 by 87 scaled units inside the panel's top-left corner and is 679.5
        // units wide and 105 units tall.
        textBounds.left = panelBounds.left + scaleToScreen(21);
        textBounds.top = panelBounds.top + scaleToScreen(87);
        textBounds.right = textBounds.left + scaleToScreen(679.5f);
        textBounds.bottom = textBounds.top + scaleToScreen(105);

        fading = true;
    }

    @Override
    public final void onShow() {
        // Resetting initialized here makes every showing rebuild its sprites and start at page 0.
        shownPending = false;
        closeRequested = false;

        initialized = false;
        pageImageLoaded = false;
        pageIndex = 0;
    }

    @Override
    protected final void onMessage(int msg, Object param) {
        if (msg == 70479) {
            closeRequested = true;
        }
    }

    public final void close() {
        // The order matters: message 70476 goes to the background before the main slot is switched
        // back, and 70479 is forwarded only if it arrived while the screen was shown.
        app.playSound(R.raw.sound_build_exit);

        sceneManager.sendMessage(GameScene.SLOT_BACKGROUND, 70476, null);
        sceneManager.switchScene(GameScene.SLOT_MAIN);

        if (closeRequested) {
            sceneManager.sendMessage(GameScene.SLOT_BACKGROUND, 70479, null);
        }

        // These bitmaps are cleared under the lock so that onDraw never draws them while they
        // change.
        synchronized (pageLock) {
            if (initialized) {
                characterImage.setBitmap((Bitmap) null);
                backgroundImage.setBitmap((Bitmap) null);
            }
        }
    }

    @Override
    public final void onUpdate(long time) {
        // The first update after onShow builds every sprite. The next and close buttons share one
        // position, and updatePage keeps at most one of them visible.
        if (!initialized) {
            // Initialize buttons
            Bitmap image;

            image = loadBitmap(R.drawable.ui_help_back);
            backButton = new Sprite(image);
            backButton.setPosition(panelBounds.left + scaleToScreen(15), panelBounds.top + scaleToScreen(15));

            image = loadBitmap(R.drawable.ui_help_next);
            nextButton = new Sprite(image);
            nextButton.setPosition(panelBounds.left + scaleToScreen(661.5f), panelBounds.top + scaleToScreen(15));

            image = loadBitmap(R.drawable.ui_help_close);
            closeButton = new Sprite(image);
            closeButton.setPosition(panelBounds.left + scaleToScreen(661.5f), panelBounds.top + scaleToScreen(15));

            image = loadBitmap(R.drawable.ui_levelup_char02);
            characterImage = new Sprite(image);
            characterImage.setPosition(panelBounds.left, panelBounds.top + scaleToScreen(294));

            // Initialize background image
            image = loadBitmap(R.drawable.ui_help_bg);
            backgroundImage = new Sprite(image);
            backgroundImage.setPosition(panelBounds.left + scaleToScreen(144), panelBounds.top + scaleToScreen(196.5f));

            // The page sprite starts with no bitmap and sits at the background image's position;
            // it is drawn on top of that image.
            pageImage = new Sprite(null);
            pageImage.setPosition(backgroundImage.getX(), backgroundImage.getY());

            // Sets the buttons for page 0 and clears the page content, so the loader below runs in
            // this same call.
            updatePage();

            initialized = true;
            shownPending = true;
        }

        if (!pageImageLoaded) {
            // Load page resources
            int resId = 0;

            // Maps pageIndex to its picture. An index outside 0 to 9 leaves resId at 0, nothing
            // loads, and pageImageLoaded stays false.
            switch (pageIndex) {
            case 0: resId = R.drawable.ui_help_01; break;
            case 1: resId = R.drawable.ui_help_02; break;
            case 2: resId = R.drawable.ui_help_03; break;
            case 3: resId = R.drawable.ui_help_04; break;
            case 4: resId = R.drawable.ui_help_05; break;
            case 5: resId = R.drawable.ui_help_06; break;
            case 6: resId = R.drawable.ui_help_07; break;
            case 7: resId = R.drawable.ui_help_08; break;
            case 8: resId = R.drawable.ui_help_09; break;
            case 9: resId = R.drawable.ui_help_10; break;
            }

            if (resId != 0) {
                Bitmap image = loadBitmap(resId);
                synchronized (pageLock) {
                    pageImage.setBitmap(image);
                }
                // Only the picture sets the loaded flag; the text below is fetched in the same
                // pass either way.
                pageImageLoaded = true;
            }

            resId = 0;

            switch (pageIndex) {
            case 0: resId = R.string.help_01; break;
            case 1: resId = R.string.help_02; break;
            case 2: resId = R.string.help_03; break;
            case 3: resId = R.string.help_04; break;
            case 4: resId = R.string.help_05; break;
            case 5: resId = R.string.help_06; break;
            case 6: resId = R.string.help_07; break;
            case 7: resId = R.string.help_08; break;
            case 8: resId = R.string.help_09; break;
            case 9: resId = R.string.help_10; break;
            }

            if (resId != 0) {
                String text = this.app.getResources().getString(resId);
                if (text != null) {
                    // For example, a string containing two newlines yields three lines, each drawn
                    // on its own row.
                    pageLines = text.split("\n");
                }
            }
        }
    }

    /**
     * Button visibility follows the page position. The first page hides back, the last page swaps
     * next for close, and middle pages show back and next.
     */
    private void updatePage() {
        if (isFirstPage()) {
            backButton.setVisible(false);
            nextButton.setVisible(true);
            closeButton.setVisible(false);
        } else if (isLastPage()) {
            backButton.setVisible(true);
            nextButton.setVisible(false);
            closeButton.setVisible(true);
        } else {
            backButton.setVisible(true);
            nextButton.setVisible(true);
            closeButton.setVisible(false);
        }

        synchronized (pageLock) {
            // The old picture and text are dropped together under the lock, so onDraw shows
            // neither until the loader fills in the new page.
            pageImage.setBitmap((Bitmap) null);
            pageLines = null;
        }

        pageImageLoaded = false;
    }

    private boolean isFirstPage() {
        return pageIndex <= 0;
    }

    private boolean isLastPage() {
        // 9 is the last index that has resources in onUpdate.
        return pageIndex >= 9;
    }

    @Override
    public final boolean onTouch(int type, int index, float x, float y) {
        // Only ACTION_DOWN acts. The branches are exclusive, so at most one button fires per
        // press. A hidden button is ignored even under the finger, which matters because next and
        // close overlap.
        if (type == MotionEvent.ACTION_DOWN) {
            if (backButton.isVisible() && backButton.containsPoint(x, y)) {
                app.playSound(R.raw.sound_button_click);

                // Show previous page
                if (isFirstPage()) {
                    return false;
                }

                --pageIndex;
                updatePage();
            } else if (nextButton.isVisible() && nextButton.containsPoint(x, y)) {
                app.playSound(R.raw.sound_button_click);

                // Show next page
                if (isLastPage()) {
                    return false;
                }

                ++pageIndex;
                updatePage();
            } else if (closeButton.isVisible() && closeButton.containsPoint(x, y)) {
                close();
            }
        }

        return false;
    }

    @Override
    protected final void onDraw(Canvas canvas, long time) {
        canvas.drawColor(0xFFFFFFFF);

        synchronized (pageLock) {
            if (initialized) {
                // The game background is drawn only once the sprites exist.
                sceneManager.drawBackground(canvas);
            }
        }

        // Draw panel
        ParkUtils.drawPanelWithState(canvas, panelBounds, scratchRect, scale, paint, true, false);

        // The inner frame is inset 12 scaled pixels at the sides and bottom and 80 at the top, and
        // a lighter fill is inset a further 3 pixels.
        paint.setColor(0xFF828282);
        scratchRect.set(panelBounds);
        scratchRect.left += 12f * scale;
        scratchRect.top += 80f * scale;
        scratchRect.right -= 12f * scale;
        scratchRect.bottom -= 12f * scale;
        canvas.drawRoundRect(scratchRect, 9f * scale, 9f * scale, paint);

        paint.setColor(0xFFF9F9F9);
        scratchRect.inset(3f * scale, 3f * scale);
        canvas.drawRoundRect(scratchRect, 6f * scale, 6f * scale, paint);

        // Draw text box
        scratchRect.set(textBounds);
        paint.setColor(0xFFB3B3B3);
        canvas.drawRoundRect(scratchRect, 9f * scale, 9f * scale, paint);
        scratchRect.inset(3f * scale, 3f * scale);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(scratchRect, 6f * scale, 6f * scale, paint);

        // All sprite and text drawing happens under the lock so a page swap cannot interleave with
        // it.
        synchronized (pageLock) {
            if (initialized) {
                // Draw buttons
                backButton.draw(canvas, time);
                nextButton.draw(canvas, time);
                closeButton.draw(canvas, time);

                // Draw background and page information
                backgroundImage.draw(canvas, time);
                pageImage.draw(canvas, time);
                characterImage.draw(canvas, time);

                // Draw page text
                final String[] pageLines = this.pageLines;
                if (pageLines != null) {
                    final float textSize = 24f * scale;
                    final float lineGap = scaleToScreen(15);
                    final float lineHeight = textSize + lineGap;
                    // The block height is one text size plus one line height for each extra line.
                    // With a 24-pixel text size and a 15-pixel gap, three lines give 24 + 2 × 39 =
                    // 102. The first baseline then sits at centerY - 51 + 24, because drawText
                    // places text above y.
                    final float contentHeight = textSize + (pageLines.length - 1) * lineHeight;

                    float y = textBounds.centerY() - contentHeight * 0.5f + textSize;
                    final float margin = scaleToScreen(25);
                    // While SurfaceViewMain.paused is set, a circle at the box centre, the text
                    // block outline and each baseline are stroked over the box.
                    if (SurfaceViewMain.paused) {
                        float cy = textBounds.centerY();
                        float r = scaleToScreen(20);
                        paint.setColor(0xFFFF00FF);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0xFFCC22AA);
                        canvas.drawCircle(textBounds.centerX(), cy, r, paint);
                        paint.setColor(0xFF996600);
                        canvas.drawRect(textBounds.left + margin, textBounds.centerY() - contentHeight * 0.5f, textBounds.right - margin, textBounds.centerY() + contentHeight * 0.5f, paint);
                    }
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFF000000);
                    paint.setTextSize(textSize);
                    for (int i = 0; i < pageLines.length; i++) {
                        String line = pageLines[i];
                        if (SurfaceViewMain.paused) {
                            paint.setColor(0xFF009966);
                            canvas.drawLine(0, y, screenWidth, y, paint);
                        }
                        paint.setColor(0xFF000000);
                        // Each line is squeezed to fit the box width minus a margin on both sides.
                        // The text scale is reset to 1 after drawing so it does not carry into the
                        // next line or into later draws.
                        ParkUtils.fitTextScale(paint, line, textBounds.width() - 2.0f * margin);
                        canvas.drawText(line, textBounds.centerX(), y, paint);
                        paint.setTextScaleX(1.0f);
                        y += lineHeight;
                    }
                }
            }
        }

        // Sent from the first frame drawn after the sprites are built.
        if (shownPending) {
            sceneManager.sendMessage(GameScene.SLOT_BACKGROUND, 70474, null);
            shownPending = false;
        }
    }
}
