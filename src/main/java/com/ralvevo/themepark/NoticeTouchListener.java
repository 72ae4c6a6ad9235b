/*
 * On a touch-down on the close image, closes the notice overlay by calling the activity's
 * removeAdView, whose result decides whether the event is consumed.
 */
package com.ralvevo.themepark;

import android.view.MotionEvent;
import android.view.View;

final class NoticeTouchListener implements View.OnTouchListener
{
    final NoticeOverlayRunnable owner;

    NoticeTouchListener(NoticeOverlayRunnable runnable)
    {
        super();
        owner = runnable;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            return owner.activity.removeAdView();
        }
        return false;
    }
}
