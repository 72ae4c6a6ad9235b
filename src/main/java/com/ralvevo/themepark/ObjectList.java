package com.ralvevo.themepark;

/**
 * Unordered list guarded by its own lock, with items compared by identity. Removal moves the last
 * item into the gap, so insertion order is not kept.
 */
public final class ObjectList
{
	private Object[] items = null;
	private Object lock = new Object();
	private int count = 0;

	public final Object getLock()
	{
		return lock;
	}
	
	public final int getCount()
	{
		return count;
	}

	/**
	 * Returns the number of items that the current walk (firstItem, nextItem) has not reached yet.
	 */
	public final int getPendingCount()
	{
		return (items != null && cursor < count) ? count - cursor : 0;
	}

	public final void add(Object obj)
	{
		synchronized (lock)
		{
			if (items == null)
			{
				items = new Object[1];
			}
			if (count < items.length)
			{
				items[count++] = obj;
			}
			else
			{
				// Grows by one slot each time it is full, copying the whole array.
				Object[] tmp = new Object[items.length + 1];
				System.arraycopy(items, 0, tmp, 0, items.length);
				tmp[tmp.length - 1] = obj;
				items = tmp;
				count++;
			}
		}
	}

	public final void remove(Object obj)
	{
		synchronized (lock)
		{
			if (items == null)
			{
				return;
			}
			if (obj == null)
			{
				return;
			}
			if (count > 0 && items[count - 1] == obj)
			{
				items[count - 1] = null;
				count--;
				return;
			}
			int size = count - 1;
			for (int i = 0; i < size; i++)
			{
				if (items[i] == obj)
				{
					items[i] = items[count - 1];
					items[count - 1] = null;
					count--;
					return;
				}
			}
		}
	}

	/**
	 * Drops the array and returns the number of items it held.
	 */
	public final int clear()
	{
		synchronized(lock)
		{
			if(items != null)
			{
				items = null;
			}
			int i = count;
			count = 0;
			return i;
		}
	}

	public final Object getItem(int index)
	{
		if(index >= 0)
		{
			synchronized(lock)
			{
				if(items != null)
				{
					if(index < count)
					{
						return items[index];
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The cursor is shared and read without the lock, so only one walk at a time is valid.
	 */
	private int cursor = 0;

	/**
	 * Resets the cursor and returns the first item, or null if there is none.
	 */
	public final Object firstItem()
	{
		cursor = 0;
		return nextItem();
	}

	/**
	 * Returns the next item, or null when the end is reached.
	 */
	public final Object nextItem()
	{
		if(items != null)
		{
			if(cursor < count)
			{
				Object obj = items[cursor++];
				return obj;
			}
		}
		return null;
	}
}
