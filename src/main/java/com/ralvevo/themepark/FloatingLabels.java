/*
 * Keeps a list of short-lived labels drawn over the park: reward numbers that rise and fade over
 * three seconds, and tinted icons that rise with a sideways sway and fade out in their last
 * second. addRewardLabel and addIconLabel append to the list. draw renders each live entry every
 * frame and marks those older than their duration as expired, and removeExpired later takes them
 * off the list. All list access locks the list itself. Reward labels need setActivity so their
 * bitmaps can be fetched, and icon labels need setLayers before they are drawn.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.FloatMath;

import java.util.Iterator;
import java.util.LinkedList;

public final class FloatingLabels {
	/**
	 * Reward label kinds: the four gold kinds pair one of two bitmaps with one of two prefixes,
	 * and XP uses its own bitmap.
	 */
	public static int typeGoldA = 1;
	public static int typeGoldB = 2;
	public static int typeGoldC = 3;
	public static int typeGoldD = 4;
	public static int typeXp = 5;
	/**
	 * Reward labels live riseDuration ms. Icon labels live until fadeEnd and are fully opaque
	 * until fadeStart.
	 */
	private static long riseDuration = 3000L;
	private static long fadeStart = 4000L;
	private static long fadeEnd = 5000L;
	private ActivityMain activity = null;
	/**
	 * Multiplies every rise and sway distance, so 0 keeps labels still.
	 */
	private float speedScale = 0.0F;
	private Paint paint = new Paint();
	private Sprite iconLayer = null;
	private Sprite glowLayer = null;
	private LinkedList items = new LinkedList();
	
	public FloatingLabels() {
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}
	
	public final void setActivity(ActivityMain main) {
		activity = main;
	}
	
	public final void setSpeedScale(float scale) {
		speedScale = scale;
	}
	
	public final void setLayers(Sprite icon, Sprite glow) {
		iconLayer = icon;
		glowLayer = glow;
	}
	
	public final void clear() {
		synchronized (items) {
			items.clear();
		}
	}
	
	/**
	 * Does nothing for a zero value, a missing activity or UI manager, an unknown type or a
	 * missing bitmap. indexY stacks labels downward by whole bitmap heights.
	 */
	public final void addRewardLabel(long time, float postionX, float postionY, int val, int type, int indexY) {
		NumberSprite number = null;
		Bitmap source = null;
		if (val != 0) {
			GameScene uiManager;
			Bitmap image;
			
			if (activity != null) {
				uiManager = activity.getUiManager();
			} else {
				uiManager = null;
			}
			
			if (uiManager != null) {
				if (type == typeGoldA) {
					image = uiManager.getBitmap(R.drawable.ui_play_number_gold01);
					if (image != null) {
						number = new NumberSprite(image, 13);
						number.setPrefix(new byte[] { 10, 11 });
					}
				} else if (type == typeGoldB) {
					image = uiManager.getBitmap(R.drawable.ui_play_number_gold02);
					if (image != null) {
						number = new NumberSprite(image, 13);
						number.setPrefix(new byte[] { 10, 11 });
					}
				} else if (type == typeGoldC) {
					image = uiManager.getBitmap(R.drawable.ui_play_number_gold01);
					if (image != null) {
						number = new NumberSprite(image, 13);
						number.setPrefix(new byte[] { 10, 12 });
					}
				} else if (type == typeGoldD) {
					image = uiManager.getBitmap(R.drawable.ui_play_number_gold02);
					if (image != null) {
						number = new NumberSprite(image, 13);
						number.setPrefix(new byte[] { 10, 12 });
					}
				} else if (type == typeXp) {
					image = uiManager.getBitmap(R.drawable.ui_play_number_xp);
					if (image != null) {
						number = new NumberSprite(image, 12);
						number.setPrefix(new byte[] { 10, 11 });
					}
				} else {
					image = source;
				}
			} else {
				image = source;
			}
			
			if ((image != null) && (number != null)) {
				// For example indexY 1 with a 30-pixel-high bitmap places this label 30 pixels
				// below the first one.
				postionY += image.getHeight() * indexY;
				number.setCentered();
				number.setValue(val);
				FloatingLabel label = new FloatingLabel(this);
				label.x = postionX;
				label.y = postionY;
				label.startTime = time;
				label.duration = riseDuration;
				label.number = number;
				synchronized (items) {
					items.add(label);
				}
			}
		}
	}
	
	/**
	 * phase is a fraction of a full turn: 0.25 becomes about 1.57 radians of sway offset, so icons
	 * added together do not swing in step.
	 */
	public final void addIconLabel(long time, float posX, float posY, int color, float phase, float wobble) {
		FloatingLabel label = new FloatingLabel(this);
		label.x = posX;
		label.y = posY;
		label.startTime = time;
		label.duration = fadeEnd;
		label.colorFilter = ParkUtils.createTintFilter(color);
		label.angle = (float) (2.0F * phase * 3.141592653589793D);
		label.wobble = wobble;
		synchronized (items) {
			items.add(label);
		}
	}
	
	/**
	 * Removes at most one expired label per call, the first found, so several expired labels take
	 * several calls to clear.
	 */
	public final void removeExpired() {
		synchronized (items) {
			int i = 0;
			int size = items.size();
			while (i < size) {
				if (((FloatingLabel) items.get(i)).expired) {
					items.remove(i);
					break;
				}
				i += 1;
			}
		}
	}
	
	public final void draw(Canvas canvas, long timestamp, float zoom, float pivotX, float pivotY) {
		float drawX = 0.0F;
		float drawY = 0.0F;
		synchronized (items) {
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				FloatingLabel label = (FloatingLabel) iterator.next();
				long age = timestamp - label.startTime;
				// Expired labels are skipped here but stay in the list until removeExpired drops
				// them.
				if (age > label.duration) {
					label.expired = true;
				} else {
					drawX = label.x;
					// The label climbs 0.02 pixels per millisecond times speedScale. At speedScale
					// 1 that is 60 pixels after 3000 ms.
					drawY = label.y - speedScale * (0.02F * age);
					if (label.number != null) {
						// Only number labels are mapped through ParkUtils.lerp toward the pivot.
						// Icons use setScalePivot on the sprite instead.
						drawX = ParkUtils.lerp(drawX, pivotX, zoom);
						drawY = ParkUtils.lerp(drawY, pivotY, zoom);
						// Linear fade over the whole lifetime: at 1500 ms of a 3000 ms label alpha
						// is 127.
						int alpha = (int) (255.0F * (1.0F - (float) age / label.duration));
						label.number.getPaint().setAlpha(alpha);
						label.number.setPosition(drawX, drawY);
						label.number.draw(canvas, timestamp);
					}
					// Icon labels assume iconLayer and glowLayer were set by setLayers; the glow
					// shares the icon's position and alpha but not its tint.
					if (label.colorFilter != null) {
						Sprite icon = iconLayer;
						Sprite glow = glowLayer;
						float iconX = drawX - icon.getWidth() * 0.5F;
						float iconY = drawY - icon.getHeight();
						// Wobble adds extra rise on top of the shared rise of the label.
						iconY -= label.wobble * age * 0.05F * speedScale;
						// Sideways sway of up to 10 * speedScale pixels, taking about 1.9 s per
						// full swing.
						iconX += FloatMath.sin((float) age / 300.0F + label.angle) * 10.0F * speedScale;
						icon.setPosition(iconX, iconY);
						icon.setScalePivot(zoom, pivotX, pivotY);
						int alpha = 255;
						// Between 4000 and 5000 ms alpha falls from 255 to 0. At 4500 ms it is 255
						// - 127 = 128.
						if (age > fadeStart) {
							alpha = Math.max(Math.min(255 - (int) (255.0F * (age - fadeStart) / (fadeEnd - fadeStart)), 255), 0);
						}
						Paint iconPaint = icon.getPaint();
						iconPaint.setAlpha(alpha);
						iconPaint.setColorFilter(label.colorFilter);
						icon.draw(canvas, timestamp);
						Paint glowPaint = glow.getPaint();
						glowPaint.setAlpha(alpha);
						glow.setPosition(iconX, iconY);
						glow.setScalePivot(zoom, pivotX, pivotY);
						glow.draw(canvas, timestamp);
					}
				}
			}
		}
	}
}
