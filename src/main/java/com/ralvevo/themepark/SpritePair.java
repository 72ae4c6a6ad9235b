/*
 * Holds two sprite references for a ParkGame owner; both start null, and the byte constructor
 * ignores its marker.
 */
package com.ralvevo.themepark;

final class SpritePair {
    final ParkGame host;
    public Sprite first;
    public Sprite second;

    private SpritePair(ParkGame owner) {
        this.host   = owner;
        this.first  = null;
        this.second = null;
    }

    SpritePair(ParkGame owner, byte marker) {
        this(owner);
    }
}
