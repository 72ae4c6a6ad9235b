/*
 * Hides the activity's gameModeAdLayout when one exists, keeping it in the view tree and its
 * layout space, then requests a redraw.
 */
package com.ralvevo.themepark;

import android.view.View;
import android.widget.RelativeLayout;

final class HideLayoutRunnable implements Runnable
{
    final ActivityMain activity;

    HideLayoutRunnable(ActivityMain mainactivity)
    {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run()
    {
        RelativeLayout layout = activity.gameModeAdLayout;
        if (layout != null)
        {
            layout.setVisibility(View.INVISIBLE);
            layout.invalidate();
        }
    }
}
