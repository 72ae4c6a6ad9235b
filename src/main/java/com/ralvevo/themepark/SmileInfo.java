/*
 * Holds balloon timing, count and XP and money drops for one level, plus a friend-prefixed set of
 * the same values; owner is the GameDataLoader passed in.
 */
package com.ralvevo.themepark;

/**
 * Smile (balloon) settings of one level (smile_system); GameDataLoader.getSmileInfo(level).
 */
public final class SmileInfo {
	final GameDataLoader owner;

	public int smileTime;
	public int smileNumber;
	public int dropXp;
	public int dropMoney;
	public int friendSmileTime;
	public int friendSmileNumber;
	public int friendDropXp;
	public int friendDropMoney;

	public SmileInfo(GameDataLoader owner) {
		this.owner = owner;
	}
}
