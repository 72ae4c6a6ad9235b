package com.cynetix.iap.gui.parser;

import java.util.ArrayList;

/**
 * Rows a popup lists (the permission popup's items).
 */
public final class ItemList extends ArrayList<String> {
}
