package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * A touch notice drawn above a placed item. data is set only for timed notices (it carries
 * time_display); the hit bounds only for touchable ones.
 */
final class FieldNotice {
	final FieldManager owner;
	public PlacedItem item = null;
	public Bundle data = null;
	public float left;
	public float top;
	public float width;
	public float height;
	public float hitLeft;
	public float hitTop;
	public float hitRight;
	public float hitBottom;
	// Helper photo of a code-14 notice, kept once loaded (FieldEditScene draw pass)
	public Bitmap thumbnail = null;

	FieldNotice(FieldManager owner) {
		this.owner = owner;
	}
}
