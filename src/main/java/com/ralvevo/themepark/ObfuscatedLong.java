/*
 * Stores a long XORed with a random key plus 1000, with a new key on each setValue; getValue XORs
 * again to restore it.
 */
package com.ralvevo.themepark;

public final class ObfuscatedLong
{
	private long encrypted = 0;
	private long key = 0;
	
	public final void setValue(long value)
	{
		final int base = 1000;
		key = ParkUtils.nextRandom(Integer.MAX_VALUE) * 137L;
		encrypted = (key + base) ^ value;
	}
	
	public final long getValue()
	{
		final int base = 1000;
		return encrypted ^ (key + base);
	}
}
