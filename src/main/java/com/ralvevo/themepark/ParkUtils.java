/*
 * Static helpers: an EGL capability probe, a sysfs read, bit and int packing, lenient parsing,
 * color utilities, MD5 hex, a flush-sync-close, and Canvas routines for panels, boxes, outlined
 * text and a clipped progress bar. The drawing routines leave the Paint's style, color and text
 * settings changed, and some write into the rectangles they are given, so callers reset paint
 * state themselves.
 */
package com.ralvevo.themepark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class ParkUtils
{
	/**
	 * Asks the default EGL display for configs with at least 4 bits per color channel, then
	 * terminates the display; num_config starts at zero, so a failed choose also yields false.
	 */
	public static boolean hasGlConfig()
	{
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(display, version);
		int EGL_OPENGL_ES_BIT = 4;
		int[] configAttribs = 
		{
				EGL10.EGL_RED_SIZE, 4, 
				EGL10.EGL_GREEN_SIZE, 4, 
				EGL10.EGL_BLUE_SIZE, 4, 
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT, 
				EGL10.EGL_NONE 
		};
		EGLConfig[] configs = new EGLConfig[10];
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
		egl.eglTerminate(display);
		return num_config[0] > 0;
	}
	
	// Reads the hardware address of eth0, or returns null if it cannot be read.
	public static String readEthernetAddress()
	{
		StringBuffer content = new StringBuffer(1000);
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
			char[] buffer = new char[1024];
			int read;
			// Reads in chunks of up to 1024 chars and returns the text as is, including any
			// trailing newline.
			while((read = reader.read(buffer)) != -1)
			{
				content.append(String.valueOf(buffer, 0, read));
			}
			reader.close();
			return content.toString();
		}
		catch(FileNotFoundException e)
		{
		}
		catch(IOException e)
		{
		}
		return null;
	}
	
	public static float defaultScale = 47;

	/**
	 * Seeded from System.nanoTime at class load and shared by every nextRandom caller.
	 */
	private static Random random = new Random(System.nanoTime());
	public static int nextRandom(int bound)
	{
		return random.nextInt(bound);
	}
	
	/**
	 * The shift count is taken mod 32, so bit 33 acts as bit 1; e.g. setBit(4, 0) gives 5.
	 */
	public static int setBit(int flag, int bit)
	{
		return flag | (1 << bit);
	}
	
	public static boolean isBitSet(int flag, int bit)
	{
		return (flag & (1 << bit)) == (1 << bit);
	}
	
	/**
	 * e.g. packInts(1, 2) gives 4294967298, from which getHighInt returns 1 and getLowInt returns
	 * 2.
	 */
	public static long packInts(int i1, int i2)
	{
		long high = i1;
		return (high << 32) | i2;
	}
	
	public static int getHighInt(long value)
	{
		return (int)(value >> 32);
	}
	
	public static int getLowInt(long value)
	{
		return (int)((1L << 32) - 1L & value);
	}
	
	/**
	 * Null or unparsable text gives 0 here and in the two variants below, so callers cannot tell
	 * it apart from a real 0.
	 */
	public static long parseLongOrZero(String l)
	{
		long value = 0;
		if(l != null)
		{
			try
			{
				value = Long.parseLong(l);
			}
			catch(NumberFormatException ex)
			{
			}
		}
		return value;
	}
	
	public static int parseIntOrZero(String l)
	{
		int value = 0;
		if(l != null)
		{
			try
			{
				value = Integer.parseInt(l);
			}
			catch(NumberFormatException ex)
			{
			}
		}
		return value;
	}
	
	public static float parseFloatOrZero(String l)
	{
		float value = 0.0f;
		if(l != null)
		{
			try
			{
				value = Float.parseFloat(l);
			}
			catch(NumberFormatException ex)
			{
			}
		}
		return value;
	}
	
	private static SimpleDateFormat dateFormat = null;
	private static Calendar calendar = null;

	/**
	 * Creates the GMT formatter and calendar only once; the pattern gives 14 digits, year through
	 * seconds.
	 */
	public static void initDateFormatting()
	{
		if(dateFormat == null)
		{
			dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		}
		if(calendar == null)
		{
			calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		}
	}
	
	/**
	 * Uniform pick among 11 colors using the caller's Random, so a seeded Random repeats its
	 * picks.
	 */
	public static int randomPaletteColor(Random random)
	{
		int[] candidates = 
		{
			Color.rgb(224, 40, 3),
			Color.rgb(67, 183, 0),
			Color.rgb(162, 46, 237),
			Color.rgb(0, 85, 255),
			Color.rgb(239, 83, 43),
			Color.rgb(255, 97, 183),
			Color.rgb(217, 213, 0),
			Color.rgb(255, 138, 0),
			Color.rgb(73, 203, 198),
			Color.rgb(0, 144, 255),
			Color.rgb(213, 213, 212),
		};
		return candidates[random.nextInt(candidates.length)];
	}
	
	/**
	 * Scales each RGB channel by that channel of color over 255 and leaves alpha unchanged; e.g.
	 * (255, 128, 0) keeps red, about halves green and drops blue.
	 */
	public static ColorMatrixColorFilter createTintFilter(int color)
	{
		ColorMatrix mat = new ColorMatrix();
		mat.setScale(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f, 1);
		return new ColorMatrixColorFilter(mat);
	}
	
	/**
	 * Draws a gold header band 50dp tall over a grey body, each layered from rounded rects under
	 * clips; r0 comes back unchanged and temp is overwritten.
	 */
	public static void drawPanelFrame(Canvas c, RectF r0, RectF temp, float density, Paint paint)
	{
		float denseTwoPointFive = 27 * density;
		float denseTwoPointThree = 24 * density;
		float denseThree = 3 * density;
		float denseSix = 6 * density;
		float density50 = 50 * density;
		paint.setStyle(Style.FILL);
		float thresh = r0.top + density50;
		float bottom = r0.bottom;
		// Panels up to 100dp tall get 50dp more height while the header is drawn, which moves the
		// bottom corners' rounding away from the band; the original bottom is put back before the
		// body is drawn.
		if(r0.height() <= density50 * 2)
		{
			r0.bottom += density50;
		}
		
		c.save();
		c.clipRect(r0.left, r0.top, r0.right, thresh);
		paint.setARGB(255, 122, 74, 30);
		c.drawRoundRect(r0, denseTwoPointFive, denseTwoPointFive, paint);
		c.restore();

		// The clip only shrinks inside this save, so the light fill stops 6dp above the band edge
		// and a 3dp gold line remains below it.
		c.save();
		c.clipRect(r0.left, r0.top, r0.right, thresh - denseThree);
		paint.setARGB(255, 201, 144, 17);
		temp.set(r0);
		temp.inset(denseThree, denseThree);
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		paint.setColor(0xffffdd92);
		c.clipRect(r0.left, r0.top, r0.right, thresh - denseSix);
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		paint.setColor(0xffefb72b);
		// Lowering the top by 4dp leaves a 4dp light strip above the darker gold; at density 2
		// that strip is 8px.
		temp.top += 4 * density;
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		c.restore();
		
		r0.bottom = bottom;
		c.save();
		c.clipRect(r0.left, thresh, r0.right, r0.bottom);
		paint.setColor(0xff707070);
		c.drawRoundRect(r0, denseTwoPointFive, denseTwoPointFive, paint);
		paint.setColor(0xff6b6b6b);
		temp.set(r0);
		temp.inset(denseThree, denseThree);
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		paint.setColor(0xff999999);
		
		// Raising the bottom by 6dp leaves a darker 6dp grey strip at the foot.
		temp.bottom -= 6 * density;
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		c.restore();
	}
	
	public static void drawCenteredText(Canvas c, RectF r0, String text, float density, Paint paint)
	{
		if(text != null)
		{
			final float scaleRate = 0.8f;
			// Text is 24dp with its baseline 35dp below the top, squeezed to fit 80% of the width;
			// e.g. a 200px wide rect with text measuring 320px gives scale 160 / 320 = 0.5.
			float scaleAgainst = r0.width() * scaleRate;
			paint.setTextSize(24 * density);
			paint.setTextAlign(Align.CENTER);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.BLACK);
			fitTextScale(paint, text, scaleAgainst);
			c.drawText(text, r0.centerX(), r0.top + 35 * density, paint);
			// Only the scale is reset here; size, alignment and color stay changed.
			paint.setTextScaleX(1);
		}
	}
	
	/**
	 * Grey 3dp border with 6dp corners around a light fill; r is left inset by 3dp.
	 */
	public static void drawBorderBox(Canvas c, RectF r, float density, Paint paint)
	{
		float denseSix = 6 * density;
		float denseThree = 3 * density;
		float denseFour = 4 * density;
		paint.setStyle(Style.FILL);
		paint.setColor(0xff707070);
		c.drawRoundRect(r, denseSix, denseSix, paint);
		r.inset(denseThree, denseThree);
		paint.setColor(0xfff9f9f9);
		c.drawRoundRect(r, denseFour, denseFour, paint);
	}
	
	/**
	 * Brown border, light gold fill and a darker fill lowered 4dp; r is left inset by 3dp, with
	 * its top 4dp lower still.
	 */
	public static void drawShadowBox(Canvas c, RectF r, float density, Paint paint)
	{
		float denseSix = 6 * density;
		float denseThree = 3 * density;
		float denseFour = 4 * density;
		paint.setStyle(Style.FILL);
		paint.setColor(0xff936500);
		c.drawRoundRect(r, denseSix, denseSix, paint);
		r.inset(denseThree, denseThree);
		paint.setColor(0xffffdd92);
		c.drawRoundRect(r, denseFour, denseFour, paint);
		r.top += denseFour;
		paint.setColor(0xffefb72b);
		c.drawRoundRect(r, denseFour, denseFour, paint);
	}
	
	/**
	 * Blue form of drawPanelFrame: big makes the band 74dp instead of 50dp and debug lightens the
	 * body; neither the band nor the body gets the extra strip at its foot.
	 */
	public static void drawPanelWithState(Canvas c, RectF r0, RectF temp, float density, Paint paint, boolean big, boolean debug)
	{
		float denseTwoPointFive = 27 * density;
		float denseTwoPointThree = 24 * density;
		float denseThree = 3 * density;
		float denseSix = 6 * density;
		float density50 = big ? 74 * density : 50 * density;
		paint.setStyle(Style.FILL);
		float thresh = r0.top + density50;
		float bottom = r0.bottom;
		if(r0.height() <= density50 * 2)
		{
			r0.bottom += density50;
		}
		
		c.save();
		c.clipRect(r0.left, r0.top, r0.right, thresh);
		paint.setColor(0xff1d5fc0);
		c.drawRoundRect(r0, denseTwoPointFive, denseTwoPointFive, paint);
		c.restore();

		c.save();
		c.clipRect(r0.left, r0.top, r0.right, thresh - denseThree);
		paint.setColor(0xff72a4e6);
		temp.set(r0);
		temp.inset(denseThree, denseThree);
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		paint.setColor(0xff417ce5);
		temp.top += 4 * density;
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		c.restore();
		
		r0.bottom = bottom;
		c.save();
		c.clipRect(r0.left, thresh, r0.right, r0.bottom);
		paint.setColor(0xff707070);
		c.drawRoundRect(r0, denseTwoPointFive, denseTwoPointFive, paint);
		if(debug)
		{
			paint.setColor(0xffdddddd);
		}
		else
		{
			paint.setColor(0xff999999);
		}
		temp.set(r0);
		temp.inset(denseThree, denseThree);
		c.drawRoundRect(temp, denseTwoPointThree, denseTwoPointThree, paint);
		c.restore();
	}
	
	/**
	 * Blue rect with 8dp corners, a 4dp inset light fill and a darker fill lowered 4dp, which
	 * leaves a light strip on top; temp is overwritten.
	 */
	public static void drawDepressedPanel(Canvas c, RectF r0, RectF temp, float density, Paint paint)
	{
		paint.setStyle(Style.FILL);
		paint.setColor(0xff1d5fc0);
		float denseEight = 8 * density;
		c.drawRoundRect(r0, denseEight, denseEight, paint);
		paint.setColor(0xff72a4e6);
		float denseFour = 4 * density;
		temp.set(r0);
		temp.inset(denseFour, denseFour);
		c.drawRoundRect(temp, denseFour, denseFour, paint);
		paint.setColor(0xff417ce5);
		temp.top += denseFour;
		c.drawRoundRect(temp, denseFour, denseFour, paint);
	}
	
	public static void fitTextScale(Paint paint, String text, float threshold)
	{
		float measured = paint.measureText(text);
		final float minScale = 0.5f;
		final float maxScale = 1.0f;
		// The ratio is clamped to [0.5, 1]; with threshold 160, text measuring 200 gives 0.8, 400
		// gives 0.5 and 100 gives 1. Empty text measures 0, so with a positive threshold the ratio
		// is infinite and the scale ends at 1.
		paint.setTextScaleX(Math.min(Math.max(threshold / measured, minScale), maxScale));
	}
	
	/**
	 * Draws a white label centered in the given rectangle.
	 * @param text Label text.
	 * @param rect Rectangle to center the label in.
	 * @param density Density.
	 */
	public static void drawLabelInRect(Canvas c, String text, RectF rect, float density, Paint paint)
	{
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(24 * density);
		paint.setColor(Color.WHITE);
		c.drawText(text, rect.centerX(), rect.centerY() + 10 * density, paint);
	}
	
	/**
	 * The stroke is drawn first and the fill on top, so about half of the 3dp stroke shows as an
	 * outside-colored outline; the paint ends in FILL with the inside color.
	 */
	public static void drawOutlinedText(Canvas c, String text, float x, float y, Paint paint, float density, int inside, int outside)
	{
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3 * density);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeJoin(Join.ROUND);
		paint.setColor(outside);
		c.drawText(text, x, y, paint);
		paint.setStyle(Style.FILL);
		paint.setColor(inside);
		c.drawText(text, x, y, paint);
	}
	
	public static void drawStrokedText(Canvas c, String text, float x, float y, Paint paint, float density)
	{
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeJoin(Join.ROUND);
		paint.setColor(0xff492300);
		c.drawText(text, x, y, paint);
		paint.setStyle(Style.FILL);
		paint.setColor(0xffffffff);
		c.drawText(text, x, y, paint);
	}
	
	public static void drawProgressBar(Canvas c, long alphaValue, Sprite progressCover, Sprite progress, float portion, String msg, float bottom, Paint p)
	{
		p.setTextAlign(Align.CENTER);
		portion = Math.min(portion, 1);
		portion = Math.max(portion, 0);
		progressCover.draw(c, alphaValue);
		p.setColor(0xffffffff);
		c.drawText(msg, progressCover.getCenterX(), progressCover.getY() + bottom, p);
		c.save();
		// The clip keeps the left portion of the bar, e.g. 50px of a 200px sprite at 0.25. The
		// message is drawn white first and black again inside the clip, so it turns black over the
		// filled part.
		c.clipRect(progress.getX(), progress.getY(), progress.getX() + progress.getWidth() * portion, progress.getY() + progress.getHeight());
		progress.draw(c, alphaValue);
		p.setColor(0xff000000);
		c.drawText(msg, progressCover.getCenterX(), progressCover.getY() + bottom, p);
		c.restore();
	}
	
	/**
	 * Returns the 16-byte MD5 of the string's bytes in the default charset, or null when MD5 is
	 * unavailable.
	 */
	public static byte[] md5(String value)
	{
		MessageDigest digest = null;
		byte[] created = null;
		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update(value.getBytes());
			created = digest.digest();
		}
		catch(NoSuchAlgorithmException ex)
		{
			ex.printStackTrace();
		}
		return created;
	}
	
	public static String toHex(byte[] b)
	{
		if(b != null)
		{
			final String hextable = "0123456789abcdef";
			StringBuilder msg = new StringBuilder(b.length * 2);
			for(byte h : b)
			{
				// Masking before the shift keeps negative bytes in range: -1 gives ff and 10 gives
				// 0a.
				msg.append(hextable.charAt((h & 0xf0) >> 4)).append(hextable.charAt(h & 0x0f));
			}
			return msg.toString();
		}
		return null;
	}
	
	/**
	 * A fraction of 0 gives newSize and 1 gives circleSize; e.g. (10, 20, 0.25) gives 20 + (10 -
	 * 20) * 0.25 = 17.5.
	 */
	public static float lerp(float circleSize, float newSize, float fraction)
	{
		return newSize + (circleSize - newSize) * fraction;
	}
	
	/**
	 * Together with addressTransformY, each net from 0 to 3 moves one axis by one: 0 is x+1, 1 is
	 * y+1, 2 is x-1 and 3 is y-1; any other value moves nothing.
	 */
	public static int addressTransform(int x, int net)
	{
		switch(net)
		{
		case 0:
			++x;
			break;
		case 2:
			--x;
			break;
		default:
			break;
		}
		return x;
	}
	
	public static int addressTransformY(int y, int net)
	{
		switch(net)
		{
		case 1:
			++y;
			break;
		case 3:
			--y;
			break;
		default:
			break;
		}
		return y;
	}

	/**
	 * Sync must come before close because the descriptor is invalid afterwards. Any IOException is
	 * ignored, and close is still attempted.
	 */
	public static void syncAndClose(FileOutputStream fout)
	{
		try
		{
			fout.flush();
			FileDescriptor nativeHandle = fout.getFD();
			if(nativeHandle != null)
			{
				nativeHandle.sync();
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				fout.close();
			}
			catch(IOException e)
			{
			}
		}
	}
}
