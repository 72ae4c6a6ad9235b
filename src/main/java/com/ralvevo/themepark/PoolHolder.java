/*
 * Holds a count, a size and a slot array sized by maxTouchPoints.
 */
package com.ralvevo.themepark;

public final class PoolHolder
{
    public int        count = 0;
    public int        size  = 0;
    public PoolSlot[] slots = new PoolSlot[SurfaceViewMain.maxTouchPoints];
}
