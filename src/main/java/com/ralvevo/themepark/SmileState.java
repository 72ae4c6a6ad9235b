package com.ralvevo.themepark;

/**
 * Smiles left in one friend's park and the time their wait ends ("json_friend_park").
 */
final class SmileState {
	final ParkSession session;
	public int count;
	public long time;

	private SmileState(ParkSession session) {
		this.session = session;
		this.count = 0;
		this.time = 0L;
	}

	/**
	 * The marker byte is ignored, as in SlotState.
	 */
	SmileState(ParkSession session, byte marker) {
		this(session);
	}
}
