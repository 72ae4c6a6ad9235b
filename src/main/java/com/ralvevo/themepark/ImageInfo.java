package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One entry of ParkSession's friend list (the player's own entry has player id 0).
 */
final class ImageInfo {
    final ParkSession session;
    public int playerId = 0;
    public String memberSid = null;
    public String playerName = null;
    public int level = 0;
    public String levelText = null;
    public long photoUid = 0L;
    public long facebookId = 0L;
    public boolean helpEnabled = false;
    // Nameplate rect in the friend strip's scrolled space, computed on first draw; cleared whenever
    // a new friend array is built, since it depends on the entry's index
    public RectF cachedView = null;
    // Photo cached by the friend strip; released by clearFriendLabels when the strip closes
    public Bitmap label = null;

    ImageInfo(ParkSession session) {
        this.session = session;
    }
}
