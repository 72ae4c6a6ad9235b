/*
 * Shows a vertically scrolling message board for the player's own or a visited board, with a
 * second public tab that appears only when the visited id is 0. Requests go out through the
 * network client in reloadBoard and on send or delete taps. Results come back as numbered messages
 * in onMessage, which append or remove posts, toggle the paging flags or trigger a reload. onDraw
 * lays each post out the first time it is drawn, then paints cards, photos and delete buttons
 * inside a clipped, offset region. It records the content height that the next frame uses for the
 * scroll bounds, and onTouch hit-tests fixed controls in screen coordinates and list items in
 * scrolled content coordinates.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Scrollable message board view with local and public tabs.
 */
public final class BoardScreen extends DragScrollScene {
    /**
     * hasMore is set only by a server message and cleared before every request, so the show-more
     * button appears only after the latest page reports more; loadingMore keeps space reserved
     * under the list while a next page is pending.
     */
    private boolean hasMore = false;
    private boolean loadingMore = false;
    private boolean publicMode = false;
    /**
     * pageIndex pages the local board; lastPostId, the id of the last post appended, is the cursor
     * for paging the public board.
     */
    private int pageIndex = 0;
    private int lastPostId = 0;

    private String boardTitle = null;
    private String boardTitlePublic = null;
    private String postLabel = null;
    private String deleteLabel = null;
    private String deleteConfirmMessage = null;

    /**
     * Age label templates; the plural forms carry a [time] placeholder that onDraw replaces with
     * the count.
     */
    private String timeAgoSecond = null;
    private String timeAgoMinute = null;
    private String timeAgoMinutes = null;
    private String timeAgoHour = null;
    private String timeAgoHours = null;
    private String timeAgoDay = null;
    private String timeAgoDays = null;

    /**
     * Language code read on attach and sent with every public-board request and public post.
     */
    private String language = null;
    /**
     * pendingText is the text that gets sent; pendingDisplayText is the same text with newlines
     * removed for the single-line input box.
     */
    private String pendingText = null;
    private String pendingDisplayText = null;

    /**
     * Every access to entries is inside a synchronized block, because onMessage appends and
     * removes posts while onDraw and onTouch iterate them.
     */
    private LinkedList entries = new LinkedList();
    /**
     * One paint is shared by all drawing; color, size, alignment and text scale change step by
     * step, so each step sets what it needs and resets text scale to 1 after fitting a label.
     */
    private Paint paint2 = new Paint();

    /**
     * Content height measured at the end of the previous draw; the next frame's setBounds uses it.
     */
    private float contentHeight = 0.0f;

    private RectF titleRect = new RectF();
    private RectF publicTabRect = new RectF();
    private RectF panelRect = new RectF();
    private RectF inputRect = new RectF();
    private RectF sendRect = new RectF();
    private RectF listRect = new RectF();
    private RectF listClipRect = new RectF();
    private RectF moreRect = new RectF();
    /**
     * Reusable rectangle for intermediate shapes; each drawing step sets it before use.
     */
    private RectF scratchRect = new RectF();

    private Bitmap photoFrame = null;
    private Bitmap showMoreArrow = null;
    private Sprite exitButton = null;

    public BoardScreen(ApplicationMain app, ActivityMain activity) {
        super(app, activity);
        // Only the vertical axis scrolls.
        super.setAxisEnabled(false, true);
        Resources res = this.app.getResources();
        boardTitle = res.getString(R.string.board_title);
        boardTitlePublic = res.getString(R.string.board_title_public);
        postLabel = res.getString(R.string.board_post);
        deleteLabel = res.getString(R.string.board_button_delete);
        deleteConfirmMessage = res.getString(R.string.board_delete_confirm);
        timeAgoSecond = res.getString(R.string.time_ago_second);
        timeAgoMinute = res.getString(R.string.time_ago_minute);
        timeAgoMinutes = res.getString(R.string.time_ago_minutes);
        timeAgoHour = res.getString(R.string.time_ago_hour);
        timeAgoHours = res.getString(R.string.time_ago_hours);
        timeAgoDay = res.getString(R.string.time_ago_day);
        timeAgoDays = res.getString(R.string.time_ago_days);
        paint2.setAntiAlias(true);
    }

