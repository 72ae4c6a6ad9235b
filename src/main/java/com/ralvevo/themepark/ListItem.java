/*
 * Holds one row of the tourist list: its attraction, whether the player's level opens it, its
 * content-space rectangle, and the display strings that TouristListPanel fills in and draws.
 */
package com.ralvevo.themepark;

import android.graphics.RectF;

public final class ListItem {
    final TouristListPanel host;
    public boolean  unlocked;
    public RectF    bounds;
    public Attraction zone;
    public String   levelText;
    public String   nameText;
    public String   priceText;
    public String   rewardText;

    public ListItem(TouristListPanel panel) {
        this.host       = panel;
        this.zone       = null;
        this.unlocked   = false;
        this.bounds     = new RectF();
        this.levelText  = "";
        this.nameText   = "";
        this.priceText  = "";
        this.rewardText = "";
    }
}
