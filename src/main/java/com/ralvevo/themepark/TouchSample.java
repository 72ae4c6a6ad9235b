/*
 * One drag move sample; a time of zero marks an empty slot.
 */
package com.ralvevo.themepark;

final class TouchSample {
	public long time;
	public float dx, dy;
	public TouchSample() {
		this.time = 0;
		this.dx = 0;
		this.dy = 0;
	}
}