    @Override
    protected final void onAttach() {
        // Fixed controls are laid out in scaled units: tabs and the send button keep a fixed
        // width, while the panel, input box and list are anchored to both edges through
        // fromRightEdge and stretch with screen width.
        language = Locale.getDefault().getLanguage();
        titleRect.left = scaleToScreen(36.0f);
        titleRect.top = scaleToScreen(6.0f);
        titleRect.right = titleRect.left + scaleToScreen(189.0f);
        titleRect.bottom = titleRect.top + scaleToScreen(46.5f);
        publicTabRect.left = scaleToScreen(250.0f);
        publicTabRect.top = scaleToScreen(6.0f);
        publicTabRect.right = publicTabRect.left + scaleToScreen(189.0f);
        publicTabRect.bottom = publicTabRect.top + scaleToScreen(46.5f);
        panelRect.left = scaleToScreen(13.5f);
        panelRect.top = scaleToScreen(52.5f);
        panelRect.right = fromRightEdge(13.5f);
        panelRect.bottom = panelRect.top + scaleToScreen(91.5f);
        inputRect.left = scaleToScreen(38.5f);
        inputRect.top = scaleToScreen(63.0f);
        inputRect.right = fromRightEdge(127.5f);
        inputRect.bottom = inputRect.top + scaleToScreen(67.5f);
        sendRect.left = fromRightEdge(118.5f);
        sendRect.top = scaleToScreen(63.0f);
        sendRect.right = sendRect.left + scaleToScreen(82.5f);
        sendRect.bottom = sendRect.top + scaleToScreen(67.5f);
        listRect.left = scaleToScreen(13.5f);
        listRect.top = scaleToScreen(150.0f);
        listRect.right = fromRightEdge(13.5f);
        listRect.bottom = listRect.top + scaleToScreen(330.0f);
        // List content is clipped to the list frame minus a 24 by 18 scaled margin, and all row
        // layout is measured from this clip rect.
        listClipRect.set(listRect);
        listClipRect.inset(scaleToScreen(24.0f), scaleToScreen(18.0f));
        photoFrame = loadBitmap(R.drawable.ui_board_photoframe);
        showMoreArrow = loadBitmap(R.drawable.ui_board_button_showmore_arrow);
        exitButton = new Sprite(sceneManager.getBitmap(R.drawable.ui_screen_exit));
        exitButton.setPosition(fromRightEdge(69.0f), scaleToScreen(-5.0f));
        fading = true;
    }

    @Override
    public final void onShow() {
        // Each time the screen is shown it returns to the local tab and reloads from the first
        // page.
        publicMode = false;
        reloadBoard(true);
    }

