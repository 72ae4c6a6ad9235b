package com.ralvevo.themepark;

import android.graphics.Canvas;

/**
 * scene interface.
 */
public interface ViewScene
{
    /**
     * do lazy initialization here.
     */
    public void onCreate();
    
    /**
     * perform touch event.
     */
    public void onTouch(int action, int id, float x, float y);
    
    /**
     * draw self.
     */
    public void onDraw(Canvas canvas);
    
    /**
     * set pause state.
     */
    public void setPaused(boolean paused);
    
    /**
     * called before object be released. do destroy logics here.
     */
    public void onDetach();
}
