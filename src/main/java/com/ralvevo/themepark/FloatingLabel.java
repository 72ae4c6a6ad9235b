/*
 * Holds one floating label's state: position, start time and lifetime, plus either a number sprite
 * or a tint filter with sway angle and wobble, which FloatingLabels reads when drawing.
 */
package com.ralvevo.themepark;

import android.graphics.ColorMatrixColorFilter;

final class FloatingLabel {
	final FloatingLabels manager;
	boolean expired;
	float x;
	float y;
	long startTime;
	long duration;
	NumberSprite number;
	ColorMatrixColorFilter colorFilter;
	float angle;
	float wobble;
	
	FloatingLabel(FloatingLabels labels) {
		manager = labels;
		expired = false;
		x = 0.0F;
		y = 0.0F;
		startTime = 0L;
		duration = 0L;
		number = null;
		colorFilter = null;
		angle = 0.0F;
		wobble = 0.0F;
	}
}