    /** Clears list, pictures, and pending input. */
    public final boolean close() {
        // Photo references are dropped post by post before the list is emptied, and the picture
        // cache is cleared only when a helper exists; the method returns true in every case.
        synchronized (entries) {
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                BoardPost post = (BoardPost) iter.next();
                if (post.photo != null) {
                    post.photo = null;
                }
            }
            entries.clear();
        }
        FacebookHelper facebookHelper = activity.getFacebookHelper();
        if (facebookHelper != null) {
            facebookHelper.clearPictureCache();
        }
        app.playSound(R.raw.sound_build_exit);
        pendingText = null;
        pendingDisplayText = null;
        return true;
    }

    /** Requests the board from page zero when reset, otherwise the next page. */
    private void reloadBoard(boolean reset) {
        activity.showWaitDialog();
        // A reset empties the list and both cursors and scrolls back to the top; a next-page
        // request keeps the loaded posts, increments pageIndex and sets loadingMore so space stays
        // reserved below the list.
        if (reset) {
            hasMore = false;
            synchronized (entries) {
                entries.clear();
            }
            pageIndex = 0;
            lastPostId = 0;
            // Opening the local board while the visited id is 0 consumes the new-post flag and
            // calls markProfileDirty.
            if (!publicMode && app.gameDataManager.visitedPlayerId == 0 && app.gameDataManager.newBoardPostExist > 0) {
                app.gameDataManager.newBoardPostExist = 0;
                app.gameDataManager.markProfileDirty();
            }
            offset.y = 0.0f;
        } else {
            // hasMore is cleared so the show-more button cannot fire again until the server
            // reports more.
            hasMore = false;
            loadingMore = true;
            pageIndex++;
        }
        NetworkClient client = activity.getNetworkThread();
        if (client != null) {
            // The local board is paged by pageIndex for the visited player id; the public board
            // always sends page 0 and pages by lastPostId instead, which is 0 after a reset.
            if (!publicMode) {
                client.requestBoardView(app.gameDataManager.visitedPlayerId, pageIndex, null, 0);
            } else {
                client.requestBoardView(0, 0, language, lastPostId);
            }
        }
    }

    @Override
    protected final void onMessage(int what, Object extra) {
        switch (what) {
            // Appends one received post; each append overwrites lastPostId, so it ends up holding
            // the id of the last post appended.
            case 70555:
                if (extra != null && extra instanceof BoardPost) {
                    BoardPost post = (BoardPost) extra;
                    synchronized (entries) {
                        lastPostId = post.postId;
                        entries.add(post);
                    }
                }
                break;
            // Ends a page load: clearing loadingMore drops the reserved space below the list
            // unless hasMore is also set.
            case 70556:
                activity.sendHeartbeat();
                loadingMore = false;
                break;
            // Another page exists, which enables the show-more button on the next draw.
            case 70557:
                hasMore = true;
                break;
            // Stores text from the input dialog; newlines are stripped only from the copy that is
            // displayed.
            case 70561:
                if (extra != null && extra instanceof String) {
                    pendingText = (String) extra;
                    pendingDisplayText = pendingText.replace("\n", "");
                }
                break;
            // Reloads the current tab from its first page, dropping every loaded post.
            case 70569:
                activity.sendHeartbeat();
                reloadBoard(true);
                break;
            // Sends the integer extra to the server as a board command, behind a wait dialog.
            case 70573:
                if (extra != null && extra instanceof Integer) {
                    Integer boardCommand = (Integer) extra;
                    activity.showWaitDialog();
                    NetworkClient client = activity.getNetworkThread();
                    if (client != null) {
                        client.requestBoardCommand(boardCommand.intValue());
                    }
                }
                break;
            // Removes a deleted post. The deleted post and every post after it lose laidOut, so
            // the next draw recomputes their positions and closes the gap, while earlier posts
            // keep their layout. An unknown id changes nothing, and removal waits until after
            // iteration so the iterator stays valid.
            case 70575:
                if (extra != null && extra instanceof Integer) {
                    Integer deletedPostId = (Integer) extra;
                    synchronized (entries) {
                        BoardPost deleted = null;
                        boolean found = false;
                        Iterator iter = entries.iterator();
                        while (iter.hasNext()) {
                            BoardPost post = (BoardPost) iter.next();
                            if (post.postId == deletedPostId.intValue()) {
                                deleted = post;
                                found = true;
                            }
                            if (found) {
                                post.laidOut = false;
                            }
                        }
                        if (deleted != null) {
                            entries.remove(deleted);
                        }
                    }
                    activity.sendHeartbeat();
                }
                break;
        }
    }

    /**
     * Nothing advances per tick; state changes only through messages and touches.
     */
    @Override
    protected final void onUpdate(long tick) {
    }

    @Override
    protected final boolean onTouch(int action, int touchId, float touchX, float touchY) {
        // List items and the show-more button are positioned in scrolled content coordinates, so
        // their hit tests add the scroll offset to the touch; fixed controls use raw screen
        // coordinates.
        float worldX = offset.x + touchX;
        float worldY = offset.y + touchY;
        // Only action 0 is hit-tested here; every other action goes straight to the scroll base
        // for dragging.
        if (action != 0) {
            super.onTouch(action, touchId, touchX, touchY);
            return false;
        }
        if (exitButton.containsPoint(touchX, touchY)) {
            close();
            sceneManager.switchScene(GameScene.SLOT_MAIN);
            return true;
        }
        if (inputRect.contains(touchX, touchY)) {
            activity.showErrorDialog(InputDialog.TYPE_LEAVE_MESSAGE, (String) null);
            app.playSound(R.raw.sound_button_click);
            return true;
        } else if (sendRect.contains(touchX, touchY)) {
            app.playSound(R.raw.sound_button_click);
            // With a null or empty pendingText the tap only plays the click. Otherwise the text is
            // posted to the visited player's board, or on the public tab with the language code.
            // The pending text is then cleared, even when no client exists.
            String message = pendingText;
            if (message != null && message.length() > 0) {
                activity.showWaitDialog();
                NetworkClient client = activity.getNetworkThread();
                if (client != null) {
                    if (!publicMode) {
                        client.requestBoardPost(app.gameDataManager.visitedPlayerId, null, message);
                    } else {
                        client.requestBoardPost(0, language, message);
                    }
                }
                pendingText = null;
                pendingDisplayText = null;
            }
            return true;
        } else if (titleRect.contains(touchX, touchY)) {
            app.playSound(R.raw.sound_button_click);
            if (publicMode) {
                publicMode = false;
                reloadBoard(true);
            }
            return true;
        } else if (app.gameDataManager.visitedPlayerId == 0 && publicTabRect.contains(touchX, touchY)) {
            app.playSound(R.raw.sound_button_click);
            if (!publicMode) {
                publicMode = true;
                reloadBoard(true);
            }
            return true;
        } else if (hasMore && moreRect.contains(worldX, worldY)) {
            reloadBoard(false);
            app.playSound(R.raw.sound_button_click);
            return true;
        } else {
            // 点击留言的删除按钮时弹出确认框
            synchronized (entries) {
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    BoardPost post = (BoardPost) iter.next();
                    if (post.deleteRect != null && post.deleteRect.contains(worldX, worldY)) {
                        activity.showDialog(ParkGame.ACTION_GIFT_ACCEPT, deleteConfirmMessage, Integer.valueOf(post.postId));
                    }
                }
            }
            super.onTouch(action, touchId, touchX, touchY);
            return false;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas, long tick) {
        sceneManager.drawBackground(canvas);
        exitButton.draw(canvas, tick);

        // 绘制顶部页签
        float originalBottom = titleRect.bottom;
        // The title frame is drawn with its bottom coordinate doubled, which stretches it
        // downward; the value is restored after the tabs because titleRect is also the touch
        // target.
        titleRect.bottom = titleRect.bottom * 2.0f;
        ParkUtils.drawPanelFrame(canvas, titleRect, scratchRect, scale, paint2);
        ParkUtils.drawCenteredText(canvas, titleRect, boardTitle, scale, paint2);
        // A translucent dark overlay, 16 scaled units taller than the tab, marks the inactive tab:
        // the local title on the public tab, and the public tab otherwise.
        if (publicMode) {
            scratchRect.set(titleRect);
            scratchRect.bottom += scaleToScreen(16.0f);
            paint2.setColor(0x99000000);
            canvas.drawRoundRect(scratchRect, scaleToScreen(27.0f), scaleToScreen(27.0f), paint2);
        }
        if (app.gameDataManager.visitedPlayerId == 0) {
            ParkUtils.drawPanelFrame(canvas, publicTabRect, scratchRect, scale, paint2);
            ParkUtils.drawCenteredText(canvas, publicTabRect, boardTitlePublic, scale, paint2);
            if (!publicMode) {
                scratchRect.set(publicTabRect);
                scratchRect.bottom += scaleToScreen(16.0f);
                paint2.setColor(0x99000000);
                canvas.drawRoundRect(scratchRect, scaleToScreen(27.0f), scaleToScreen(27.0f), paint2);
            }
        }
        titleRect.bottom = originalBottom;

        // 绘制输入区，背景为深灰边、浅灰内框和白色输入面
        paint2.setColor(0xff707070);
        scratchRect.set(panelRect);
        canvas.drawRoundRect(scratchRect, scaleToScreen(12.0f), scaleToScreen(12.0f), paint2);
        scratchRect.inset(scaleToScreen(3.0f), scaleToScreen(3.0f));
        paint2.setColor(0xff999999);
        canvas.drawRoundRect(scratchRect, scaleToScreen(9.0f), scaleToScreen(9.0f), paint2);
        paint2.setColor(0xff828282);
        scratchRect.set(inputRect);
        canvas.drawRoundRect(scratchRect, scaleToScreen(8.0f), scaleToScreen(8.0f), paint2);
        paint2.setColor(0xffcccccc);
        scratchRect.inset(scaleToScreen(3.0f), scaleToScreen(3.0f));
        canvas.drawRoundRect(scratchRect, scaleToScreen(4.0f), scaleToScreen(4.0f), paint2);
        paint2.setColor(0xfffcfcfc);
        scratchRect.top += scaleToScreen(4.0f);
        canvas.drawRoundRect(scratchRect, scaleToScreen(4.0f), scaleToScreen(4.0f), paint2);

        // The display text is clipped to the input box minus 15 scaled units on each side, so long
        // input is cut off instead of spilling over.
        String inputText = pendingDisplayText;
        if (inputText != null) {
            scratchRect.set(inputRect);
            scratchRect.inset(scaleToScreen(15.0f), 0.0f);
            canvas.save();
            canvas.clipRect(scratchRect);
            paint2.setTextAlign(Paint.Align.LEFT);
            paint2.setColor(0xff000000);
            canvas.drawText(inputText, inputRect.left + scaleToScreen(15.0f), inputRect.top + scaleToScreen(44.0f), paint2);
            canvas.restore();
        }

        // 绘制发送按钮
        ParkUtils.drawDepressedPanel(canvas, sendRect, scratchRect, scale, paint2);
        // The label is squeezed horizontally to fit 80 percent of the button width, and text scale
        // is reset so later text is not squeezed.
        float translucentFill = sendRect.width() * 0.8f;
        paint2.setTextSize(24.0f * scale);
        paint2.setTextAlign(Paint.Align.CENTER);
        ParkUtils.fitTextScale(paint2, postLabel, translucentFill);
        ParkUtils.drawOutlinedText(canvas, postLabel, sendRect.centerX(), sendRect.top + scaleToScreen(44.0f), paint2, scale, 0xffffffff, 0xff000000);
        paint2.setTextScaleX(1.0f);

        // 绘制滚动留言列表外框，列表项内部会再绘制头像、时间和删除按钮
        paint2.setColor(0xff707070);
        scratchRect.set(listRect);
        canvas.drawRoundRect(scratchRect, scaleToScreen(12.0f), scaleToScreen(12.0f), paint2);
        scratchRect.inset(scaleToScreen(3.0f), scaleToScreen(3.0f));
        paint2.setColor(0xff999999);
        canvas.drawRoundRect(scratchRect, scaleToScreen(9.0f), scaleToScreen(9.0f), paint2);

        // 滚动内容使用 Widget 的虚拟坐标，点击判断需加上 offset
        canvas.save();
        canvas.clipRect(listClipRect);
        // Bounds use the height measured in the last frame, never less than the screen height, so
        // the scroll range trails newly added rows by one frame.
        contentHeight = Math.max(contentHeight, screenHeight);
        super.setBounds(0.0f, 0.0f, screenWidth, contentHeight);
        applyCanvasOffset(canvas, tick);

        // On the local board with visited id 0, every post gets a delete button; elsewhere only
        // posts with side 0 get one.
        boolean allowDelete = !publicMode && app.gameDataManager.visitedPlayerId == 0;
        paint2.setColor(0xff000000);
        paint2.setTextSize(scaleToScreen(23.0f));
        float lineHeight = scaleToScreen(28.0f);
        float textInset = scaleToScreen(15.0f);
        float photoRightMargin = scaleToScreen(61.5f);
        float deleteHalfWidth = scaleToScreen(82.5f);
        // currentY walks down the list in content coordinates, starting at the clip rect's top.
        float currentY = listClipRect.top;
        synchronized (entries) {
            float rowGap = 0.0f;
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                BoardPost post = (BoardPost) iter.next();
                currentY += rowGap;
                // The first row gets no gap; each later row starts 12 scaled units below the
                // previous one.
                rowGap = rowGap == 0.0f ? scaleToScreen(12.0f) : rowGap;

                // 首次绘制时计算时间标签、换行和布局
                if (!post.laidOut) {
                    // Text width is the clip width minus the photo column and an inset on both
                    // sides; a delete button takes a further 82.5 plus 15 scaled units.
                    float availableTextWidth = listClipRect.width() - photoRightMargin - 2.0f * textInset;
                    post.rowHeight = scaleToScreen(94.0f);
                    long age = post.ageSeconds;
                    String timeAgo;
                    // The label uses the largest whole unit. An age of 7200 gives 2 hours, so the
                    // plural hours template with [time] set to 2; 90 gives 1 minute and the
                    // singular minute label; anything under 60 gives the seconds label. The
                    // remainder steps leave age unchanged, since each branch is only reached below
                    // the previous unit.
                    if (age >= 86400L) {
                        int days = (int) (age / 86400L);
                        timeAgo = days > 1 ? timeAgoDays.replace("[time]", days + "") : timeAgoDay;
                    } else {
                        age %= 86400L;
                        if (age >= 3600L) {
                            int hours = (int) (age / 3600L);
                            timeAgo = hours > 1 ? timeAgoHours.replace("[time]", hours + "") : timeAgoHour;
                        } else {
                            age %= 3600L;
                            if (age >= 60L) {
                                int minutes = (int) (age / 60L);
                                timeAgo = minutes > 1 ? timeAgoMinutes.replace("[time]", minutes + "") : timeAgoMinute;
                            } else {
                                timeAgo = timeAgoSecond;
                            }
                        }
                    }
                    post.ageLabel = timeAgo;

                    // The decision about a delete button is made at layout time and stays until
                    // the post is laid out again.
                    if (post.side == 0 || allowDelete) {
                        post.deleteRect = new RectF();
                        availableTextWidth = availableTextWidth - (deleteHalfWidth + textInset);
                    }

                    // 按换行符和可用像素宽度拆分正文
                    String body = post.bodyText;
                    if (body != null) {
                        post.lines = new LinkedList();
                        int start = 0;
                        int pos = 0;
                        int length = body.length();
                        // A newline ends a line and is dropped. Otherwise the line breaks before
                        // the character that would make it reach the width limit, and start < pos
                        // keeps at least one character per line, so a character wider than the
                        // limit still advances.
                        while (pos < length) {
                            if (post.bodyText.charAt(pos) == 10) {
                                post.lines.add(post.bodyText.substring(start, pos));
                                start = ++pos;
                            } else {
                                if (start < pos && paint2.measureText(post.bodyText, start, pos + 1) >= availableTextWidth) {
                                    post.lines.add(post.bodyText.substring(start, pos));
                                    start = pos;
                                } else {
                                    pos++;
                                }
                            }
                        }
                        if (start < pos) {
                            post.lines.add(post.bodyText.substring(start, pos));
                        }
                        // bodyText is cleared once wrapped, so a re-layout after a deletion keeps
                        // the existing lines and only recomputes the label, sizes and positions.
                        post.bodyText = null;
                    }

                    // The base height of 94 scaled units covers two lines, and each extra line
                    // adds 28: four lines give 94 + 2 * 28 = 150.
                    if (post.lines.size() > 2) {
                        post.rowHeight += (float) (post.lines.size() - 2) * lineHeight;
                    }

                    // Card width is the larger of the header width (author, a 100-unit gap, age
                    // label) and the widest line plus both insets.
                    float requiredWidth = 0.0f + paint2.measureText(post.authorName) + scaleToScreen(100.0f) + paint2.measureText(post.ageLabel);
                    for (Iterator lineIter = post.lines.iterator(); lineIter.hasNext();) {
                        String line = (String) lineIter.next();
                        requiredWidth = Math.max(requiredWidth, paint2.measureText(line) + textInset * 2.0f);
                    }

                    // side 为 0 时头像和内容靠右，否则靠左
                    post.rowRect.top = currentY;
                    post.rowRect.bottom = currentY + post.rowHeight;
                    if (post.deleteRect != null) {
                        post.deleteRect.top = currentY;
                        post.deleteRect.bottom = currentY + scaleToScreen(49.5f);
                    }
                    // With side 0 the photo sits at the clip's right edge, the card ends 61.5
                    // units left of that edge and the delete button sits 15 units left of the
                    // card; any other side mirrors this from the left edge.
                    if (post.side == 0) {
                        post.photoX = listClipRect.right - scaleToScreen(58.5f);
                        post.photoY = currentY + scaleToScreen(6.0f);
                        post.rowRect.left = listClipRect.right - photoRightMargin - requiredWidth;
                        post.rowRect.right = listClipRect.right - photoRightMargin;
                        if (post.deleteRect != null) {
                            post.deleteRect.right = post.rowRect.left - textInset;
                            post.deleteRect.left = post.deleteRect.right - deleteHalfWidth;
                        }
                    } else {
                        post.photoX = listClipRect.left;
                        post.photoY = currentY + scaleToScreen(6.0f);
                        post.rowRect.left = listClipRect.left + photoRightMargin;
                        post.rowRect.right = listClipRect.left + photoRightMargin + requiredWidth;
                        if (post.deleteRect != null) {
                            post.deleteRect.left = post.rowRect.right + textInset;
                            post.deleteRect.right = post.deleteRect.left + deleteHalfWidth;
                        }
                    }
                    post.laidOut = true;
                }

                // 绘制留言卡片、作者、时间、正文、头像和相框
                scratchRect.set(post.rowRect);
                paint2.setColor(0xff828282);
                canvas.drawRoundRect(scratchRect, scaleToScreen(12.0f), scaleToScreen(12.0f), paint2);
                scratchRect.inset(scaleToScreen(3.0f), scaleToScreen(3.0f));
                paint2.setColor(0xfffcfcfc);
                canvas.drawRoundRect(scratchRect, scaleToScreen(8.0f), scaleToScreen(8.0f), paint2);

                paint2.setColor(0xffdbdbdb);
                canvas.save();
                canvas.clipRect(post.rowRect.left, post.rowRect.top, post.rowRect.right, post.rowRect.top + scaleToScreen(31.0f));
                canvas.drawRoundRect(scratchRect, scaleToScreen(8.0f), scaleToScreen(8.0f), paint2);
                canvas.restore();

                paint2.setColor(0xff000000);
                // The header mirrors with the side: the author sits on the photo side and the age
                // on the opposite side.
                if (post.side == 0) {
                    paint2.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(post.authorName, post.rowRect.right - textInset, currentY + scaleToScreen(25.0f), paint2);
                    paint2.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(post.ageLabel, post.rowRect.left + textInset, currentY + scaleToScreen(25.0f), paint2);
                } else {
                    paint2.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(post.authorName, post.rowRect.left + textInset, currentY + scaleToScreen(25.0f), paint2);
                    paint2.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(post.ageLabel, post.rowRect.right - textInset, currentY + scaleToScreen(25.0f), paint2);
                }

                paint2.setTextAlign(Paint.Align.LEFT);
                // Body lines start 55 scaled units below the row top and are 28 apart, matching
                // the height added for lines past the second.
                float textY = currentY + scaleToScreen(55.0f);
                for (Iterator lineIter = post.lines.iterator(); lineIter.hasNext();) {
                    String line = (String) lineIter.next();
                    canvas.drawText(line, post.rowRect.left + scaleToScreen(15.0f), textY, paint2);
                    textY += lineHeight;
                }

                // loadThumbnail hands its result back through sceneManager.background.value. The
                // bitmap is kept on the post only when the call returns true; otherwise it is
                // drawn for this frame only. The slot is then cleared so the next post cannot pick
                // up this post's picture.
                Bitmap photo = post.photo;
                if (photo == null) {
                    if (activity.loadThumbnail(post.photoId, post.photoTimestamp, scale, sceneManager.background)) {
                        post.photo = (Bitmap) sceneManager.background.value;
                    }
                    photo = (Bitmap) sceneManager.background.value;
                    sceneManager.background.value = null;
                }
                if (photo != null) {
                    canvas.drawBitmap(photo, post.photoX + scaleToScreen(3.0f), post.photoY + scaleToScreen(3.0f), null);
                }
                // The frame is drawn after the photo, at 3 units up and left of it, so it overlays
                // the photo's edges.
                canvas.drawBitmap(photoFrame, post.photoX, post.photoY, null);

                if (post.deleteRect != null) {
                    ParkUtils.drawDepressedPanel(canvas, post.deleteRect, scratchRect, scale, paint2);
                    float deleteMaxWidth = post.deleteRect.width() * 0.8f;
                    // The delete label is sized and fitted like the send label, and text size goes
                    // back to the list's 23 scaled units because the next post's text uses this
                    // paint.
                    paint2.setTextSize(24.0f * scale);
                    paint2.setTextAlign(Paint.Align.CENTER);
                    ParkUtils.fitTextScale(paint2, deleteLabel, deleteMaxWidth);
                    ParkUtils.drawOutlinedText(canvas, deleteLabel, post.deleteRect.centerX(), post.deleteRect.top + scaleToScreen(33.0f), paint2, scale, 0xffffffff, 0xff000000);
                    paint2.setTextScaleX(1.0f);
                    paint2.setTextSize(scaleToScreen(23.0f));
                }
                // Rows advance by their own height; the gap before the next row is added at the
                // top of the loop.
                currentY += post.rowHeight;
            }
        }

        // 有更多留言或正在加载下一页时预留“显示更多”区域
        if (hasMore || loadingMore) {
            // The show-more rect sits 22.5 units under the last row in content coordinates and
            // keeps its space while a page loads, but the button is drawn only when hasMore is
            // set.
            moreRect.left = listClipRect.centerX() - scaleToScreen(87.0f);
            moreRect.top = currentY + scaleToScreen(22.5f);
            moreRect.right = listClipRect.centerX() + scaleToScreen(87.0f);
            moreRect.bottom = moreRect.top + scaleToScreen(37.5f);
            if (hasMore) {
                ParkUtils.drawDepressedPanel(canvas, moreRect, scratchRect, scale, paint2);
                canvas.drawBitmap(showMoreArrow, moreRect.left + scaleToScreen(40.0f), moreRect.top + scaleToScreen(11.0f), null);
                canvas.drawBitmap(showMoreArrow, moreRect.left + scaleToScreen(80.0f), moreRect.top + scaleToScreen(11.0f), null);
                canvas.drawBitmap(showMoreArrow, moreRect.left + scaleToScreen(120.0f), moreRect.top + scaleToScreen(11.0f), null);
            }
            currentY = moreRect.bottom;
        }
        // The last item's bottom plus the distance from the clip rect's bottom to the screen
        // bottom becomes the height that the next frame's setBounds uses.
        contentHeight = currentY;
        contentHeight += screenHeight - listClipRect.bottom;
        restoreCanvas(canvas, tick);
        // This restore pairs with the save made before the list clip.
        canvas.restore();
    }
}
