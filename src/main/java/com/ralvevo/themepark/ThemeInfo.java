package com.ralvevo.themepark;

/**
 * Per-theme progress of the player's park ("player_theme_info"): tourist limit and expand level.
 */
final class ThemeInfo {
	final ParkSession session;
	public int number;
	public int touristLimit;
	public int expandLevel;

	ThemeInfo(ParkSession session) {
		this.session = session;
	}
}
