package com.lanbenor.findapp.view.appstore;

/**
 * Interface definition for a callback to be invoked
 * when a sliding layer is closed.
 */
public interface OnSlidingLayerClose {
	/**
	 * Called when a Layer is closed
	 */
	public void close();
}
