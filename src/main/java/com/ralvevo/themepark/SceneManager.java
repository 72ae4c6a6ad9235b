/*
 * Holds a fixed-size array of Scene slots indexed by caller-chosen ints, tracks the current index,
 * and keeps a resource-id bitmap cache and a tiled background paint that scenes share. addScene
 * links the scene to this manager and runs its onAttach before storing it. switchScene calls
 * onShow on the target and only then makes it current. sendMessage passes data to a scene's
 * onMessage. Indexes outside the array are ignored by add, remove, get, switch and sendMessage,
 * and empty slots are ignored by switch and sendMessage. onUpdate, onTouch and onDraw are empty
 * here for subclasses.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.HashMap;

public class SceneManager {
	protected ApplicationMain app; // Application。各種ツール類の参照用
	protected ActivityMain activity; // Activity。各種ツール類の参照用

	protected int screenWidth = 0; // スクリーン幅
	protected int screenHeight = 0; // スクリーン高さ
	protected int baseSize = 0; // 基準の解像度に対するサイズ
	protected float scale = 1f; // 拡大縮小率
	protected float scaleLarge = 1f;
	protected float scaleSmall = 1f;

	private int maxScenes = 0; // 管理するシーンの最大値
	private Scene[] scenes = null; // シーンの参照
	/**
	 * Stays -1 until the first successful switchScene; switching to an empty or out-of-range slot
	 * leaves it unchanged.
	 */
	protected int currentIndex = -1; // 現在のシーンのインデックス
	
	private Paint backgroundPaint = null; // タイルパターン描画用
	/**
	 * Raw map keyed by autoboxed resource ids; putting the same id again replaces the earlier
	 * bitmap.
	 */
	private HashMap bitmapCache = new HashMap(); // Bitmapキャッシュ
	
	public ObjectHolder background = new ObjectHolder();
	
	// ========================================================
	// 初期化
	// ========================================================
	
	// コンストラクタ
	public SceneManager(ApplicationMain app, ActivityMain activity, int maxScenes) {
		this.app = app;
		this.activity = activity;

		this.maxScenes = maxScenes;
		// The capacity is fixed at construction; valid indexes run from 0 to maxScenes - 1.
		this.scenes = new Scene[this.maxScenes];
	}
	
	// スクリーンサイズを設定
	public final void setScreenSize(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
		
		// 基準の解像度に対するサイズ
		this.baseSize = 240;
		
		// 拡大縮小率
		int minSize = Math.min(this.screenWidth, this.screenHeight);
		// Uses the same formula as Scene.setScreenSize. For 720×1280: scale 1.5, scaleLarge
		// 1.125, and scaleSmall 240 × 1.5 / 160 = 2.25.
		this.scale = minSize / (this.baseSize * 2f);
		this.scaleLarge = minSize / 640f;
		this.scaleSmall = this.baseSize * this.scale / 160f;
	}
	
	// シーンを追加
	public final void addScene(int sceneIndex, Scene scene) {
		if (sceneIndex < 0 || sceneIndex >= this.maxScenes) return;
		
		// Passing a null scene throws a NullPointerException here.
		scene.setSceneManager(this);
		scene.onAttach();
		// Any scene already in the slot is replaced without being notified.
		this.scenes[sceneIndex] = scene;
	}

	// シーンを削除
	public final void removeScene(int sceneIndex) {
		if (sceneIndex < 0 || sceneIndex >= this.maxScenes) return;

		// currentIndex is not touched, so removing the current scene leaves isCurrentScene true
		// for that index.
		this.scenes[sceneIndex] = null;
	}

	// すべてのシーンを削除
	public final void clearScenes() {
		for (int index = 0; index < this.scenes.length; index++) {
			this.scenes[index] = null;
		}
	}
	
	// シーンを取得
	protected final Scene getScene(int sceneIndex) {
		if (sceneIndex < 0 || sceneIndex >= this.maxScenes) return null;
		return this.scenes[sceneIndex];
	}

	// 指定シーンに切り替え
	public final void switchScene(int sceneIndex) {
		Scene nextScene = getScene(sceneIndex);
		if (nextScene == null) return;

		nextScene.onShow();
		this.currentIndex = sceneIndex;
	}
	
	// 指定シーンが現在のシーンか
	public final boolean isCurrentScene(int sceneIndex) {
		// Compares indexes only; the slot need not still hold a scene.
		return this.currentIndex == sceneIndex;
	}
	
	// 指定シーンがあるか
	public final boolean hasScene(int sceneIndex) {
		if (sceneIndex < 0 || sceneIndex >= this.maxScenes) return false;
		return (this.scenes[sceneIndex] != null);
	}
	
	// 現在のシーンのインデックスを取得
	public final int getCurrentIndex() {
		return this.currentIndex;
	}
	
	// ========================================================
	// Bitmapキャッシュ
	// ========================================================
	// 背景パターンを登録
	public final void setBackgroundTexture(Bitmap bitmap) {
		if (bitmap != null) {
			// REPEAT on both axes tiles the bitmap across the canvas; a null bitmap keeps the
			// previous paint.
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			this.backgroundPaint = new Paint();
			this.backgroundPaint.setShader(shader);
		}
	}
	
	// 背景パターン描画
	public final void drawBackground(Canvas canvas) {
		if (this.backgroundPaint != null) {
			canvas.drawPaint(this.backgroundPaint);
		}
	}
	
	// シーン間で共用するBitmapを登録（リソースID）
	public final void putBitmap(int resId, Bitmap bitmap) {
		this.bitmapCache.put(resId, bitmap);
	}
	
	// シーン間で共用するBitmapを取得（リソースID）
	public final Bitmap getBitmap(int resId) {
		return (Bitmap) this.bitmapCache.get(resId);
	}
	
	// シーン間で共用するBitmapを全て削除
	public final void clearBitmaps() {
		// Only the references are dropped; the cached bitmaps are not recycled here.
		this.bitmapCache.clear();
		
		// remove background
		this.backgroundPaint = null;
	}
	
	// ========================================================
	// メソッド
	// ========================================================
	// 指定シーンにデータを送信
	public final void sendMessage(int sceneIndex, int messageType, Object data) {
		Scene targetScene = getScene(sceneIndex);
		if (targetScene == null) return;
		
		// Delivered synchronously, on the caller's thread.
		targetScene.onMessage(messageType, data);
	}
	
	// 毎フレーム処理
	public void onUpdate(long currentTime) {
	}
	
	// タッチイベント発生時に呼び出されるコールバックメソッド
	public void onTouch(int eventType, int pointerId, float x, float y) {
	}
	
	// 描画処理
	public void onDraw(Canvas canvas, long currentTime) {
	}
}
