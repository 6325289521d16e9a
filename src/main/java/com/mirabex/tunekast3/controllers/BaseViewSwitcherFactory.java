/*
 * Base for a paged view's page source: subclasses build pages by position, handle touches and set
 * the count; the shown page number lives here.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Builds the pages of a paged view; the page shown is getCurrentPageNumber().
 */
public abstract class BaseViewSwitcherFactory {
	protected Context context;
	protected int pageQuantity;
	protected int currentPageNumber;

	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	/**
	 * Stores the number as given, with no check against pageQuantity.
	 */
	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}

	public int getPageQuantity() {
		return pageQuantity;
	}

	public abstract View createPage(int position);

	public abstract void checkClick(MotionEvent event);

	public abstract void setPageQuantity(int pageQuantity);
}
