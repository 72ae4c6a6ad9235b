/*
 * Plays a list of bitmaps as a timed frame sequence on top of Sprite. addFrame appends frames,
 * resetTiming gives each frame 300 ms and recomputes the cycle length, and getFrame picks the
 * frame from the time since the cycle started. Until resetTiming runs, frameDuration stays 0, so
 * getFrame does no timing and returns whatever frame currentIndex already points at. Becoming
 * visible rewinds the animation, and a finished non-looping cycle hides the sprite.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;

import java.util.LinkedList;

final class AnimatedSprite extends Sprite {
	
	/* === Fields === */
	
	private LinkedList frames = null;
	private boolean looping = false;
	private int currentIndex = -1;
	private int lastIndex = -1;
	
	private long frameDuration = 0;
	private long cycleDuration = 0;
	private long startTime = 0;

	
	/* === Lifecycle === */
	
	public AnimatedSprite() {
		super(null);
	}

	
	/* === Image Methods === */
	
	public final void addFrame(Bitmap frame) {
		if (frames == null)
			frames = new LinkedList();
			
		frames.add(frame);		
		
		// Recomputed on every add so the cycle stays frameDuration times the frame count; before
		// resetTiming this gives 0.
		cycleDuration = frameDuration * frames.size();
	}
	
	public final void resetTiming() {
		frameDuration = 300;
		
		if (frames != null)
			cycleDuration = frameDuration * frames.size();
	}
	
	public final void setLooping() {
		looping = true;
	}

	public final void setCurrentFrame(int frame) {
		currentIndex = frame;
	}
	
	@Override
	public final boolean hasBitmap() {
		return (frames != null && frames.size() > 0 && frames.getFirst() != null);
	}
	
	@Override
	public final int getWidth() {
		if (frames != null && frames.size() > 0) {
			Bitmap frame = (Bitmap) frames.getFirst();
			if (frame != null)
				return frame.getWidth();
		}
		return 0;
	}
	
	@Override
	public final int getHeight() {
		if (frames != null && frames.size() > 0) {
			Bitmap frame = (Bitmap) frames.getFirst();
			if (frame != null)
				return frame.getHeight();
		}
		return 0;
	}
	
	@Override
	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		// Showing the sprite clears the index and start time, so the next getFrame starts again at
		// frame 0.
		if (this.visible) {
			currentIndex = -1;
			startTime = 0;
		}
	}
	
	
	/* === Frame Step === */
	
	@Override
	protected final Bitmap getFrame(long timeDelta) {
		if (frames != null && frameDuration > 0) {
			lastIndex = -1;
			long animationTime = 0;

			// A start time of 0 means the cycle has not started, so the first call after a rewind
			// anchors it at the current time.
			if (startTime == 0)
				startTime = timeDelta;
			
			animationTime = timeDelta - startTime;
			if (animationTime < 0)
				animationTime = 0;
			
			if (animationTime >= cycleDuration) {
				if (looping) {
					// Wraps into the current cycle and moves startTime forward to match; e.g. 4
					// frames of 300 ms give a 1200 ms cycle, and 2650 ms elapsed becomes 250 ms,
					// which is frame 0.
					long cycleCount = animationTime / cycleDuration;
					animationTime -= cycleCount * cycleDuration;
					startTime = timeDelta - animationTime;
				} else {
					// A non-looping cycle that has run out hides the sprite and draws nothing.
					setVisible(false);
					return null;
				}
			}
			
			int newIndex = (int) (animationTime / frameDuration);
			if (currentIndex != newIndex) {
				currentIndex = newIndex;
				lastIndex = currentIndex;
			}
		}
		return (currentIndex >= 0 && currentIndex < frames.size()) ? (Bitmap) frames.get(currentIndex) : null;
	}
	
}
