package com.ralvevo.themepark;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Class is a data holder for a single friend card
 */
public final class FriendEntry {
	public int playerId = 0;
	public String playerName = null;
	public long avatarType = 0L;
	public long avatarId = 0L;
	public boolean pendingAccept = false;
	public boolean pendingRemove = false;

	// Cached avatar bitmap
	public Bitmap avatar = null;
	/**
	 * Set on the row's first draw, in scrolled list coordinates; null means untouchable.
	 */
	public RectF actionRect = null;
}
