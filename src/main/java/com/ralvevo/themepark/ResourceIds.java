package com.ralvevo.themepark;

/**
 * Build-flavour constants. TYPE_GOOGLE is Google Play (object art in the expansion .obb),
 * TYPE_TSTORE the T store, TYPE_LGU LG U+. DEFAULT_TYPE and IS_DEFAULT_TYPE are plain statics so
 * that a test can pick a store path before the activity starts. The TAB_ constants are the
 * build-menu tab keys (TAB_OWNED_ the owned-item tabs); they are distinct and non-zero because 0
 * means "no tab".
 */
public final class ResourceIds {
	public static final int TYPE_GOOGLE = 1;
	public static final int TYPE_TSTORE = 2;
	public static final int TYPE_LGU = 3;

	public static int DEFAULT_TYPE = TYPE_GOOGLE;
	public static boolean IS_DEFAULT_TYPE = true;

	public static final int TAB_CASH = 1;
	public static final int TAB_CANDY = 2;
	public static final int TAB_RIDE = 3;
	public static final int TAB_MASCOT = 4;
	public static final int TAB_STORE = 5;
	public static final int TAB_ROAD = 6;
	public static final int TAB_TREE = 7;
	public static final int TAB_OBJECT = 8;
	public static final int TAB_ALPHABET = 9;
	public static final int TAB_EXPAND = 10;
	public static final int TAB_OWNED_CANDY = 11;
	public static final int TAB_OWNED_RIDE = 12;
	public static final int TAB_OWNED_MASCOT = 13;
	public static final int TAB_OWNED_STORE = 14;
	public static final int TAB_OWNED_ROAD = 15;
	public static final int TAB_OWNED_TREE = 16;
	public static final int TAB_OWNED_OBJECT = 17;
	public static final int TAB_OWNED_ALPHABET = 18;
}
