package com.ralvevo.themepark;

/**
 * One cash shop product (cash_table), kept in GameDataLoader.cashProducts by code.
 */
public final class ItemData {
	final GameDataLoader owner;

	public int code;
	public String market;
	public int iconId;
	public int bonusIconId;
	public String productId;
	public String name;
	public float bonusMultiplier;
	public float dollar;
	public int gameMoney;
	public int cash;
	public Sprite iconSprite = null;

	public ItemData(GameDataLoader owner) {
		this.owner = owner;
	}
}
