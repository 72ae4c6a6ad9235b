package com.ralvevo.themepark;

final class SlotState {
    final DialogScreen host;
    int  limit;
    int  capacity;
    String[] names;
    Object   cached;
    long     timestamp;

    private SlotState(DialogScreen owner) {
        this.host      = owner;
        this.limit     = DialogScreen.TYPE_NONE;
        this.capacity  = DialogScreen.NO_ACTION;
        this.names     = null;
        this.cached    = null;
        this.timestamp = 0;
    }

    /**
     * The marker byte is ignored; this only forwards to the private constructor, so every field
     * starts at its default.
     */
    SlotState(DialogScreen owner, byte marker) {
        this(owner);
    }

    static void resetTimestamp(SlotState state) {
        state.timestamp = 0L;
    }
}
