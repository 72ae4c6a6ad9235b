package com.ralvevo.themepark;

/**
 * One operating slot of a ride or store (game_operating), kept in Attraction.operatingSlots.
 */
public final class ItemPart {
	final GameDataLoader owner;

	public Attraction attraction = null;
	public int slotNumber;
	public int openLevel;
	// Seconds (operating_time minutes x 60)
	public int operatingTime;
	public int stealTime;
	public int cashHarvest;
	public int costGold;
	public int costTourist;
	public int incomeGold;
	public int incomeTourist;
	public int incomeXp;

	public ItemPart(GameDataLoader owner) {
		this.owner = owner;
	}
}
