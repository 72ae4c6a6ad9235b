/*
 * Shows an InputDialog with the given type and message for the activity; if building or showing it
 * runs out of memory, the activity's restartGame is called instead.
 */
package com.ralvevo.themepark;

final class ShowDialogRunnable implements Runnable
{
    final ActivityMain activity;
    private final int dialogType;
    private final String message;

    ShowDialogRunnable(ActivityMain mainactivity, int dialogtype, String s)
    {
        super();
        activity = mainactivity;
        dialogType = dialogtype;
        message = s;
    }

    @Override
    public final void run()
    {
        try
        {
            (new InputDialog(activity.app, activity, dialogType, message)).show();
        }
        catch (OutOfMemoryError e)
        {
            activity.restartGame();
        }
    }
}
