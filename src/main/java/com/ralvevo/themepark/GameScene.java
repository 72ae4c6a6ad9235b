package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The game's scene manager: the slot each screen sits in, and the order in which the slots
 * update, draw and take touches. While the main menu exists it draws and takes touches first and
 * the park keeps updating behind it; afterwards the current scene draws, with the HUD and the
 * building info panel over the park and the dialog over everything.
 */
public final class GameScene extends SceneManager {
	public static final int SLOT_BACKGROUND = 0; // MainMenuScene
	public static final int SLOT_MAIN = 1; // FieldEditScene (the park)
	public static final int SLOT_HELP = 2; // HelpScreen
	public static final int SLOT_FRONT = 3; // ParkHudLayer
	public static final int SLOT_OPTIONS = 4; // OptionsScreen
	public static final int SLOT_FRIENDS = 5; // FriendScreen
	public static final int SLOT_BOARD = 6; // BoardScreen
	public static final int SLOT_BUILD_MENU = 7; // BuildMenuScreen
	public static final int SLOT_DIALOGS = 8; // ParkGame (dialogs)
	public static final int SLOT_BUILDING_INFO = 9; // BuildingInfoPanel
	public static final int SLOT_TUTORIAL = 10; // TutorialScene (updated and drawn by ActivityMain)

	public GameScene(ApplicationMain app, ActivityMain activity) {
		super(app, activity, 11);
	}

	// A dialog opening over the current scene leaves every scene in its slot: it drops only a
	// thumbnail still being handed from the activity to a scene.
	public final void clear() {
		this.background.value = null;
	}

	// drawable Bitmapの取得 (as Scene.loadBitmap)
	public final Bitmap loadBitmap(int resId) {
		return this.app.createBitmapFromResource(resId, this.baseSize, this.scale);
	}

	// The park updates even while the main menu is shown over it: its first update tells the
	// menu to show its buttons.
	@Override
	public void onUpdate(long currentTime) {
		int current = this.currentIndex;
		updateSlot(SLOT_BACKGROUND, currentTime);
		// The park updates while it shows, and behind the main menu; behind the other screens it
		// stands still (a world screenshot from the options updates it itself).
		if (current == SLOT_MAIN || getScene(SLOT_BACKGROUND) != null) updateSlot(SLOT_MAIN, currentTime);
		if (current != SLOT_BACKGROUND && current != SLOT_MAIN) updateSlot(current, currentTime);
		if (current != SLOT_FRONT) updateSlot(SLOT_FRONT, currentTime);
		if (current != SLOT_DIALOGS) updateSlot(SLOT_DIALOGS, currentTime);
		if (current != SLOT_BUILDING_INFO) updateSlot(SLOT_BUILDING_INFO, currentTime);
	}

	private void updateSlot(int sceneIndex, long currentTime) {
		Scene scene = getScene(sceneIndex);
		if (scene != null) scene.onUpdate(currentTime);
	}

	// Top-most first: the dialog, the main menu, then the info panel and HUD over the park, then
	// the current scene. The first scene that consumes the touch ends the dispatch.
	@Override
	public void onTouch(int eventType, int pointerId, float x, float y) {
		int current = this.currentIndex;
		Scene scene = getScene(SLOT_DIALOGS);
		if (scene != null && current != SLOT_DIALOGS && scene.onTouch(eventType, pointerId, x, y)) return;

		scene = getScene(SLOT_BACKGROUND);
		if (scene != null) {
			if (scene.onTouch(eventType, pointerId, x, y) || current == SLOT_BACKGROUND) return;
			// Behind the menu the park takes no touches; a screen opened from it (help) does.
			if (current == SLOT_MAIN) return;
		} else if (current == SLOT_MAIN) {
			scene = getScene(SLOT_BUILDING_INFO);
			if (scene != null && scene.onTouch(eventType, pointerId, x, y)) return;
			scene = getScene(SLOT_FRONT);
			if (scene != null && scene.onTouch(eventType, pointerId, x, y)) return;
		}

		scene = getScene(current);
		if (scene != null) scene.onTouch(eventType, pointerId, x, y);
	}

	// Bottom first: the main menu while it exists (with a screen opened from it over it), else the
	// current scene with the HUD and info panel over the park; the dialog last.
	@Override
	public void onDraw(Canvas canvas, long currentTime) {
		int current = this.currentIndex;
		Scene menu = getScene(SLOT_BACKGROUND);
		if (menu != null) menu.onDraw(canvas, currentTime);

		Scene scene = getScene(current);
		if (scene != null && current != SLOT_BACKGROUND && current != SLOT_DIALOGS
				&& (menu == null || current != SLOT_MAIN)) {
			scene.onDraw(canvas, currentTime);
			if (current == SLOT_MAIN) {
				scene = getScene(SLOT_FRONT);
				if (scene != null) scene.onDraw(canvas, currentTime);
				scene = getScene(SLOT_BUILDING_INFO);
				if (scene != null) scene.onDraw(canvas, currentTime);
			}
		}

		scene = getScene(SLOT_DIALOGS);
		if (scene != null) scene.onDraw(canvas, currentTime);
	}
}
