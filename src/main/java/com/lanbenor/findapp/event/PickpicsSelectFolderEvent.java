/*
 * Holds an int folder index, which is stored exactly as passed.
 */
package com.lanbenor.findapp.event;

public class PickpicsSelectFolderEvent {
	public int index;
	public PickpicsSelectFolderEvent(int i){
		index = i;
	}
}
