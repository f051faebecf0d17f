/*
 * Shows a vertical list of ActionItem rows in a focusable popup below the anchor view; each item
 * becomes a text row with its icon on the left, and items must be added before show.
 */
package com.jalneren.equalizer;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup under its anchor that lists action items.
 */
public class QuickAction {

	private final View anchor;
	private final LinearLayout list;
	private final PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		list = new LinearLayout(anchor.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		TextView row = new TextView(anchor.getContext());
		row.setText(item.getTitle());
		row.setTextColor(Color.BLACK);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Padding and the icon gap are raw pixels, not density-scaled.
		row.setPadding(16, 16, 16, 16);
		row.setCompoundDrawablePadding(16);
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		// Clicking a row only runs the item's listener; the popup stays open until dismiss is
		// called.
		row.setOnClickListener(item.getOnClickListener());
		list.addView(row);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
