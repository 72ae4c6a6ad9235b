package com.ralvevo.themepark;

public final class ParkLayout {
    final ParkGame host;
    public Attraction   current;
    public Attraction[]  themes;
    public Attraction[]  unlockedThemes;
    public String[]     labels;
    public Sprite       header;
    public Sprite       footer;
    public Sprite       background;
    public Sprite       overlay;
    public Sprite       scrollbar;
    public Sprite       closeButton;
    public Sprite       tooltip;
    public int          selected;

    /**
     * All three slot arrays have ParkGame.MAX_GIFT_SLOTS entries, so one index reaches a
     * theme, its unlocked theme and its label together. Selection starts at zero and every sprite
     * starts null.
     */
    public ParkLayout(ParkGame owner) {
        this.host           = owner;
        this.selected       = 0;
        this.themes         = new Attraction[ParkGame.MAX_GIFT_SLOTS];
        this.unlockedThemes = new Attraction[ParkGame.MAX_GIFT_SLOTS];
        this.labels         = new String[ParkGame.MAX_GIFT_SLOTS];
        this.current        = null;
        this.header         = null;
        this.footer         = null;
        this.background     = null;
        this.overlay        = null;
        this.scrollbar      = null;
        this.closeButton    = null;
        this.tooltip        = null;
    }
}
