package com.ralvevo.themepark;

/**
 * Build-flavour constants. TYPE_ONE is Google Play (object art in the expansion .obb), TYPE_TWO
 * the T store, TYPE_THREE LG U+. DEFAULT_TYPE and IS_DEFAULT_TYPE are plain statics so that a
 * test can pick a store path before the activity starts. ITEM_ID_1..18 are the build-menu tab
 * keys; they are distinct and non-zero because 0 means "no tab".
 */
public final class ResourceIds {
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;

	public static int DEFAULT_TYPE = TYPE_ONE;
	public static boolean IS_DEFAULT_TYPE = true;

	public static final int ITEM_ID_1 = 1;
	public static final int ITEM_ID_2 = 2;
	public static final int ITEM_ID_3 = 3;
	public static final int ITEM_ID_4 = 4;
	public static final int ITEM_ID_5 = 5;
	public static final int ITEM_ID_6 = 6;
	public static final int ITEM_ID_7 = 7;
	public static final int ITEM_ID_8 = 8;
	public static final int ITEM_ID_9 = 9;
	public static final int ITEM_ID_10 = 10;
	public static final int ITEM_ID_11 = 11;
	public static final int ITEM_ID_12 = 12;
	public static final int ITEM_ID_13 = 13;
	public static final int ITEM_ID_14 = 14;
	public static final int ITEM_ID_15 = 15;
	public static final int ITEM_ID_16 = 16;
	public static final int ITEM_ID_17 = 17;
	public static final int ITEM_ID_18 = 18;
}
