package com.cynetix.iap.util;

import android.content.Context;

public final class Density {
	/**
	 * The screen's density in dots per inch (160 = mdpi); the popup files are named by it.
	 */
	public static int scale(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
