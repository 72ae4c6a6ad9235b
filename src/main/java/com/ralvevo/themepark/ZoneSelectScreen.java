/*
 * Shows a zone map with one icon per theme, greys out locked zones, and shows the level and name
 * of the park's owner. refreshLevels fills the unlocked flags and the header text from either the
 * player's own data or the visited player's. onUpdate loads the bitmaps and places the sprites
 * relative to the background, and onDraw draws them once they are loaded. A tap on an unlocked
 * icon calls dismissDialog on the ParkGame and then switches the local theme or queues a visit
 * command; in the player's own park a tap on a locked icon shows an alert. onAttach must run
 * before refreshLevels, because it creates the flag array.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;

final class ZoneSelectScreen extends Scene {
    /**
     * False until onUpdate installs every bitmap; onDraw shows the loading view while it is false,
     * and releaseBitmaps resets it so the next update reloads them.
     */
    private boolean bitmapsLoaded   = false;
    /**
     * False until loadThumbnail reports success; refreshLevels clears it so that the portrait is
     * fetched again for the new player.
     */
    private boolean statsLoaded     = false;
    private String  lowLevelAlertText = null;
    private String  updateNoticeText  = null;
    private ParkGame panel        = null;
    /**
     * Guards sprite bitmaps and positions across releaseBitmaps, the install in onUpdate and the
     * sprite drawing in onDraw.
     */
    private Object  lock            = new Object();
    private String  levelText       = null;
    private String  nameText        = null;
    /**
     * valueA and valueB hold the photo uid and the other id from game data, and both are passed to
     * loadThumbnail for the portrait.
     */
    private long    valueA          = 0;
    private long    valueB          = 0;
    /**
     * Holds 1 when zone i + 1 is unlocked and 0 otherwise; it has one entry per theme while
     * zoneIcons has one more, so the last icon has no flag and counts as locked.
     */
    private Integer[] unlockedFlags = null;
    private Paint   textPaint       = new Paint();
    private ColorMatrixColorFilter grayFilter = null;
    private Sprite  background      = null;
    private Sprite  nameField       = null;
    private Sprite  portrait        = null;
    private Sprite[] zoneIcons      = null;

    public ZoneSelectScreen(ApplicationMain app, ActivityMain activity) {
        super(app, activity);
        Resources res = this.app.getResources();
        this.lowLevelAlertText = res.getString(R.string.dialog_alert_low_level);
        this.updateNoticeText  = res.getString(R.string.dialog_update_notice);
        this.textPaint.setAntiAlias(true);
    }

    public final void setPanel(ParkGame panel) {
        this.panel = panel;
    }

    @Override
    protected final void onAttach() {
        // Saturation 0 turns an icon fully grey; the same filter is reused for every locked icon.
        ColorMatrix grayscale = new ColorMatrix();
        grayscale.setSaturation(0.0f);
        this.grayFilter = new ColorMatrixColorFilter(grayscale);

        int zoneCount = this.app.gameDataLoader.themesByNumber.size();
        this.unlockedFlags = new Integer[zoneCount];

        this.background = new Sprite(null);
        this.nameField  = new Sprite(null);
        this.portrait   = new Sprite(null);

        this.zoneIcons = new Sprite[zoneCount + 1];
        for (int i = 0; i < this.zoneIcons.length; i++) {
            this.zoneIcons[i] = new Sprite(null);
        }

        this.fading = true;
    }

    /**
     * Drops the background, name field and icon bitmaps under the lock; the portrait keeps its
     * bitmap.
     */
    public final void releaseBitmaps() {
        synchronized (this.lock) {
            this.background.setBitmap((Bitmap) null);
            this.nameField.setBitmap((Bitmap) null);
            for (int i = 0; i < this.zoneIcons.length; i++) {
                this.zoneIcons[i].setBitmap((Bitmap) null);
            }
        }
        this.bitmapsLoaded = false;
    }

    /**
     * unlockZone is used only for a visited park, where zones 1 to unlockZone are opened; e.g. 3
     * with five themes gives flags 1, 1, 1, 0, 0. When it is zero or less, the flags keep their
     * previous values.
     */
    public final void refreshLevels(int unlockZone) {
        // a visited player id of 0 means the player's own park
        if (this.app.gameDataManager.visitedPlayerId == 0) {
            int playerLevel = this.app.gameDataManager.playerLevel;
            for (int i = 0; i < this.unlockedFlags.length; i++) {
                this.unlockedFlags[i] = 0;
                // Zones are numbered from 1, so flag i reads the theme numbered i + 1.
                ListEntry entry = (ListEntry) this.app.gameDataLoader.themesByNumber.get(i + 1);
                // entry.unlockLevel is the level the zone needs. A missing entry leaves the zone
                // locked.
                if (entry != null && entry.unlockLevel <= playerLevel) {
                    // e.g. player level 10 opens a zone that needs level 8 but not one that needs
                    // level 12.
                    this.unlockedFlags[i] = 1;
                }
            }
            this.levelText = "" + playerLevel;
            this.nameText  = this.app.playerName;
            this.valueA    = this.app.gameDataManager.photoUid;
            this.valueB    = this.app.gameDataManager.facebookId;
        } else {
            if (unlockZone > 0) {
                for (int i = 0; i < this.unlockedFlags.length; i++) {
                    this.unlockedFlags[i] = (i + 1 <= unlockZone) ? 1 : 0;
                }
            }
            this.levelText = "" + this.app.gameDataManager.visitedPlayerLevel;
            this.nameText  = this.app.gameDataManager.visitedPlayerName;
            this.valueA    = this.app.gameDataManager.visitedPlayerPhotoUid;
            this.valueB    = this.app.gameDataManager.visitedPlayerFacebookId;
        }
        // The portrait must be fetched again for whichever player was just chosen.
        this.statsLoaded = false;
    }

    @Override
    protected final void onUpdate(long elapsed) {
        // Loading is retried on each update until every bitmap is available.
        if (!this.bitmapsLoaded) {
            Bitmap bgBitmap   = this.loadBitmap(R.drawable.ui_zone_bg);
            Bitmap nameBitmap = this.loadBitmap(R.drawable.ui_zone_namefield);

            Bitmap[] iconBitmaps = new Bitmap[this.zoneIcons.length];
            // Icon i stands for theme i + 1 in unlockedFlags and onTouch, so this order fixes
            // which drawable each theme shows.
            iconBitmaps[0] = this.loadBitmap(R.drawable.ui_zone_icon_circus);
            iconBitmaps[1] = this.loadBitmap(R.drawable.ui_zone_icon_car);
            iconBitmaps[2] = this.loadBitmap(R.drawable.ui_zone_icon_water);
            iconBitmaps[3] = this.loadBitmap(R.drawable.ui_zone_icon_water2);
            iconBitmaps[4] = this.loadBitmap(R.drawable.ui_zone_icon_europe);

            boolean missing = (nameBitmap == null || bgBitmap == null);
            for (int i = 0; i < iconBitmaps.length; i++) {
                if (iconBitmaps[i] == null) missing = true;
            }

            // If any bitmap is missing, none is installed; the loader is asked to free unused
            // bitmaps and the next update tries again.
            if (missing) {
                this.app.gameDataLoader.recycleUnusedBitmaps();
                return;
            }

            // Later positions depend on the background, so it is set and centred first; the name
            // field is then centred horizontally 6 units below the background's top, and the
            // portrait is inset 6 units into the name field.
            synchronized (this.lock) {
                this.background.setBitmap(bgBitmap);
                this.background.setCenter(this.screenWidth * 0.5f, this.screenHeight * 0.5f);
                this.nameField.setBitmap(nameBitmap);
                this.nameField.setPosition(this.screenWidth * 0.5f - this.nameField.getWidth() * 0.5f,
                        this.background.getY() + this.scaleToScreen(6.0f));
                this.portrait.setPosition(this.nameField.getX() + this.scaleToScreen(6.0f),
                        this.nameField.getY() + this.scaleToScreen(6.0f));

                float bgX = this.background.getX();
                float bgY = this.background.getY();

                for (int i = 0; i < this.zoneIcons.length; i++) {
                    this.zoneIcons[i].setBitmap(iconBitmaps[i]);
                }
                // Icon positions are offsets from the background's top-left corner, so they follow
                // the centred background on any screen size.
                this.zoneIcons[0].setPosition(this.scaleToScreen(72.0f)  + bgX, this.scaleToScreen(60.0f)  + bgY);
                this.zoneIcons[1].setPosition(this.scaleToScreen(276.0f) + bgX, this.scaleToScreen(55.5f) + bgY);
                this.zoneIcons[2].setPosition(this.scaleToScreen(466.5f) + bgX, this.scaleToScreen(55.5f) + bgY);
                this.zoneIcons[3].setPosition(this.scaleToScreen(472.5f) + bgX, this.scaleToScreen(174.0f) + bgY);
                this.zoneIcons[4].setPosition(bgX + this.scaleToScreen(270.0f), bgY + this.scaleToScreen(174.0f));
            }

            this.bitmapsLoaded = true;
        }
    }

    @Override
    protected final boolean onTouch(int action, int pointerId, float x, float y) {
        // Only action 0 is handled, and every icon under the point reacts because the loop does
        // not stop at the first hit.
        if (action == 0) {
            for (int i = 0; i < this.zoneIcons.length; i++) {
                if (this.zoneIcons[i].containsPoint(x, y)) {
                    this.app.playSound(R.raw.sound_button_click);
                    // A missing flag, or a flag of 0, is treated as locked.
                    if (i < this.unlockedFlags.length && this.unlockedFlags[i].intValue() == 1) {
                        this.panel.dismissDialog(false);
                        int targetZone = i + 1;
                        // In the player's own park a tap on the current theme does nothing; any
                        // other tap passes the entry's own number to switchTheme.
                        if (this.app.gameDataManager.visitedPlayerId == 0) {
                            if (this.app.gameDataManager.currentThemeNumber != targetZone) {
                                ListEntry entry = (ListEntry) this.app.gameDataLoader.themesByNumber.get(targetZone);
                                if (entry != null) {
                                    this.activity.switchTheme(entry.number);
                                }
                            }
                        } else {
                            // In a visited park a tap on the zone being viewed does nothing; any
                            // other tap opens the retry dialog and queues a command that names the
                            // player and the target theme.
                            if (targetZone != this.app.gameDataManager.visitThemeNumber) {
                                int playerId = this.app.gameDataManager.visitedPlayerId;
                                // flagged parks are requested as player 1
                                if (this.app.gameDataManager.visitFlag > 0) {
                                    playerId = 1;
                                }
                                this.activity.showRetryDialog();
                                Bundle cmd = new Bundle();
                                cmd.putInt("cmd", 50851);
                                cmd.putInt("friend_player_id", playerId);
                                cmd.putInt("target_theme_number", targetZone);
                                this.activity.queueCommand(cmd);
                            }
                        }
                    } else {
                        // Locked taps show a message only in the player's own park: with an entry,
                        // the low-level alert has [level] replaced, e.g. unlockLevel 15 puts 15 in
                        // place of the tag; with no entry, the update notice is shown.
                        if (this.app.gameDataManager.visitedPlayerId == 0) {
                            ListEntry entry = (ListEntry) this.app.gameDataLoader.themesByNumber.get(i + 1);
                            if (entry != null) {
                                String msg = this.lowLevelAlertText.replace("[level]", "" + entry.unlockLevel);
                                this.activity.showAlert(msg, false);
                            } else {
                                this.activity.showAlert(this.updateNoticeText, false);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected final void onDraw(Canvas canvas, long elapsed) {
        // The backdrop is drawn before the loading check, so it also shows behind the loading
        // view.
        canvas.drawColor(0x99000000);

        if (!this.bitmapsLoaded) {
            this.panel.drawLoading(canvas, elapsed);
            return;
        }

        if (!this.statsLoaded) {
            // loadThumbnail is retried each frame until it returns true; the bitmap it leaves in
            // sceneManager.background.value is moved to the portrait and that slot cleared.
            this.statsLoaded = this.activity.loadThumbnail(this.valueA, this.valueB, this.scale, this.sceneManager.background);
            this.portrait.setBitmap((Bitmap) this.sceneManager.background.value);
            this.sceneManager.background.value = null;
        }

        synchronized (this.lock) {
            this.background.draw(canvas, elapsed);
            this.portrait.draw(canvas, elapsed);
            this.nameField.draw(canvas, elapsed);

            for (int i = 0; i < this.zoneIcons.length; i++) {
                Sprite icon = this.zoneIcons[i];
                if (icon != null) {
                    // locked zones are drawn in greyscale
                    ColorMatrixColorFilter filter = null;
                    // An icon with no flag, such as the extra last one, is greyed as well.
                    if (i >= this.unlockedFlags.length || this.unlockedFlags[i].intValue() == 0) {
                        filter = this.grayFilter;
                    }
                    // The filter is set on every frame, so an icon that becomes unlocked loses the
                    // grey on its next draw.
                    icon.getPaint().setColorFilter(filter);
                    icon.draw(canvas, elapsed);
                }
            }
        }

        this.textPaint.setColor(-16777216);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        // The header texts are not drawn until refreshLevels has set them.
        String lvl = this.levelText;
        if (lvl != null) {
            this.textPaint.setTextSize(this.scale * 26.0f);
            // Level and name positions are offsets from the name field, so they move with it.
            canvas.drawText(lvl, this.nameField.getX() + this.scaleToScreen(104.0f), this.nameField.getY() + this.scaleToScreen(42.0f), this.textPaint);
        }

        String name = this.nameText;
        if (name != null) {
            this.textPaint.setTextSize(this.scale * 20.0f);
            canvas.drawText(name, this.nameField.getX() + this.scaleToScreen(244.0f), this.nameField.getY() + this.scaleToScreen(40.0f), this.textPaint);
        }
    }
}
