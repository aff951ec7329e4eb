/*
 * Shows, hides or toggles the soft keyboard through one InputMethodManager, fetched on first use
 * from AQuery's context and then reused. A null view returns false.
 */
package com.lanbenor.framework.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.util.AQUtility;

public class InputMethodUtil {
	/**
	 * Cached after the first getInputMethodManager call; it comes from whatever context AQUtility
	 * returns at that moment.
	 */
	private static InputMethodManager inputMethodManager = null;
	
	public static InputMethodManager getInputMethodManager() {
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) AQUtility.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return inputMethodManager;
	}
	
	public static boolean showSoftInput(View v) {
		if (v == null) {
			return false;
		}
	    // The view is focused first, so the keyboard opens for it; SHOW_IMPLICIT marks the request
	    // as not explicit.
	    v.requestFocus();
	    return getInputMethodManager().showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static boolean hideSoftInput(View v) {
		if (v == null) {
			return false;
		}
        // Hiding needs only the view's window token, so any view attached to the window works.
        return getInputMethodManager().hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public static void toggleSoftInput() {
		getInputMethodManager().toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
