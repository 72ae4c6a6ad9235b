package com.ralvevo.themepark;

final class SpritePair {
    final DialogScreen host;
    public Sprite first;
    public Sprite second;

    private SpritePair(DialogScreen owner) {
        this.host   = owner;
        this.first  = null;
        this.second = null;
    }

    /**
     * The marker byte is ignored; both sprites start null.
     */
    SpritePair(DialogScreen owner, byte marker) {
        this(owner);
    }
}
