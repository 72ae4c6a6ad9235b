/*
 * On its own thread, queries FacebookHelper's FQL endpoint for a user's square picture URL, then
 * downloads and decodes the first result. It scales the image by scale × 54/50, writes it as a PNG
 * to an app-private file named after the user id, and passes the scaled bitmap to
 * owner.cachePicture. Each failing step is caught and leaves the bitmap null, and cachePicture
 * still runs once at the end with whatever was produced.
 */
package com.ralvevo.themepark;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfilePictureFetcher extends Thread {
	private FacebookHelper owner = null;
	private long userId = 0;
	private float scale = 1f;

	public ProfilePictureFetcher(FacebookHelper owner, long uid, float scale) {
		this.owner = owner;
		this.userId = uid;
		this.scale = scale;
	}

	@Override
	public final void run() {
		final Application app = owner.application;

		JSONArray resultJson = null;
		try {
			// クエリ値の作成
			// ユーザID(uid)を指定し、プロフィール画像を取得する
			String query = "select pic_square from user where uid=" + this.userId;

			// 引数(parameter)の作成
			Bundle parameter = new Bundle();
			parameter.putString("query", query); // クエリ値
			parameter.putString("format", "json"); // データ形式（json）

			// FQL実行
			String response = com.social.facebook.Util.openUrl(FacebookHelper.fqlUrl, "GET", parameter);

			// 実行結果をJSON配列に変換
			if (response != null) {
				resultJson = new JSONArray(response);
			}

		} catch (Exception e) {
			Log.w("ThemePark", "ThreadAsyncFetchPicture. " + e.toString());
		}

		// プロフィール画像からBitmap画像を取得
		Bitmap originalBitmap = null;
		if (resultJson != null) {
			// Only one download is attempted: the loop skips non-object entries, then breaks after
			// the first picture whether or not it decoded.
			for (int i = 0; i < resultJson.length(); i++) {
				JSONObject info = resultJson.optJSONObject(i);
				if (info == null) continue;

				String picture = info.optString("pic_square");
				if (picture == null) break;

				// 画像取得
				try {
					URL imageUrl = new URL(picture);
					URLConnection connection = imageUrl.openConnection();
					if (connection != null) {
						InputStream inputStream = null;
						try {
							inputStream = connection.getInputStream();
							originalBitmap = BitmapFactory.decodeStream(inputStream);
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (Exception ignored) {
								}
							}
							if (connection instanceof HttpURLConnection) {
								((HttpURLConnection) connection).disconnect();
							}
						}
					}
				} catch (OutOfMemoryError e) {
					originalBitmap = null;
				} catch (Exception e) {
					originalBitmap = null;
				}

				break;
			}
		}

		// 画像のスケーリング
		Bitmap bitmap = null;
		if (originalBitmap != null) {
			try {
				// 54/50 倍に拡大
				float screenScale = this.scale * 54f / 50f;

				bitmap = Bitmap.createScaledBitmap(
						originalBitmap,
						(int)(originalBitmap.getWidth() * screenScale),
						(int)(originalBitmap.getHeight() * screenScale),
						true);
			} catch (OutOfMemoryError e) {
				bitmap = null;
			} catch (Exception e) {
				bitmap = null;
			}

			// Bitmap画像の保存
			if (bitmap != null) {
				try {
					FileOutputStream outputStream;
					outputStream = app.openFileOutput("fb_picture_" + this.userId, Context.MODE_PRIVATE);
					if (outputStream != null) {
						// PNG is lossless, so the quality argument 0 is ignored by the format.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
						outputStream.flush();
						ParkUtils.syncAndClose(outputStream);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Called even on failure, with a null bitmap.
		this.owner.cachePicture(this.userId, bitmap);
	}
}
