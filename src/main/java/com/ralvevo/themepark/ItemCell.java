package com.ralvevo.themepark;

import android.graphics.RectF;

/**
 * One cell of a build-menu tab (BuildScene): the object or cash product it offers, its texts and
 * its bounds in content coordinates.
 */
final class ItemCell {
    public int id;
    public Attraction objectDef;
    public ItemData imageData;
    public RectF bounds = new RectF();
    public boolean locked;
    public boolean unlocked;
    public boolean purchasable;
    public boolean hasLabel;
    public boolean cashPrice;
    public boolean goldPrice;
    public boolean garuPrice;
    public String label;
    public String priceText;
    public String countText;
    public String levelText;
    public String extraText;
    public String primaryText;
    public String secondaryText;
    public String primarySub;
    public String secondarySub;
    public String timeText;
    public String costText;
    public String costSubText;
}
