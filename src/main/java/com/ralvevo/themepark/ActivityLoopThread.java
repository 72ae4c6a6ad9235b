/*
 * Each doWork call runs the activity's initGame, then sleeps 20 ms, ignoring any interruption.
 */
package com.ralvevo.themepark;

final class ActivityLoopThread extends LoopThread
{
	final LibActivityBase activity;
	
	ActivityLoopThread(LibActivityBase activit)
	{
		activity = activit;
	}

	@Override
	protected final void doWork()
	{
		activity.initGame();
		try
		{
			Thread.sleep(20);
		}
		catch(Exception e)
		{
		}
	}
}
