/*
 * Draws an integer as a row of digits cut from one strip bitmap of equally wide glyphs. setValue
 * turns an optional prefix of glyph indices plus the value's characters into a byte array of
 * indices and works out a centring offset. drawFrame then clips one cell per index and shifts the
 * strip so that glyph lands in the cell.
 */
package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.Canvas;

final class NumberSprite extends Sprite {
	
	/* === Fields === */
	
	private boolean centered = false;
	private float digitWidth = 0.0f;
	private float offsetX = 0.0f;
	private float digitGap = 0.0f;
	private int value = 0;

	private byte[] prefixDigits = null;
	private byte[] digits = null;
	
	
	/* === Lifecycle === */
	
	public NumberSprite(Bitmap bitmap, int digits) {
		super(bitmap);
		// Glyph cell width; e.g. a 200 px strip holding 10 glyphs gives 20 px cells.
		digitWidth = (float) getWidth() / (float) digits;
	}
	
	
	/* === Manipulation === */
	
	public final void setCentered() {
		centered = true;
	}
	
	public final void setTightSpacing() {
		// The gap is a fraction of a cell, so each digit advances 0.923 of digitWidth.
		digitGap = -0.077f;
	}
	
	public final void setPrefix(byte[] prefix) {
		// Stored as given and applied only by the next setValue that changes the value.
		prefixDigits = prefix;
	}
	
	public final void setValue(int value) {
		// Only a changed value rebuilds the digits, so setValue(0) on a fresh sprite leaves digits
		// null and draws nothing.
		if (this.value != value) {
			
			// convert value to character digits
			this.value = value;
			String rawDigits = String.valueOf(this.value);
			
			// optional prefix
			int digitCount = 0;
			if (prefixDigits != null)
				digitCount += prefixDigits.length;
			digitCount += rawDigits.length();
			
			// real digits
			byte[] realDigits = new byte[digitCount];
			int pos = 0;
			
			if (prefixDigits != null) {
				System.arraycopy(prefixDigits, 0, realDigits, pos, prefixDigits.length);
				pos += prefixDigits.length;
			}
			byte[] chars = rawDigits.getBytes();
			// Each character becomes its glyph index by subtracting '0'.
			for (int i = 0; i < chars.length; ++i)
				realDigits[pos++] = (byte) (chars[i] - '0');
			
			// recalculate the offset
			offsetX = 0.0f;
			
			if (centered) {
				float length = realDigits.length * digitWidth;
				if (realDigits.length > 0)
					length += (realDigits.length - 1) * digitGap * digitWidth;
				offsetX -= length * 0.5f;
			}
			
			digits = realDigits;
			
		}
	}
	
	
	/* === Frame Step === */
	
	@Override
	protected final void drawFrame(Canvas canvas, Bitmap frame) {
		if (digits != null) {
			float lastX = 0.0f;
			for (int i = 0; i < digits.length; ++i) {
				float x = offsetX + lastX;
				byte digit = digits[i];
				canvas.save();
				canvas.clipRect(this.x + x, this.y, this.x + x + digitWidth, this.y + getHeight());
				// Shifting the strip left by digit cells puts that glyph under the clip.
				x -= digitWidth * digit;

				// The translate is undone right after drawing, so the shared matrix is back in its
				// Sprite.draw state for the next digit.
				this.matrix.preTranslate(x, 0);
				canvas.drawBitmap(frame, this.matrix, this.paint);
				this.matrix.preTranslate(-x, 0);

				canvas.restore();
				
				// Advances one cell plus the gap, the same step used for the centring width.
				lastX += digitWidth * (1.0f + digitGap);
			}
		}
	}
	
}
