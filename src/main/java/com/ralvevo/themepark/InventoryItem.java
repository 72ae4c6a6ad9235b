package com.ralvevo.themepark;

/**
 * One stack of stored objects in the player's inventory ("player_inventory").
 */
final class InventoryItem {
	final ParkSession session;
	public int code;
	public int count;
	public Attraction objectDef;
	// Build-menu tab the stack was last sorted into (0 = not yet)
	public int row;

	InventoryItem(ParkSession session) {
		this.session = session;
	}
}
