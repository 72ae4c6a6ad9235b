/*
 * A loading scene that, on attach, decodes a fixed list of drawables, sets one as the scene
 * manager's background and registers the rest with the manager under their resource ids. It sets
 * fading after all loads have run.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;

/**
 * \brief Сцена подгрузки картинок
 * 
 */

public final class ScreenImagePreloader extends Scene
{
	public ScreenImagePreloader(ApplicationMain applicationMain, ActivityMain activity)
	{
		super(applicationMain, activity);
	}

	/**
	 * \brief Подключение сцены - действие после конструктора
	 */
	@Override
	protected final void onAttach()
	{
		Bitmap screenBackgroundBitmap = loadBitmap(R.drawable.ui_screen_background);
	    // The background bitmap is passed on without a null check, unlike the images loaded
	    // through loadImage.
	    sceneManager.setBackgroundTexture(screenBackgroundBitmap);

	    loadImage(R.drawable.ui_screen_exit);

	    loadImage(R.drawable.ui_play_menu_new);
		loadImage(R.drawable.ui_play_icon_photoloading);
	    
	    loadImage(R.drawable.ui_friend_icon_pucca);

	    loadImage(R.drawable.ui_build_button_menu0);
	    loadImage(R.drawable.ui_build_button_menu1);
	    loadImage(R.drawable.ui_build_button_menu3);
	    loadImage(R.drawable.ui_build_button_menu3_1);
	    loadImage(R.drawable.ui_build_button_menu4);
	    loadImage(R.drawable.ui_build_button_menu5);
	    loadImage(R.drawable.ui_build_button_menu6);
	    loadImage(R.drawable.ui_build_button_menu7);
	    loadImage(R.drawable.ui_build_button_menu7_1);
	    loadImage(R.drawable.ui_build_button_menu8);

	    loadImage(R.drawable.ui_play_number_gold01);
	    loadImage(R.drawable.ui_play_number_gold02);
	    loadImage(R.drawable.ui_play_number_xp);

	    // This is set only after every image above has been loaded.
	    fading = true;
	}

	/**
	 * \brief Загрузка одного изображения
	 */
	private void loadImage(int resourceId)
	{
		Bitmap image = loadBitmap(resourceId);
	    // A failed decode adds no entry, so the manager holds nothing under that resource id.
	    if (image != null)
	    	sceneManager.putBitmap(resourceId, image);
	}
}
