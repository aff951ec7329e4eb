/*
 * Holds a destination file path, which is stored exactly as passed.
 */
package com.lanbenor.findapp.event;

public class SaveFileOk {
	public String mDstPath;

	public SaveFileOk(String path) {
		mDstPath = path;
	}
}
