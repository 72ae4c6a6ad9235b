/*
 * Holds an integer id with float x and y coordinates.
 */
package com.ralvevo.themepark;

public final class PoolSlot
{
    public int   id = 0;
    public float x  = 0F;
    public float y  = 0F;
}
