/*
 * Holds slot values that start empty: ParkGame's none markers for limit and capacity, a null name
 * array and cache, and a zero timestamp.
 */
package com.ralvevo.themepark;

final class SlotState {
    final ParkGame host;
    int  limit;
    int  capacity;
    String[] names;
    Object   cached;
    long     timestamp;

    private SlotState(ParkGame owner) {
        this.host      = owner;
        this.limit     = ParkGame.TYPE_NONE;
        this.capacity  = ParkGame.NO_ACTION;
        this.names     = null;
        this.cached    = null;
        this.timestamp = 0;
    }

    /**
     * The marker byte is not read.
     */
    SlotState(ParkGame owner, byte marker) {
        this(owner);
    }

    static void resetTimestamp(SlotState state) {
        state.timestamp = 0L;
    }
}
