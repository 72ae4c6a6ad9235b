package com.ralvevo.themepark;

import android.graphics.Rect;

/**
 * One park expansion step (field_expands): the tile area open at that expand level.
 */
public final class HitArea {
	final GameDataLoader owner;

	public int expandLevel;
	public final Rect area = new Rect();
	public int objectCode;
	// Copied from the expand object; bit n set = available in theme n
	public int themeMask;

	public HitArea(GameDataLoader owner) {
		this.owner = owner;
	}
}
