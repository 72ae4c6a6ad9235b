/*
 * Describes one road or path piece: its Attraction type, rotation, link indices, timing and sprite
 * positions. It picks the sprite for its rotation and checks through PlacedItem neighbour links
 * whether its left or right side connects.
 */
package com.ralvevo.themepark;

public final class RoadLink {
	private Attraction itemType = null;
	public int rotation = -1;
	public int leftIndex = -1;
	public int rightIndex = -1;
	public boolean linked = false;
	public long startTime = 0L;
	public long endTime = 0L;
	public long lastUpdate = 0L;
	public long nextTick = 0L;
	public long timeOffset = 0L;
	public int columnIndex = -1;
	public int rowIndex = -1;
	public float spriteX = 0.0F;
	public float y = 0.0F;
	public float spriteY = 0.0F;
	public float smileX = 0.0F;
	public float smileY = 0.0F;
	public float alpha = 0.0F;
	
	private RoadLink(Attraction item) {
		itemType = item;
	}
	
	public static RoadLink create(Attraction item) {
		return new RoadLink(item);
	}
	
	public final Attraction getItem() {
		return itemType;
	}
	
	/**
	 * Rotations 2 and 3 use the type's extra sprite and 0 and 1 its main sprite. Any other
	 * rotation, including the default -1, gives null.
	 */
	public final Sprite getTerrain() {
		if (itemType != null) {
			if ((rotation == 2) || (rotation == 3)) {
				return itemType.extraSprite;
			}
			
			if ((rotation == 0) || (rotation == 1)) {
				return itemType.mainSprite;
			}
		}
		return null;
	}
	
	/**
	 * Example: rotation 0 gives left 3 and right 1, and rotation 3 gives left 2 and right 0.
	 */
	public final int getLeftDirection() {
		return (rotation + 4 - 1) % 4;
	}
	
	public final int getRightDirection() {
		return (rotation + 1) % 4;
	}
	
	/**
	 * True only when the resolved item has a neighbour on this piece's left side.
	 */
	public final boolean hasLeftLink(PlacedItem neighbour) {
		neighbour = resolveNeighbour(neighbour);
		return (neighbour != null) && (neighbour.getNeighbour(getLeftDirection()) != null);
	}
	
	public final boolean hasRightLink(PlacedItem neighbour) {
		neighbour = resolveNeighbour(neighbour);
		return (neighbour != null) && (neighbour.getNeighbour(getRightDirection()) != null);
	}
	
	/**
	 * For rotation 2 with leftIndex 0, or rotation 3 with rightIndex 0, it steps one neighbour
	 * further in the rotation's direction first. The argument must then be non-null, though the
	 * result may be null.
	 */
	private PlacedItem resolveNeighbour(PlacedItem neighbour) {
		if ((rotation == 2) && (leftIndex == 0)) {
			neighbour = neighbour.getNeighbour(rotation);
		} else if ((rotation == 3) && (rightIndex == 0)) {
			neighbour = neighbour.getNeighbour(rotation);
		}
		return neighbour;
	}
}
