/*
 * Switches between child pages with slide animations and turns a horizontal swipe into a page
 * change; onInterceptTouchEvent and onTouchEvent share the press position in downX.
 */
package com.jalneren.equalizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

/**
 * The main screen's pages. A horizontal swipe moves to the next or previous page.
 */
public class Flipper extends ViewFlipper {

	private float downX;
	private final int touchSlop;

	public Flipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCurrentScreen(int screen, boolean animate) {
		// Out-of-range targets and the current page are ignored, so swipes past either end do
		// nothing.
		if (screen < 0 || screen >= getChildCount() || screen == getDisplayedChild()) {
			return;
		}
		if (animate) {
			// A higher index slides in from the right using the left-moving animations; a lower
			// one does the reverse.
			boolean forward = screen > getDisplayedChild();
			setInAnimation(AnimationUtils.loadAnimation(getContext(), forward ? R.anim.slide_left_in : R.anim.slide_right_in));
			setOutAnimation(AnimationUtils.loadAnimation(getContext(), forward ? R.anim.slide_left_out : R.anim.slide_right_out));
		} else {
			setInAnimation(null);
			setOutAnimation(null);
		}
		setDisplayedChild(screen);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		// Takes the gesture from children only after a horizontal move beyond three touch slops,
		// e.g. 24 px with an 8 px slop, so taps still reach them.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop * 3;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			// A lift more than a quarter of the width from the press flips the page: leftward
			// (negative dx) goes to the next page, rightward to the previous one.
			if (Math.abs(dx) > getWidth() / 4) {
				setCurrentScreen(getDisplayedChild() + (dx < 0 ? 1 : -1), true);
			}
		}
		// Always consumed so that the up event still arrives.
		return true;
	}
}
