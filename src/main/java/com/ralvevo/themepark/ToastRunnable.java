/*
 * Shows the message as a long toast (duration 1 is Toast.LENGTH_LONG) for the activity;
 * out-of-memory and inflation errors are swallowed, so a failed toast is simply not shown.
 */
package com.ralvevo.themepark;

import android.view.InflateException;
import android.widget.Toast;

final class ToastRunnable implements Runnable
{
    final ActivityMain activity;
    private final String message;

    ToastRunnable(ActivityMain mainactivity, String s)
    {
        super();
        activity = mainactivity;
        message = s;
    }

    @Override
    public final void run()
    {
        try
        {
            Toast.makeText(activity, message, 1).show();
        }
        catch (OutOfMemoryError e)
        {
            // do nothing
        }
        catch (InflateException e)
        {
            // do nothing
        }
    }
}
