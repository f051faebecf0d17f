/*
 * Keeps the last waveform capture and draws it as connected line segments across the view's width.
 */
package com.jalneren.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the waveform that the Visualizer captures.
 */
public class VisualizerView extends View {

	private byte[] bytes;
	/**
	 * Reused between frames and only grown, so a draw allocates only when a capture is longer than
	 * before.
	 */
	private float[] points;
	private final Paint paint = new Paint();

	public VisualizerView(Context context) {
		super(context);
		paint.setStrokeWidth(1f);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(0, 128, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		this.bytes = bytes;
		// Only schedules a redraw; the array is kept by reference.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// At least two samples are needed for one segment.
		if (bytes == null || bytes.length < 2) {
			return;
		}
		if (points == null || points.length < bytes.length * 4) {
			points = new float[bytes.length * 4];
		}
		// waveform bytes are unsigned 8-bit samples centred on 128
		for (int i = 0; i < bytes.length - 1; i++) {
			points[i * 4] = getWidth() * i / (bytes.length - 1);
			// A raw byte of -128 (128 unsigned) becomes 0 and lands at mid-height; a raw 0 becomes
			// -128 and lands at the top.
			points[i * 4 + 1] = getHeight() / 2 + ((byte) (bytes[i] + 128)) * (getHeight() / 2) / 128;
			points[i * 4 + 2] = getWidth() * (i + 1) / (bytes.length - 1);
			points[i * 4 + 3] = getHeight() / 2 + ((byte) (bytes[i + 1] + 128)) * (getHeight() / 2) / 128;
		}
		// Four floats per segment, one segment fewer than samples.
		canvas.drawLines(points, 0, (bytes.length - 1) * 4, paint);
	}
}
