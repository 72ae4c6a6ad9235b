package com.ralvevo.themepark;

/**
 * One item-inventory slot; the list always holds inventorySlotCount of them.
 */
final class FieldSlot {
	final ParkSession session;
	public int index;

	FieldSlot(ParkSession session) {
		this.session = session;
	}
}
