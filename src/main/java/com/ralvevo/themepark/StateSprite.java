/*
 * Draws a sprite whose picture comes from two frame-sheet layers run by a small state machine kept
 * in a SaveData record. With only a primary layer, each frame just advances that layer. With both
 * layers and a record from setStateData, getFrame loads the state, advances it and writes it back:
 * ENTER waits transitionDelay, PLAY_A runs the secondary layer for one loop, WAIT_A waits, PLAY_B
 * runs the primary layer until it has looped frameCount times, WAIT_B waits and PLAY_C runs the
 * secondary layer once more. drawFrame picks the layer and region for the state and clears
 * stateData, so it must be set again before every draw.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.xmlpull.v1.XmlPullParserFactory;

final class StateSprite extends Sprite {
	
	/* === Constants === */
	
    public static int STATE_IDLE = 0;
    private static int STATE_ENTER = 1;
    private static int STATE_PLAY_A = 2;
    private static int STATE_WAIT_A = 3;
    private static int STATE_PLAY_B = 4;
    private static int STATE_WAIT_B = 5;
    private static int STATE_PLAY_C = 6;
    
	/* === Fields === */
	
	private float halfWidth = 0.0f;
	private float halfHeight = 0.0f;
	/**
	 * Handed to the layers when their texture info loads, so it must be set before
	 * loadPrimaryLayer or loadSecondaryLayer.
	 */
	private float scaleFactor = 1.0f;
	
	private SpriteAnimation primaryLayer = null;
    private SpriteAnimation secondaryLayer = null;
    
    private boolean active = false;
    private boolean repeat = false;
    /**
     * Loops the primary layer must finish in PLAY_B; setSecondaryLayer keeps it at least 1.
     */
    private int frameCount = 0;
    private int stopAt = 0;
    private int state = STATE_IDLE;
    /**
     * One delay shared by ENTER, WAIT_A and WAIT_B.
     */
    private long transitionDelay = 0;
    private long stateStartTime = 0;
    
    private SaveData stateData = null;
    
    
	/* === Lifecycle === */
	
	public StateSprite(Bitmap bitmap) {
		super(bitmap);
		if (bitmap != null)
			setHalfSize(getWidth(), getHeight());
	}
	

	/* === Image Methods === */

	@Override
	public final void setBitmap(Bitmap bitmap) {
		
		// release the sprite animations
		if (bitmap == null) {
	        // Clearing the bitmap releases both layers before the base class recycles the bitmap.
	        if (primaryLayer != null)
	        	primaryLayer.release();
	        if (secondaryLayer != null)
	        	secondaryLayer.release();
		}
		
		super.setBitmap(bitmap);
		if (bitmap != null)
			setHalfSize(getWidth(), getHeight());
	}
	
	public final void setHalfSize(float width, float height) {
		halfWidth = width * 0.5f;
		halfHeight = height * 0.5f;
	}

	public final void setScaleFactor(float factor) {
		scaleFactor = factor;
	}
	
	public final void setPrimaryLayer(Bitmap bitmap, long frameDuration) {
        primaryLayer = new SpriteAnimation();
        primaryLayer.setBitmapAndDuration(bitmap, frameDuration);
	}

	public final void setSecondaryLayer(Bitmap bitmap, long frameDuration, long delay, int frameOffset) {
        secondaryLayer = new SpriteAnimation();
        secondaryLayer.setBitmapAndDuration(bitmap, frameDuration);
        transitionDelay = delay;
        frameCount = Math.max(frameOffset, 1);
        // A secondary layer switches the sprite onto the state machine, starting at ENTER.
        state = STATE_ENTER;
	}
	
	public final boolean loadPrimaryLayer(Resources resource, int resourceId, XmlPullParserFactory factory) {
		return (primaryLayer != null) ? primaryLayer.loadTextureInfo(resource, resourceId, factory, scaleFactor) : false;
	}
	
	public final boolean loadSecondaryLayer(Resources resource, int resourceId, XmlPullParserFactory factory) {
		return (secondaryLayer != null) ? secondaryLayer.loadTextureInfo(resource, resourceId, factory, scaleFactor) : false;
	}
	
	public final int getPrimaryCount() {
		return (primaryLayer != null) ? primaryLayer.getFrameCount() : 0;
	}
	
	public final void selectPrimaryFrame(int frame) {
		// Picking a frame by hand works only for a primary-only sprite; with a secondary layer the
		// state machine owns the frames.
		if (secondaryLayer == null && primaryLayer != null)
			primaryLayer.setFrameOffset(frame);
	}
	
	
	/* === State === */
	
	public final void setStateData(SaveData data) {
		stateData = data;
	}
	
	/**
	 * Fills a record for a fresh run, but only when both layers exist: enabled, not repeating,
	 * with start time and secondary fields zeroed. With fireworks it starts in PLAY_B at a random
	 * primary frame and loop count, and if the primary layer has no frames the mode is left as it
	 * was.
	 */
	public final void exportState(SaveData data, boolean fireworks) {
		if (secondaryLayer != null && primaryLayer != null) {
			data.isEnabled = true;
			data.isPaused = false;
			if (fireworks) {
				int totalA = primaryLayer.getFrameCount();
				if (totalA > 0) {
					data.mode = STATE_PLAY_B;
					data.count = ParkUtils.nextRandom(totalA);
					data.level = ParkUtils.nextRandom(frameCount);
				}
			} else {
				data.mode = STATE_ENTER;
			}
			data.startTime = 0;
			data.stage = 0;
			data.elapsed = 0;
			data.index = 0;
		}
	}
	
	public final void exportFinal(SaveData data) {
		if (secondaryLayer != null) {
			data.isPaused = true;
			// Marks the record for a repeat and sets the primary loop count one short of
			// frameCount; e.g. frameCount 3 gives level 2.
			data.level = frameCount - 1;
		}
	}
	
	/* === Frame Step === */
	
	@Override
	protected final Bitmap getFrame(long timeDelta) {
		
		// no secondary layer
		if (primaryLayer != null && secondaryLayer == null) {
			primaryLayer.update(timeDelta);

		} else if (secondaryLayer != null && primaryLayer != null && stateData != null) {
			// prepare state
			active = stateData.isEnabled;
			// Record fields map both ways: isEnabled, isPaused, startTime and mode hold the
			// machine; count, lastTime and level hold the primary layer's frame, start time and
			// loop count; stage, elapsed and index hold the same for the secondary layer.
			repeat = stateData.isPaused;
			stateStartTime = stateData.startTime;
			state = stateData.mode;
			
			// prepare layers
			primaryLayer.setPlaybackState(stateData.count, stateData.lastTime, stateData.level);
			secondaryLayer.setPlaybackState(stateData.stage, stateData.elapsed, stateData.index);

			// normalize
			if (stateStartTime == 0)
				stateStartTime = timeDelta;
			// A stored start of 0 means the current state starts now; a negative delta is clamped
			// to 0.
			long stateDelta = timeDelta - stateStartTime;
			if (stateDelta < 0)
				stateDelta = 0;
			
			if (! active) {
				// A disabled record is held at ENTER with no elapsed time, so with a positive
				// transitionDelay it never leaves ENTER.
				state = STATE_ENTER;
				stateDelta = 0;
			}
			
			// modify state
			if (state == STATE_ENTER && stateDelta >= transitionDelay) {
				// Each waiting state moves on once transitionDelay has passed, restarting the
				// state clock and rewinding the layer that plays next.
				state = STATE_PLAY_A;
				stateStartTime = timeDelta;
				secondaryLayer.reset();
			} else if (state == STATE_WAIT_A && stateDelta >= transitionDelay) {
				// With a repeat, the primary layer resumes with its loop count at frameCount - 1,
				// so PLAY_B lasts only one loop.
				state = STATE_PLAY_B;
				stateStartTime = timeDelta;
				primaryLayer.reset();
				// repeat requested
				if (repeat)
					primaryLayer.setPlaybackState(stateData.count, stateData.lastTime, frameCount - 1);
			} else if (state == STATE_WAIT_B && stateDelta >= transitionDelay) {
				state = STATE_PLAY_C;
				stateStartTime = timeDelta;
				secondaryLayer.reset();
			}
			
			// update running layers
			if (state == STATE_PLAY_A || state == STATE_PLAY_C)
				secondaryLayer.update(timeDelta);
			else if (state == STATE_PLAY_B)
				primaryLayer.update(timeDelta);
			
			// modify state
			if (state == STATE_PLAY_A && secondaryLayer.getLoopCount() > 0) {
				// Completion: a finished secondary loop ends PLAY_A and PLAY_C, and the primary
				// layer reaching frameCount loops ends PLAY_B; e.g. with frameCount 3, PLAY_B ends
				// on the update that reports 3 loops.
				state = STATE_WAIT_A;
				stateStartTime = timeDelta;
				primaryLayer.reset();
			} else if (state == STATE_PLAY_B && primaryLayer.getLoopCount() >= frameCount) {
				state = STATE_WAIT_B;
				stateStartTime = timeDelta;
				secondaryLayer.reset();
			} else if (state == STATE_PLAY_C && secondaryLayer.getLoopCount() > 0) {
				state = STATE_ENTER;
				stateStartTime = timeDelta;
				secondaryLayer.reset();
				// repeat requested
				if (repeat && secondaryLayer != null) {
					// A repeat run ends after PLAY_C by disabling the record and clearing its
					// start time, so the sprite waits at ENTER until isEnabled is set again.
					secondaryLayer.reset();
					state = STATE_ENTER;
					stateStartTime = 0;
					active = false;
					repeat = false;
				}
			}
			
			// put the updates back into the state
			stateData.isEnabled = active;
			stateData.isPaused = repeat;
			stateData.startTime = stateStartTime;
			stateData.mode = state;
			
			stateData.count = primaryLayer.getCurrentFrame();
			stateData.lastTime = primaryLayer.getStartTime();
			stateData.level = primaryLayer.getLoopCount();
			
			stateData.stage = secondaryLayer.getCurrentFrame();
			stateData.elapsed = secondaryLayer.getStartTime();
			stateData.index = secondaryLayer.getLoopCount();
		}

		// The base bitmap is still returned, so Sprite.draw passes it to drawFrame, which draws it
		// under the layer.
		return super.getFrame(timeDelta);
	}
	
	@Override
	protected final void drawFrame(Canvas canvas, Bitmap bitmapUnused) {
		
		// Once the primary layer has looped stopAt times, nothing is drawn, not even the base
		// bitmap.
		if (stopAt > 0 && primaryLayer != null && primaryLayer.getLoopCount() >= stopAt) {
			stateData = null;
			return;
		}
		
		super.drawFrame(canvas, bitmapUnused);
		SpriteAnimation animation = secondaryLayer;
		boolean isBuilding = false;
		
		if (animation != null) {
			
			// Without a state record the secondary layer is shown as in ENTER.
			if (stateData == null )
				state = STATE_ENTER;
			
			// which animation to use in a state
			if (state == STATE_WAIT_A || state == STATE_PLAY_B)
				animation = primaryLayer;
			
			// which animation to use in a state
			if (state == STATE_WAIT_B || state == STATE_PLAY_C)
				isBuilding = true;
		} else {
			animation = primaryLayer;
		}
		
		// something is wrong
		if (animation == null) {
			// Reached only when neither layer exists; the record is cleared as at the normal end.
			stateData = null;
			return;
		}
			
		// get the animation bitmap
		Bitmap bitmap = animation.getBitmap();
		if (bitmap != null) {
			
			// which can have many parts
			ViewTransform current = animation.getCurrentRegion(isBuilding);
			if (current != null) {
				// The region's scaleX and scaleY serve as its on-screen width and height before
				// the sprite's own scale.
				float width = current.scaleX;
				float height = current.scaleY;
				
				if (scale != 1.0f) {
					width *= scale;
					height *= scale;
				}

				// start work
				matrix.reset();
				float centerX = x + halfWidth;
				float centerY = y + halfHeight;
				
				// scale around the pivot
				if (scale != 1.0f) {
					// Moves the centre toward the pivot by the scale; e.g. x 0, halfWidth 50,
					// pivotX 0 and scale 0.5 put the centre at 25.
					centerX = (centerX - (x + pivotX)) * scale + (x + pivotX);
					centerY = (centerY - (y + pivotY)) * scale + (y + pivotY);
				}
				
				float pivotCenterX = current.pivotX * scaleX * scale;
				// The region pivot is scaled like the sprite and its y is negated, so a positive
				// pivotY moves the region up.
				float pivotCenterY = (current.pivotY * scaleY * scale) * -1.0f; // flip
				
				centerX += pivotCenterX;
				centerY += pivotCenterY;
				
				// some things need to be flipped?
				if (scaleX != 1.0f || scaleY != 1.0f)
					matrix.preScale(scaleX, scaleY, centerX, centerY);
				
				// some things are bigger than others
				float left = centerX + (-0.5f) * width;
				float top = centerY + (-0.5f)  * height;
				
				// and the final position
				matrix.preTranslate(left - (current.offsetX * scale), top - (current.offsetY * scale));

				// last step
				if (scale != 1.0f)
					matrix.preScale(scale, scale, 0.0f, 0.0f);
				
				// clip to the frame region
				canvas.save();
				
				// Unscaled or only mirrored sprites clip straight to the region box; otherwise the
				// box is scaled about its centre, with a negative scaleX made positive so the
				// rectangle is not inverted.
				if ((scaleX == 1.0f || scaleX == -1.0f) && scaleY == 1.0f) {
					canvas.clipRect(left, top, left + width, top + height);
				} else {
					float offsetX = scaleX;
					float offsetY = scaleY;
					if (scaleX < 0)
						offsetX *= -1.0f;
					left += (0.5f) * width;
					top += (0.5f)  * height;
					canvas.clipRect(
							left - (0.5f) * width * offsetX,
							top - (0.5f)  * height * offsetY, 
							left + (0.5f) * width * offsetX, 
							top + (0.5f)  * height * offsetY
					);
				}
				
				canvas.drawBitmap(bitmap, matrix, paint);
				canvas.restore();

			}
		}
		
		// cleanup
		stateData = null;
	}

}
