/*
 * Holds one popup entry's title, icon and click listener, which QuickAction reads through the
 * package-private getters to build a row.
 */
package com.jalneren.equalizer;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Getters are package-private, so only this package reads them.
	 */
	String getTitle() {
		return title;
	}

	Drawable getIcon() {
		return icon;
	}

	View.OnClickListener getOnClickListener() {
		return listener;
	}
}
