/*
 * Mutable record of public fields with no behaviour; a new instance starts disabled and unpaused,
 * with mode StateSprite.STATE_IDLE and every number zero.
 */
package com.ralvevo.themepark;

final class SaveData
{
    public boolean isEnabled;
    public boolean isPaused;
    public int mode;
    public long startTime;
    public int count;
    public long lastTime;
    public int level;
    public int stage;
    public long elapsed;
    public int index;

    SaveData()
    {
        super();
        isEnabled = false;
        isPaused = false;
        mode = StateSprite.STATE_IDLE;
        startTime = 0L;
        count = 0;
        lastTime = 0L;
        level = 0;
        stage = 0;
        elapsed = 0L;
        index = 0;
    }
}
