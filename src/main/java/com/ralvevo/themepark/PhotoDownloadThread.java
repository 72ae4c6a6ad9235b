/*
 * Fetches one avatar over HTTP on its own thread and decodes it only when the Content-Type header
 * starts with "tm_image/". It scales the image to a height of 54 * scale with the same aspect
 * ratio and writes it as a PNG to the cache path. It then always reports to
 * PhotoCache.onPhotoLoaded, passing null after any failure so that the cache falls back to its
 * placeholder.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * \brief Поток для скачивания аватарки 
 * 
 */

final class PhotoDownloadThread extends Thread
{
	private PhotoCache cache = null;
	private HttpClient client = null;

	private long photoUid = 0;
	private float scale = 1.0f;

	/* \brief Конструктор
	 */
	public PhotoDownloadThread(PhotoCache photoCache, HttpClient httpClient, long photoUidInt, float inputScale)
	{
		cache = photoCache;
		client = httpClient;
		photoUid = photoUidInt;
		scale = inputScale;
	}

	/**
	 * \brief Тело потока: скачивание, масштабирование и сохранение аватарки
	 */
	@Override 
	public final void run() 
	{
	    Bitmap bitmap = null;

        final String requestURL = NetworkClient.BASE_URL + "photo.php?req=download&photo_uid=" + photoUid;
        
        if (requestURL != null)
        {
		    try
		    {
		    	// This uses the cache's shared request and context objects rather than creating
		    	// new ones.
		    	cache.httpGet.setURI(URI.create(requestURL));
		    	HttpResponse response = client.execute(cache.httpGet, cache.httpContext);
		    	
		        if (response != null)
		        {
		        	// Сначала надо понять, что мы скачали - картинку или HTML 404 Not Found
		        	Header header = response.getFirstHeader("Content-Type");
		        	
		        	HttpEntity entity = response.getEntity();
		        	try
		        	{
		        		// Any other content type, or a missing header, leaves bitmap null.
		        		if (header != null && header.getValue().indexOf("tm_image/") == 0)
		        		{
		        			if (entity != null)
		        			{
		        				bitmap = BitmapFactory.decodeStream(entity.getContent());
		        			}
		        		}
		        	}
		        	finally
		        	{
		        		if (entity != null)
		        		{
		        			// The body is consumed in every case, even when it was not decoded or
		        			// decoding threw.
		        			try { entity.consumeContent(); } catch (IOException e) { }
		        		}
		        	}
		        }
			}
		    catch(OutOfMemoryError e)
			{
				Log.e("ThemePark", "ThreadAsyncFetchPicture. " + e.toString());
		    	bitmap = null; // Нужно обнулить
			}
		    catch(IOException e)
			{
				Log.e("ThemePark", "ThreadAsyncFetchPicture. " + e.toString());
	            bitmap = null;
			}
		    catch(Exception e)
			{
		    	// Other exceptions also end in a null result, without logging.
		    	bitmap = null;
			}
        }
		
	    // Масштабируем
	    if (bitmap != null)
	    {
		    try
		    {
		    	// For example, with scale 1.5 the height is 81; a 120x100 image gives s = 0.81, so
		    	// x = 97 and y = 81.
		    	final float height = 54 * scale;
		    	float s = height / (float)bitmap.getHeight();

		    	int x = (int)((float)bitmap.getWidth() * s);
		    	int y = (int)((float)bitmap.getHeight() * s);

		    	bitmap = Bitmap.createScaledBitmap(bitmap, x, y, true);
			}
		    catch(OutOfMemoryError e)
		    {
		    	bitmap = null;
		    }

			if (bitmap != null)
		    try
		    {
		    	// Сохраняем в карточку
		        File file = new File(cache.getPhotoPath(photoUid));
	
		        File parentFile = file.getParentFile();
		        if (parentFile != null)
		        {
		        	if (!parentFile.exists()) parentFile.mkdirs();
		        }
		        
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 0 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                ParkUtils.syncAndClose(fos);
	        }
		    catch(Exception e0)
		    {
		    }
	    }

		// This is reached on every path, which is what clears the cache's pending and downloading
		// state.
		cache.onPhotoLoaded(photoUid, bitmap);
	}
}
