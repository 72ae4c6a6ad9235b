/*
 * Keeps avatar bitmaps in memory keyed by photo uid, backed by PNG files in the external "cache"
 * folder and, failing those, by a download on a PhotoDownloadThread. getPhoto either returns a
 * cached bitmap or records one pending uid and scale. A later requestPhoto call serves that uid
 * from its file or starts a download. onPhotoLoaded stores the result and clears the pending
 * state. Only one uid is pending at a time, and the pending and downloading flags are shared
 * between the caller's thread and the download thread.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/* \brief Кэш аватарок */
public final class PhotoCache
{
	private ApplicationMain application = null;
	/**
	 * Keys are autoboxed Long uids. Every access locks the map itself because onPhotoLoaded can
	 * run on the download thread.
	 */
	private HashMap bitmapCache = new HashMap();
	private Bitmap placeholder = null; ///< Заменитель при ошибке скачивания

	/**
	 * Set before a download thread starts and cleared in onPhotoLoaded, so requestPhoto never
	 * starts a second thread while one is running.
	 */
	private volatile boolean downloading = false;
	/**
	 * Zero means nothing is pending, so a uid of 0 can never be requested.
	 */
	private volatile long pendingPhotoUid = 0;
	private float pendingScale = 0.0f;

	/**
	 * The download thread reuses this context and request for each fetch, which relies on only one
	 * download running at a time.
	 */
	HttpContext httpContext = new BasicHttpContext();
	HttpGet httpGet = new HttpGet();

	public PhotoCache(ApplicationMain applicationMain)
	{
		application = applicationMain;
	}

    public final void setPlaceholder(Bitmap bitmap)
	{
		placeholder = bitmap;
	}
    
    public final String getPhotoPath(long photoUid)
    {
    	String path = application.getExternalDataDir() + "cache";
    	return path + "/ph_" + photoUid;
    }
    
    /* \brief Удаляет устаревшие файлы картинок из папки кешированных файлов */
    public final void deleteExpiredFiles()
    {
    	// 24 * 3600 * 10 * 1000 = 864,000,000 ms.
    	final long deleteTime = System.currentTimeMillis() - (24L * 3600 * 10 * 1000); // Удалять файлы старее 10 суток

    	String path = application.getExternalDataDir() + "cache";
    	
    	File file = new File(path);
    	File files[] = file.listFiles();

    	if (files != null)
    	for(File f:files)
    	{
    		String s = f.getName();
    		// Only files with the "ph_" prefix that getPhotoPath produces are considered for
    		// deletion.
    		if (s.indexOf("ph_") != 0 && s.indexOf("ph_") != 0) continue;

    		if (f.lastModified() < deleteTime)
    			f.delete();
    	}
    }
    
    public final void clearBitmaps()
    {
    	synchronized(bitmapCache)
    	{
    		bitmapCache.clear();
    	}
    }

    /* \brief Возвращает из кеша требуемую аватарку
	 * <br>Стартует новую загрузку если в кеше ничего нет */
	public final Bitmap getPhoto(long uid, float scale)
	{
		// While a uid is pending this returns null even for uids already in the map.
		if (pendingPhotoUid != 0) return null; // Уже качаем

		Bitmap bitmap = null;

		if (uid > 0)
		{
			synchronized(bitmapCache)
			{
				bitmap = (Bitmap)bitmapCache.get(uid);
				if (bitmap != null) return bitmap;
			}

			// A uid of zero or below is never queued and just yields null.
			pendingPhotoUid = uid;
			pendingScale = scale;
		}
		return bitmap;
	}

	public final void requestPhoto(NetworkClient serverClient)
	{
		if (pendingPhotoUid != 0 && !downloading)
		{
			// Сначала проверяем файл на карточке
			final String file = getPhotoPath(pendingPhotoUid);

			// If decoding fails, the file is deleted and the uid stays pending, so the next call
			// goes to the network.
			if (new File(file).exists())
			{
				Bitmap bitmap = null;
				
			    try
			    {
			    	bitmap = BitmapFactory.decodeFile(file);
			    }
			    catch(OutOfMemoryError e)
				{
				}

				if (bitmap != null) 
					onPhotoLoaded(pendingPhotoUid, bitmap);
				else
					new File(file).delete();
			}
			else if (serverClient != null)
			{
				HttpClient httpClient = serverClient.getClient();
				if (httpClient != null)
		        {
		    		// If the client is null nothing starts, and the uid stays pending until a
		    		// later call.
		    		downloading = true;

					PhotoDownloadThread thread = new PhotoDownloadThread(
						    this, 
						    httpClient, 
						    pendingPhotoUid, 
						    pendingScale);

					thread.setName("async_photo_download");
					thread.start();
				}
			}
		}
	}
	
	/* \brief Вызывается из PhotoDownloadThread при завершении скачивания */
	public final void onPhotoLoaded(long photoUid, Bitmap bitmap)
	{
		boolean bPause = false;

		// A failed download caches the placeholder under the uid, so that uid is not requested
		// again until clearBitmaps.
		if (bitmap == null)
		{
			// Заменитель
			bitmap = placeholder;
			bPause = true;
		}
		
		if (bitmap != null)
		{
			synchronized(bitmapCache)
			{
				bitmapCache.put(photoUid, bitmap);
			}
		}

		// Чтобы заглушкой не забивали сервер запросами
		if (bPause)
		{
			try
			{
				// The sleep runs before the pending uid is cleared, so getPhoto keeps returning
				// null for these 2 seconds.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		// Clearing these last lets the next getPhoto call queue a new uid.
		pendingPhotoUid = 0;
		downloading = false;
	}
}
