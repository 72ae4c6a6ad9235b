/*
 * Holds per-row state for a BuildScene: a state starting at MODE_NONE, an item list, slots left
 * null until set, an index and x and y offsets. The byte constructor ignores its argument.
 */
package com.ralvevo.themepark;

import java.util.ArrayList;

final class PanelRow {
    final BuildScene panel;
    public int state;
    public ArrayList items;
    public ItemCell[] slots;
    public int index;
    public float offsetX;
    public float offsetY;

    private PanelRow(BuildScene panel) {
        this.panel = panel;
        this.state = BuildMenuScreen.MODE_NONE;
        this.items = new ArrayList();
        this.slots = null;
        this.index = 0;
        this.offsetX = 0f;
        this.offsetY = 0f;
    }

    PanelRow(BuildScene panel, byte i) {
        this(panel);
    }
}
