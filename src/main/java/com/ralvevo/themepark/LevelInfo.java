/*
 * Holds one level's row: the experience it demands, gold and cash bonuses, tourist number, four
 * unlock codes and four bonus item code-and-count pairs. owner is the GameDataLoader passed in.
 */
package com.ralvevo.themepark;

/**
 * One player level (level_system); GameDataLoader.getLevelInfo(level).
 */
public final class LevelInfo {
	final GameDataLoader owner;

	public int level;
	public int demandExp;
	public int bonusGold;
	public int bonusCash;
	public int touristNumber;
	public int unlockItem1Code;
	public int unlockItem2Code;
	public int unlockItem3Code;
	public int unlockItem4Code;
	public int bonusItem1Code;
	public int bonusItem1Num;
	public int bonusItem2Code;
	public int bonusItem2Num;
	public int bonusItem3Code;
	public int bonusItem3Num;
	public int bonusItem4Code;
	public int bonusItem4Num;

	public LevelInfo(GameDataLoader owner) {
		this.owner = owner;
	}
}
