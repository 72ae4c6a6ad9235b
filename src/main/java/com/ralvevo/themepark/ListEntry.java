package com.ralvevo.themepark;

/**
 * One park theme (theme_config), kept in GameDataLoader.themesByNumber and themesByName.
 */
public final class ListEntry {
	final GameDataLoader owner;

	public int number;
	public String name;
	public int unlockLevel;
	// Object codes of the floor tiles
	public int groundTile;
	public int backgroundTile;

	public ListEntry(GameDataLoader owner) {
		this.owner = owner;
	}
}
