package com.ralvevo.themepark;

/**
 * Interface is implemented by scenes to accept or discard pointer events
 */
public interface PointerHandler {
	/**
	 * Return true if the scene is enabled
	 */
	public boolean isEnabled();
	
	/**
	 * Return true if the scene consumes the given pointer event
	 */
	public boolean hitTest(int event,int source);
}
