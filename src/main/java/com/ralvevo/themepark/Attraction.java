package com.ralvevo.themepark;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * One game object type from game_object_android (GameDataLoader.gameObjects, keyed by code).
 * Field names follow the XML attributes the loader reads.
 */
public final class Attraction {
	final GameDataLoader owner;

	public int code;
	public String name;
	public int category;
	public int themeMask;
	public String menuLocation;
	public float imageWidth;
	public float imageHeight;
	public float balloonIconPosition;
	public int tileWidth;
	public int tileHeight;
	// Door tiles of rides and stores; -1 = no door
	public int doorInX = -1;
	public int doorInY = -1;
	public int doorOutX = -1;
	public int doorOutY = -1;

	public int iconId;
	public int bonusIconId;
	public int imageFrontId;
	public int imageBackId;
	public int soundId;
	public int zwoptexImageId;
	public int zwoptexPlistId;
	public int zwoptexImageBId;
	public int zwoptexPlistBId;
	public int zwoptexImageBoardingId;
	public int zwoptexPlistBoardingId;
	public int animationDelayTime;
	public int animationDelayTimeBoarding;
	public int animationDelayTimeSection;
	public int animationPlayTime;

	public float bonusMultiplier;
	public int priceGold;
	public int priceCash;
	public int buyingXp;
	public float buyingTouristPoint;
	public int buyingMinimumLevel;
	public int touristNeed;
	public int refundGold;
	public int cashBuild;
	public int cashFix;
	// Minutes (build_time hours x 60)
	public int buildTime;
	public int durableZeroTime;
	public int durableFixTime;
	public int durableFixCost;
	public int bonusFriendHelpGold;
	public int bonusFriendHelpXp;
	public int bonusFriendHelpTourist;

	public boolean roadEast;
	public boolean roadSouth;
	public boolean roadWest;
	public boolean roadNorth;
	public boolean directionChange;
	public boolean canBuildContinuous;
	public boolean buyingLimit;
	public int roadRowIndex;
	public int randomDelay;
	public int color;

	// Operating slots (ItemPart), numbered 1, 2, 3 in list order; null for objects without any
	public ArrayList operatingSlots = null;

	public Sprite iconSprite = null;
	public Sprite mainSprite = null;
	public Sprite extraSprite = null;
	// Footprint path cached by the field's draw pass while the type has no sprite
	public Path outline = null;
	// Marked when drawn; the bitmap recycling passes clear it
	public boolean inUse = false;

	public Attraction(GameDataLoader owner) {
		this.owner = owner;
	}
}
