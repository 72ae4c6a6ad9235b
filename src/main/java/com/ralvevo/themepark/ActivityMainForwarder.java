package com.ralvevo.themepark;

import android.graphics.Canvas;

/**
 * Relays each ViewScene callback to the ActivityMain given at construction.
 */
final class ActivityMainForwarder implements ViewScene {
	
	final ActivityMain activity;
	
	ActivityMainForwarder(ActivityMain main) {
		activity = main;
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onSceneStart() {
		ActivityMain.access$800(activity);
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onResumeChanged(boolean resumed) {
		// Going to the background stops requested sounds and marks background music as not
		// playing; coming back asks the application to resume it.
		if (resumed) {
			activity.app.resumeBgm();
		} else {
			activity.requestSoundStop();
			activity.app.setBgmPlaying(false);
		}
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onSceneStop() {
		ActivityMain.access$900(activity);
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onTileProgress(int gameX, int gameY, float progress, float heightFraction) {
		ActivityMain.access$1000(activity, gameX, gameY, progress, heightFraction);
	}
	
	@Override // com.ralvevo.themepark.ViewScene
	public final void onDrawOverlay(Canvas canvas) {
		ActivityMain.access$1100(activity, canvas);
	}
}
