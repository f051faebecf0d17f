/*
 * Makes the platform SeekBar vertical by swapping width and height when measuring and sizing,
 * rotating the canvas when drawing, and mapping touch Y to progress itself. Its own listener gets
 * progress changes through the base class's callback, and the start and stop of tracking from
 * onTouchEvent.
 */
package com.jalneren.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// Calling this replaces any base listener; start and stop are reported from onTouchEvent
		// instead.
		listener = l;
		// progress set in code reaches the listener through SeekBar's own callback
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.onProgressChanged(VerticalSeekBar.this, progress, fromUser);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes swapped sizes so that the base class lays its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Measures with swapped specs, then swaps the result back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Turning the canvas a quarter turn counterclockwise and shifting it by the height puts
		// the base's horizontal bar inside the view, with its right end (the maximum) at the top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Re-running the size change makes the base recompute its thumb for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			// A press sets progress to the touched point at once.
			setProgress(progressAt(event.getY()));
			break;
		case MotionEvent.ACTION_MOVE:
			setProgress(progressAt(event.getY()));
			break;
		case MotionEvent.ACTION_UP:
			setProgress(progressAt(event.getY()));
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		// A cancel ends tracking without changing progress.
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private int progressAt(float y) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float fraction = height > 0 ? (y - getPaddingTop()) / height : 0;
		// The top maps to max and the bottom to 0; e.g. max 100, a 200 px inner height, top
		// padding 0 and y 50 give fraction 0.25 and progress 75. Touches outside the track clamp,
		// and a zero height gives max.
		return Math.max(0, Math.min(getMax(), getMax() - (int) (getMax() * fraction)));
	}
}
