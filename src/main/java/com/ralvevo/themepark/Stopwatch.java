/*
 * Sums uptime milliseconds over start/stop pairs into diff and counts completed pairs in
 * compensation; reset zeroes all three fields.
 */
package com.ralvevo.themepark;

import android.os.SystemClock;

public final class Stopwatch
{
	private long diff = 0;
	private long startTime = 0;
	private int compensation = 0;
	
	public final int getCompensation()
	{
		return compensation;
	}
	
	public final long getDiff()
	{
		return diff;
	}
	
	public final void reset()
	{
		diff = 0;
		startTime = 0;
		compensation = 0;
	}
	
	public final void start()
	{
		startTime = SystemClock.uptimeMillis();
	}
	
	public final void stop()
	{
		// A stop without a start changes nothing; e.g. start at 5000 and stop at 5040 adds 40.
		if(startTime > 0)
		{
			long nano = SystemClock.uptimeMillis();
			diff = diff + (nano - startTime);
			++compensation;
		}
		startTime = 0;
	}
}
