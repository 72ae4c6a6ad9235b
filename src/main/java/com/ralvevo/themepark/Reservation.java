/*
 * Records one reservation held by a PlacedItem: a tile, a slot, a target item and whether the
 * target is special.
 */
package com.ralvevo.themepark;

public final class Reservation {
	final PlacedItem owner;
	public int x;
	public int y;
	public int slot;
	public PlacedItem target;
	public boolean isSpecial;
	
	public Reservation(PlacedItem item) {
		owner = item;
		x = -1;
		y = -1;
		slot = 4;
		target = null;
		isSpecial = false;
	}
}
