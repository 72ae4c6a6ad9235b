package com.ralvevo.themepark;

/**
 * Tourist and balloon settings from system_config (GameDataLoader.touristSettings).
 */
public final class TimerState {
	final GameDataLoader owner;

	// tourist_default: starting tourists
	public int phase;
	// tourist_street_generation_percent as a fraction
	public float progress;
	// balloon_pop_lifetime_ms
	public long startTime;
	// balloon_generation_interval
	public long duration;

	public TimerState(GameDataLoader owner) {
		this.owner = owner;
	}
}
