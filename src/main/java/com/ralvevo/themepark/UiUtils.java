/*
 * Static helpers for activity setup: a StrictMode thread policy that detects network use on the
 * calling thread, landscape locking that follows the sensor in either direction, clearing of all
 * action bar display options, and showing a menu item as an action.
 */
package com.ralvevo.themepark;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.StrictMode;
import android.view.MenuItem;

public class UiUtils
{
    public static void applyStrictPolicy()
    {
        StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).detectNetwork().build());
        StrictMode.setVmPolicy((new StrictMode.VmPolicy.Builder()).build());
    }

    public static void lockLandscape(Activity activity)
    {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void hideActionBarOptions(Activity activity)
    {
        ActionBar bar = activity.getActionBar();
        if (bar != null)
        {
            bar.setDisplayOptions(0);
        }
    }

    public static void showMenuItemAsAction(MenuItem item)
    {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        item.setShowAsAction(2);
    }
}
