/*
 * Drawable holding one bitmap plus position, scale, pivot and an optional Android view Animation,
 * drawn through a Matrix rebuilt every frame. draw is the per-frame entry point: it handles
 * blinking, asks getFrame for the bitmap, applies the animation transform as the restart, looping
 * and removeWhenDone flags direct, then hands off to drawFrame. Subclasses override getFrame to
 * supply changing bitmaps and drawFrame to draw their own way. The timeDelta given to draw is used
 * as an absolute clock: start times are stored from it and subtracted.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Sprite {
	
	/* === Fields === */
	
	private Bitmap bitmap = null;
	protected boolean visible = true;
	private boolean looping = false;
	/**
	 * Set by restart; the next draw with an animation takes that time as the animation start.
	 */
	private boolean restartPending = false;
	/**
	 * When true, the sprite hides itself once its animation runs past its duration; show sets it
	 * and setAnimation clears it.
	 */
	private boolean removeWhenDone = false;
	/**
	 * When positive and already passed, draw flips visibility once and clears it.
	 */
	private long blinkUntil = 0;

	protected float x = 0.0f;
	protected float y = 0.0f;
	protected float scaleX = 1.0f;
	protected float scaleY = 1.0f;
	private float rotation = 0.0f;
	
	protected float scale = 1.0f;
	/**
	 * Scale pivot stored relative to x and y by setScalePivot.
	 */
	protected float pivotX = 0.0f;
	protected float pivotY = 0.0f;

	
	protected Matrix matrix = new Matrix();
	/**
	 * Stays null until getPaint creates one; drawing passes it as is.
	 */
	protected Paint paint = null;
	
	private Animation animation = null;
	private Transformation transformation = null;
	/**
	 * 0 means the animation is not running, so a newly set animation plays only after restart.
	 */
	private long animationStart = 0;
	private long animationDuration = 0;
	
	
	/* === Lifecycle === */
	
	public Sprite(Bitmap bitmap) {
		super();
		this.bitmap = bitmap;
	}

	
	/* === Image Methods === */
	
	public void setBitmap(Bitmap bitmap) {
		// Only clearing recycles the old bitmap; replacing it with another bitmap leaves the old
		// one unrecycled.
		if (bitmap == null && this.bitmap != null)
			this.bitmap.recycle();
		this.bitmap = bitmap;
	}
	
	public boolean hasBitmap() {
		return (bitmap != null);
	}
	
	protected Bitmap getFrame(long timeDelta) {
		return bitmap;
	}
	
	public int getWidth() {
		return (bitmap != null) ? bitmap.getWidth() : 0;
	}
	
	public int getHeight() {
		return (bitmap != null) ? bitmap.getHeight() : 0;
	}
	
	
	/* === Manipulation === */
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public final boolean isVisible() {
		return visible;
	}

	public final void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final void setCenter(float x, float y) {
		this.x = x - getWidth() * 0.5f;
		this.y = y - getHeight() * 0.5f;
	}
	
	public final float getX() {
		return x;
	}
	
	public final float getY() {
		return y;
	}
	
	public final float getCenterX() {
		return x + getWidth() * 0.5f;
	}
	
	public final float getCenterY() {
		return y + getHeight() * 0.5f;
	}
	
	public final void setScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// The && binds before ||, so filtering turns on for any real scaling, while no scale or a
		// plain horizontal mirror (-1, 1) keeps it off; once on, it is never turned off here.
		if (this.scaleX != 1.0f && this.scaleX != -1.0f || this.scaleY != 1.0f)
			getPaint().setFilterBitmap(true);
	}
	
	public final void setScalePivot(float scale, float pivotX, float pivotY) {
		this.scale = scale;
		// The pivot is given in screen coordinates and kept relative to the current position, so
		// it moves with the sprite.
		this.pivotX = pivotX - x;
		this.pivotY = pivotY - y;
	}
	
	public final Paint getPaint() {
		if (paint == null)
			paint = new Paint();
		return paint;
	}
	
	public final void setAnimation(Animation animation) {
		this.animation = animation;
		if (this.animation != null) {
			// The sprite's own size is passed as both object and parent size, so relative
			// animation values refer to the bitmap.
			this.animation.initialize(getWidth(), getHeight(), getWidth(), getHeight());
			this.animationDuration = this.animation.computeDurationHint();
			this.removeWhenDone = false;
			if (this.transformation == null)
				this.transformation = new Transformation();
		}
	}
	
	public final void enableLooping() {
		this.looping = true;
	}
	
	public final void show() {
		this.visible = true;
		this.removeWhenDone = true;
	}
	
	public final void restart() {
		this.restartPending = true;
	}
	
	public final boolean containsPoint(float x, float y) {
		// Edges count as inside: a 10x10 sprite at 0,0 contains the point (10, 10).
		return
			!(x < this.x) &&
			!(x > this.x + getWidth()) &&
			!(y < this.y) &&
			!(y > this.y + getHeight());
	}
	
	
	/* === Frame Step === */
	
	public final void draw(Canvas canvas, long timeDelta) {
		if (blinkUntil > 0 && blinkUntil < timeDelta) {
			blinkUntil = 0;
			setVisible(! visible);
		}
		
		if (visible) {
			Bitmap frame = getFrame(timeDelta);
			if (frame != null) {
				matrix.reset();
				matrix.preTranslate(x, y);
				
				if (animation != null) {
					// start animation?
					if (restartPending) {
						animationStart = timeDelta;
						restartPending = false;
					}
					// animation started?
					if (animationStart > 0) {
						long activeTime = timeDelta - animationStart;
						if (activeTime >= 0) {
							// repeat animation?
							if (looping && animationDuration < activeTime) {
								// Looping example: duration 500, start 1000 and time 1600 give 600
								// active, so start moves to 1500 and active becomes 100; if more
								// than one whole cycle was missed, the animation restarts from
								// now.
								activeTime -= animationDuration;
								animationStart += animationDuration;
								if (animationDuration < activeTime) {
									animationStart = timeDelta;
									activeTime = 0;
								}
							}
							// animation ended?
							if (animationDuration < activeTime) {
								// Past its end the animation stops until restart; with
								// removeWhenDone the sprite hides and this frame draws nothing.
								animationStart = 0;
								if (removeWhenDone) {
									visible = false;
									frame = null;
									removeWhenDone = false;
								}
							} else {
								// animation still running...
								animation.setStartTime(animationStart);
								animation.getTransformation(timeDelta, transformation);
								// Pre-concatenated after the position translate, so the animation
								// works in the sprite's local coordinates.
								matrix.preConcat(transformation.getMatrix());
							}
						}
					}
				}
			}
			// drawFrame runs even when frame is null, so subclasses can draw from their own data.
			drawFrame(canvas, frame);
		}
	}
	
	protected void drawFrame(Canvas canvas, Bitmap frame) {
		if (frame != null) {
			
			// Every step pre-concatenates, so points are scaled by scaleX and scaleY about the
			// centre first, then rotated about the centre, then scaled by scale about the pivot,
			// then moved by the animation, and last translated to x, y.
			if (scale != 1.0f)
				matrix.preScale(scale, scale, pivotX, pivotY);
			
			// incase we have to rotate
			if (rotation != 0)
				matrix.preRotate(rotation, getWidth() * 0.5f, getHeight() * 0.5f);

			if (scaleX != 1.0f || scaleY != 1.0f)
				matrix.preScale(scaleX, scaleY, getWidth() * 0.5f, getHeight() * 0.5f);

			canvas.drawBitmap(frame, matrix, paint);
		}
	}

}
