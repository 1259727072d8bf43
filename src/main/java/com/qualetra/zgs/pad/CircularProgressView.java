/*
 * Draws a ring-shaped progress indicator: a translucent full circle as the track, with a white arc
 * over it whose sweep follows a fraction from 0 to 1. Callers set that fraction either as a whole
 * percentage, which also becomes the accessibility description, or as a raw fraction, which clears
 * it; both setters clamp and redraw.
 */
package com.qualetra.zgs.pad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Small circular progress indicator for PAD downloads and timed skip actions. */
final class CircularProgressView extends View {
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	/**
	 * Fraction of the ring to fill, kept in 0.0 to 1.0 by both setters.
	 */
	private float progress;

	CircularProgressView(Context context) {
		super(context);

		final float density = getResources().getDisplayMetrics().density;
		trackPaint.setColor(Color.argb(90, 255, 255, 255));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(3.0f * density);

		progressPaint.setColor(Color.WHITE);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeWidth(3.0f * density);
	}

	void setPercentage(int downloadPercent) {
		final int percent = Math.max(0, Math.min(100, downloadPercent));
		progress = percent / 100.0f;
		setContentDescription(percent + "%");
		invalidate();
	}

	void setHoldProgress(float value) {
		progress = Math.max(0.0f, Math.min(1.0f, value));
		setContentDescription(null);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insets by half the stroke so it is not clipped at the edges; a 3dp stroke at density 2
		// is 6px wide, so the oval is inset 3px per side.
		final float inset = trackPaint.getStrokeWidth() / 2.0f;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawOval(bounds, trackPaint);
		// Starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 gives a 90-degree
		// arc.
		canvas.drawArc(bounds, -90.0f, progress * 360.0f, false, progressPaint);
	}
}
