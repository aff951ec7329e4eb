/*
 * Lets a pager set and read an indicator's page count and selected page.
 */
package com.lanbenor.framework.widget;

public interface PageIndicator {
	public void setPageSelected(int selected);
	public int getPageSelected();
	public void setPageCount(int count);
	public int getPageCount();
}
