/*
 * Mutable box for one object reference, read and written through its public field.
 */
package com.ralvevo.themepark;

public final class ObjectHolder
{
	public Object value;
}
