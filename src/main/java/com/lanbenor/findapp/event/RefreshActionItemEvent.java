/*
 * Holds an int state; NEW_CLIENT, which equals 1, is one such value.
 */
package com.lanbenor.findapp.event;

public class RefreshActionItemEvent {
	
	public static final int NEW_CLIENT = 1;
	
	public int state;
	
	public RefreshActionItemEvent(int s) {
		state = s;
	}
}
