/*
 * Plays a frame animation over one sprite-sheet bitmap. loadTextureInfo parses an XML raw resource
 * into a list of ViewTransform frame regions. update advances currentFrame from the elapsed time
 * and frameDuration, and getCurrentRegion returns the region for the current frame. Parsed lists
 * live in a static cache keyed by resource id, so instances loading the same id share one list;
 * release removes that entry and recycles the bitmap. update does nothing until a positive frame
 * duration is set and regions hold at least one frame.
 */
package com.ralvevo.themepark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class SpriteAnimation {
	/**
	 * Shared by all instances; maps a resource id to its parsed region list.
	 */
	static HashMap textureCache = new HashMap();
	private int resId = 0;
	private Bitmap bitmap;
	private ArrayList regions = null;
	private int frameCount = 0;
	private int currentFrame = 0;
	private int frameOffset = 0;
	private long frameDuration = 0;
	private long startTime = 0;
	/**
	 * Counts wraps past the last frame; see update for how multiple wraps in one call are counted.
	 */
	private int loopCount = 0;

	public SpriteAnimation() {}

	// テクスチャの解放
	public final void release() {
		// テクスチャキャッシュを消去
		if (textureCache.containsKey(this.resId)) textureCache.remove(this.resId);
		this.regions = null;

		// Bitmapを消す
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}

	public final Bitmap getBitmap() {
		return this.bitmap;
	}
	
	// アニメーション用の座標を取得
	public final ViewTransform getCurrentRegion(boolean reverse) {
		if (this.frameCount > 0) {
			// A negative frameOffset always selects frame 0. Example: with 8 frames, currentFrame
			// 6 and offset 3, the index is 9 % 8 = 1, or 6 when reversed.
			int index = (this.frameOffset >= 0 ? this.currentFrame + this.frameOffset : 0);
			index %= this.frameCount;
			// 逆再生
			if (reverse) index = this.frameCount - 1 - index;

			// アニメーション用の座標を取得
			if (this.regions != null && index < this.regions.size()) {
				return (ViewTransform)this.regions.get(index);
			}
		}

		return null;
	}

	public final void setBitmapAndDuration(Bitmap bitmap, long frameDuration) {
		this.bitmap = bitmap;
		this.frameDuration = frameDuration;
	}

	public final boolean loadTextureInfo(Resources resources, int resId, XmlPullParserFactory factory, float scale) {
		this.resId = resId;

		// 既にキャッシュにテクスチャがあるかチェック
		this.regions = (ArrayList)textureCache.get(this.resId);
		if (this.regions == null) {
			// .pngに切り抜きテクスチャのある.plistを取得し、
			// アニメーション用の座標を解析

			ArrayList regions = new ArrayList();

			try {
				InputStream stream = resources.openRawResource(this.resId);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(stream, "utf-8");

				ViewTransform region = null;
				boolean parsing = false;
				String key, value;
				int eventType = parser.getEventType();
				int count = 0;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
					} else if (eventType == XmlPullParser.START_TAG) {
						key = parser.getName();

						// 切り抜き図情報を取得
						if (key.equals("key")) {
							// 次のテキストに進む
							parser.next();

							// .pngのIDから、切り抜き図情報を取得
							value = parser.getText();
							// A .png key seen while a region is still incomplete does not start a
							// new one; the current region keeps collecting.
							if (!parsing && value.endsWith(".png")) {
								region = new ViewTransform();
								count = 0;
								parsing = true;
							}

							if (parsing) {
								if (value.equals("x")) {
									region.offsetX = parseFloatValue(parser) * scale;
									count++;
								} else if (value.equals("y")) {
									region.offsetY = parseFloatValue(parser) * scale;
									count++;
								} else if (value.equals("width")) {
									region.scaleX = parseFloatValue(parser) * scale;
									count++;
								} else if (value.equals("height")) {
									region.scaleY = parseFloatValue(parser) * scale;
									count++;
								} else if (value.equals("offsetX")) {
									// offsetを記録しておく
									region.pivotX = parseFloatValue(parser) * scale;
									count++;
								} else if (value.equals("offsetY")) {
									// offsetを記録しておく
									region.pivotY = parseFloatValue(parser) * scale;
									count++;
								}
								// 上記パラメータが全部とれていたら、切り抜き図を登録する
								if (count == 6) {
									regions.add(region);
									parsing = false;
								}
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
					} else if (eventType == XmlPullParser.TEXT) {
					}

					eventType = parser.next();
				}

				stream.close();

			} catch (Exception e) {
				Log.e("ThemePark", "loadTextureInfo. " + e.toString());
			}

			// static変数にキャッシュ
			textureCache.put(this.resId, regions);
			this.regions = (ArrayList)textureCache.get(this.resId);
		}

		this.frameCount = this.regions.size();
		if (this.frameCount == 0) {
			Log.e("ThemePark", "loadTextureInfo. No texture. resId. "
					+ String.format("0x%08x", resId));
			// The empty list remains cached even though false is returned.
			return false;
		}

		return true;
	}

	/**
	 * Skips ahead to the next start tag, such as the element holding the number, steps into its
	 * text and parses it. Non-numeric text throws NumberFormatException, which loadTextureInfo's
	 * catch absorbs.
	 */
	private static float parseFloatValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.START_TAG);
		parser.next();
		return Float.parseFloat(parser.getText());
	}

	public final int getFrameCount() {
		return this.frameCount;
	}

	public final int getCurrentFrame() {
		return this.currentFrame;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final int getLoopCount() {
		return this.loopCount;
	}

	/**
	 * Restores a saved position, such as values read back through the getters.
	 */
	public final void setPlaybackState(int currentFrame, long startTime, int loopCount) {
		this.currentFrame = currentFrame;
		this.startTime = startTime;
		this.loopCount = loopCount;
	}

	public final void update(long currentTime) {
		if (this.regions == null) return;
		if (this.frameDuration <= 0) return;
		if (this.frameCount <= 0) return;

		// A startTime of zero means the animation has not started, so the first update anchors it
		// to now.
		if (this.startTime == 0) this.startTime = currentTime;

		long elapsedTime = currentTime - this.startTime;

		// A clock earlier than startTime counts as zero elapsed.
		int numberOfFrames = (int)((elapsedTime >= 0 ? elapsedTime : 0) / this.frameDuration);

		// Advances by whole frames only, so the remainder carries over: with 100 ms frames and 250
		// ms elapsed, two frames pass and startTime moves by 200, keeping 50 ms.
		if (numberOfFrames > 0) this.startTime += numberOfFrames * this.frameDuration;

		// loopCount rises by one per call even if several loops passed: with 4 frames, current 3
		// and 6 frames elapsed, the frame becomes 9 % 4 = 1.
		if (this.currentFrame + numberOfFrames >= this.frameCount) {
			this.currentFrame = (numberOfFrames + this.currentFrame) % this.frameCount;
			this.loopCount++;
		} else {
			this.currentFrame += numberOfFrames;
		}
	}

	/**
	 * Clearing startTime makes the next update re-anchor to its currentTime.
	 */
	public final void reset() {
		this.currentFrame = 0;
		this.startTime = 0;
		this.loopCount = 0;
	}

	public final void setFrameOffset(int frameOffset) {
		this.frameOffset = frameOffset;
	}
}
