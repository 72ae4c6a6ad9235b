/*
 * Animates a reward coin that pops up from a point, falls back to its start height and then waits
 * to be tapped or to time out, at which point it spawns floating reward labels. Its state moves
 * from idle to launching to flying to finished. start moves an idle coin to launching and picks
 * its sprite and sideways speed. updateAndDraw moves it along its arc and switches it to flying
 * when it lands. landAndReward finishes a flying coin. The ten-second timeout is checked only
 * inside start, so it fires only when start is called again.
 */
package com.ralvevo.themepark;

import android.graphics.Canvas;

public final class CoinJumper {
	private static int STATE_IDLE = 0;
	private static int STATE_LAUNCHING = 1;
	private static int STATE_FLYING = 2;
	private static int STATE_FINISHED = 3;
	/**
	 * Milliseconds a landed coin may wait before start lands it automatically, counted from the
	 * moment it landed.
	 */
	private static long LANDING_TIMEOUT = 10000L;
	public int state = STATE_IDLE;
	public long stateTime = 0L;
	public float scale = 0.0F;
	public float x = 0.0F;
	public float y = 0.0F;
	public Sprite sprite = null;
	/**
	 * Horizontal speed in pixels per second while launching, chosen in start.
	 */
	private float velocityX = 0.0F;
	public int goldAmount = 0;
	public int xpAmount = 0;
	public String label = null;
	
	private CoinJumper() {
	}
	
	public static CoinJumper create(float scale, float posX, float posY) {
		CoinJumper jumper = new CoinJumper();
		jumper.scale = scale;
		jumper.x = posX;
		jumper.y = posY;
		return jumper;
	}
	
	public final boolean isFinished() {
		return state == STATE_FINISHED;
	}
	
	/**
	 * Gold and XP are mutually exclusive here: setting one zeroes the other.
	 */
	public final void setGoldAmount(int amount) {
		goldAmount = amount;
		xpAmount = 0;
	}
	
	public final void setXpAmount(int amount) {
		goldAmount = 0;
		xpAmount = amount;
	}
	
	/**
	 * Acts only on a flying coin, so repeated calls or a tap on a launching coin give no second
	 * reward.
	 */
	public final void landAndReward(ApplicationMain app, long time) {
		if (state == STATE_FLYING) {
			stateTime = time;
			state = STATE_FINISHED;
			int i = 0;
			if (goldAmount > 0) {
				app.floatingLabels.addRewardLabel(time, x, y, goldAmount, FloatingLabels.typeGoldA, 0);
				// Row index 1 makes the XP label sit one bitmap height below the gold label when
				// both amounts are set.
				i = 1;
			}
			
			if (xpAmount > 0) {
				app.floatingLabels.addRewardLabel(time, x, y, xpAmount, FloatingLabels.typeXp, i);
			}
		}
	}
	
	public final boolean containsPoint(float pointX, float pointY, float zoom) {
		boolean flag = false;
		if (state == STATE_FLYING) {
			// Half-width of the square hit box, for example 50 * 1.0 * 2.0 = 100 pixels either
			// side of the centre, giving a 200-pixel box.
			float f = 50.0F * scale * zoom;
			if ((x - f <= pointX) && (pointX <= x + f) && (y - f <= pointY) && (pointY <= f + y)) {
				flag = true;
			}
			
		}
		return flag;
	}
	
	public final void start(long time, ApplicationMain app) {
		if (state == STATE_IDLE) {
			if (goldAmount > 0) {
				// If both amounts are zero the sprite stays null and the coin runs its states
				// without drawing anything.
				sprite = app.gameDataLoader.imageSlotA;
			} else if (xpAmount > 0) {
				sprite = app.gameDataLoader.imageSlotB;
			}
			
			stateTime = time;
			// Subtracting half of the 700 * scale range centres the speed around zero, so the coin
			// drifts left or right by up to about 350 * scale pixels per second.
			velocityX = (ParkUtils.nextRandom((int) (700.0F * scale)) - 350.0F * scale);
			state = STATE_LAUNCHING;
		}
		
		if ((state == STATE_FLYING) && (time - stateTime > LANDING_TIMEOUT)) {
			landAndReward(app, time);
		}
	}
	
	public final void updateAndDraw(Canvas canvas, long timestamp, float zoom, float pivotX, float pivotY) {
		// The check reduces to launching or flying, so idle and finished coins are not drawn.
		if ((state != STATE_IDLE) && (state != STATE_FINISHED) && ((state == STATE_LAUNCHING) || (state == STATE_FLYING))) {
			float offsetY = 0.0F;
			float posX = x;
			float posY = y;
			
			if (state == STATE_LAUNCHING) {
				// Time since launch in seconds; a zero or negative value leaves the coin drawn at
				// its start point.
				float elapsed = (float) (timestamp - stateTime) / 1000.0F;
				if (elapsed > 0.0F) {
					// Ballistic arc; the coin lands once it falls back below its start height
					float rise = (-800.0F * scale + 4.9F * elapsed * 380.0F * scale) * elapsed;
					boolean landed = false;
					if (rise > 0.0F) {
						landed = true;
					} else {
						offsetY = rise;
					}
					
					posX = x + elapsed * velocityX;
					posY = offsetY + y;
					// On landing offsetY stays 0, so the coin snaps back to its start height,
					// shifted sideways, and that point becomes its resting position.
					if (landed) {
						x = posX;
						y = posY;
						stateTime = timestamp;
						state = STATE_FLYING;
					}
				}
			}
			
			if (sprite != null) {
				sprite.setCenter(posX, posY);
				sprite.setScalePivot(zoom, pivotX, pivotY);
				sprite.draw(canvas, timestamp);
			}
		}
	}
}
