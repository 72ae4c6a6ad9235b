/*
 * Caches String.format(pattern, value) and reformats only when update receives a different value;
 * toString returns the cached text.
 */
package com.ralvevo.themepark;

public final class FormattedLong
{
	private final String pattern;
	private int ready = 0;
	private long lastValue = -1;
	private long previousValue = lastValue;
	private String formatted = null;
	
	public FormattedLong(String pattern)
	{
		this.pattern = pattern;
		ready = 1;
		// lastValue starts at -1, so this first update always formats 0.
		update(0);
	}
	
	public final void update(long value)
	{
		if(ready == 1)
		{
			if(lastValue != value)
			{
				lastValue = value;
				formatted = String.format(pattern, lastValue);
			}
		}
	}

	@Override
	public final String toString()
	{
		return formatted;
	}
}
