/*
 * Receives a chosen filter; the callers here pass null for every argument they do not set.
 */
package com.lanbenor.findapp.view.product;

public interface OnFilterAction {
	void filtrate(String sort, String state, String brand, String catid);
}
