/*
 * Base class for one screen. SceneManager attaches it and passes the screen size, and subclasses
 * override the empty hooks for attach, show, messages, per-frame update, touch and drawing.
 * setScreenSize derives scale from the shorter screen side, and loadBitmap and the coordinate
 * helpers depend on it, so it runs before they are used. drawFade paints fadeBitmap over black
 * with an alpha that falls over the fade duration, then frees it.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Scene {
	protected ApplicationMain app; // Application。各種ツール類の参照用
	protected ActivityMain activity; // Activity。各種ツール類の参照用
	protected SceneManager sceneManager; // 自分を管理しているSceneManager

	protected int screenWidth = 0; // スクリーン幅
	protected int screenHeight = 0; // スクリーン高さ
	protected int baseSize = 0; // 基準の解像度に対するサイズ
	protected float scale = 1f; // 拡大縮小率
	protected float uiScale = 1f; // UI用拡大縮小率
	
	protected boolean fading = false; // フェードの状態
	protected Bitmap fadeBitmap = null; // フェードエフェクト中に表示するBitmap
	private long fadeStartTime = 0; // フェード開始時間
	private long fadeDuration = 0; // フェードアニメ時間
	private Paint fadePaint = null; // フェードエフェクト用Paint

	// ========================================================
	// 初期化
	// ========================================================
	
	// コンストラクタ
	public Scene(ApplicationMain app, ActivityMain activity) {
		this.app = app;
		this.activity = activity;
	}
	
	// 自分を管理しているSceneManagerを設定
	public void setSceneManager(SceneManager manager) {
		this.sceneManager = manager;
	}

	// スクリーンサイズを設定
	public void setScreenSize(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;

		// 基準の解像度に対するサイズ（必要に応じてオーバーライド(子クラスで修正)のこと）
		this.baseSize = 240;

		// 拡大縮小率（必要に応じてオーバーライド(子クラスで修正)のこと）
		int minSize = Math.min(this.screenWidth, this.screenHeight);
		// For 720×1280 the shorter side is 720, so scale is 720/480 = 1.5 and uiScale is 1.125.
		this.scale = minSize / (this.baseSize * 2f);
		this.uiScale = minSize / 640f;
	}

	// 座標の拡大縮小ヘルパー
	protected final float scaleToScreen(float value) {
		return this.scale * value;
	}
	
	// 右端からの座標の拡大縮小ヘルパー
	protected final float fromRightEdge(float value) {
		// With width 720 and scale 1.5, a value of 10 maps to x = 705.
		return this.screenWidth - this.scale * value;
	}

	// スクリーンBitmapを生成
	public final Bitmap createScreenBitmap() {
		Bitmap bitmap = null;
		try {
			// RGB_565 has no alpha channel; on out-of-memory the method returns null, so callers
			// must check for it.
			bitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError exception) {
			bitmap = null;
		}
		return bitmap;
	}

	// アタッチ時に呼び出されるコールバックメソッド
	protected void onAttach() {
	}

	// このシーンが実行シーンとなった時に呼び出されるメソッド
	public void onShow() {
	}
	
	// シーン切替時のデータ授受などに使う
	protected void onMessage(int messageType, Object data) {
	}

	// 毎フレーム呼び出されるコールバックメソッド
	protected void onUpdate(long currentTime) {
	}

	// タッチイベント発生時に呼び出されるコールバックメソッド
	protected boolean onTouch(int eventType, int pointerId, float x, float y) {
		// Default reports the event as not consumed.
		return false;
	}
	
	// 描画メソッド
	protected void onDraw(Canvas canvas, long currentTime) {
	}
	
	// ========================================================
	// ヘルパーメソッド
	// ========================================================
	
	// drawable Bitmapの取得
	protected final Bitmap loadBitmap(int resId) {
		return this.app.createBitmapFromResource(resId, this.baseSize, this.scale);
	}

	// 画面表示の中心原点補正
	protected final void applyCenterOffset(Sprite sprite) {
		sprite.setCenter((float)this.screenWidth * 0.5f, (float)this.screenHeight * 0.5f);
	}

	// フェード表示
	protected final void drawFade(Canvas canvas, long currentTime) {
		if (this.fadeBitmap == null) return;

		// The whole screen is painted black first, so black shows before the start time and around
		// a partially transparent bitmap.
		canvas.clipRect(0, 0, this.screenWidth, this.screenHeight);
		canvas.drawARGB(0xff, 0, 0, 0);

		if (currentTime >= this.fadeStartTime) {
			long elapsedTime = currentTime - this.fadeStartTime;

			// フェードアニメ終了
			if (elapsedTime >= this.fadeDuration) {
				// Once the duration has elapsed, the bitmap is recycled and the fields reset, so
				// later calls return at the null check.
				this.fadeBitmap.recycle();
				this.fadeBitmap = null;
				this.fadeStartTime = 0;
				this.fadeDuration = 0;
				this.fadePaint = null;

				System.gc();

				return;
			}

			// フェードエフェクト表示
			this.fadePaint.setAlpha((int)((this.fadeDuration - elapsedTime) * 255f / this.fadeDuration));
			canvas.drawBitmap(this.fadeBitmap, 0, 0, this.fadePaint);
		}
	}
}
