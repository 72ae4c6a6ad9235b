/*
 * Connects the view's scene callbacks to the main activity: creation, detach, touch and draw calls
 * go straight to ActivityMain's static surface handlers, and pause changes drive the sound and
 * background music.
 */
package com.ralvevo.themepark;

import android.graphics.Canvas;

final class ActivityMainForwarder implements ViewScene {
	
	final ActivityMain activity;
	
	ActivityMainForwarder(ActivityMain main) {
		activity = main;
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onCreate() {
		ActivityMain.onSurfaceChanged(activity);
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void setPaused(boolean paused) {
		// Resuming restarts only the background music; pausing stops sound effects as well as the
		// music.
		if (!paused) {
			activity.app.resumeBgm();
		} else {
			activity.requestSoundStop();
			activity.app.setBgmPlaying(false);
		}
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onDetach() {
		ActivityMain.onSurfaceDestroyed(activity);
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onTouch(int action, int id, float x, float y) {
		ActivityMain.onSurfaceTouch(activity, action, id, x, y);
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onDraw(Canvas canvas) {
		ActivityMain.onSurfaceDraw(activity, canvas);
	}
}
