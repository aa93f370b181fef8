/*
 * Draws a circular progress ring with the percent as centered text, or a plain ring in the
 * progress color when the percent is 0 or less. Its style comes from the layout attributes read in
 * the constructor. onSizeChanged fixes the ring's far edges, and setPercent triggers a redraw.
 */
package com.privino.connector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MeProgress extends View {
	private Paint trackPaint;
	private Paint textPaint;
	private Paint progressPaint;

	private RectF bounds;

	private float strokeWidth;
	private float textOffset;

	private int percent;

	public MeProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Positions in this array are the indices read below: 0 is the text size, 1 the text and
		// track color, 2 the progress color, and 3 the stroke width.
		int[] attrsArray = new int[] { android.R.attr.textSize, android.R.attr.textColor, android.R.attr.color, android.R.attr.dashWidth };
		TypedArray arr = context.obtainStyledAttributes(attrs, attrsArray);

		float textSize = arr.getDimension(0, 32);
		int textColor = arr.getColor(1, Color.GRAY);
		int progressColor = arr.getColor(2, Color.GREEN);
		// dashWidth is read as the ring's stroke width, with a default of 5 pixels.
		float strokeWidth = arr.getDimension(3, 5);
		arr.recycle();

		bounds = new RectF();

		init(textSize, textColor, progressColor, strokeWidth);
	}

	private void init(float textSize, int trackColor, int progressColor, float strokeWidth) {
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setColor(trackColor);
		trackPaint.setStyle(Style.STROKE);
		trackPaint.setStrokeWidth(strokeWidth);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(trackColor);
		textPaint.setTextSize(textSize);

		Rect bounds = new Rect();
		textPaint.getTextBounds("1", 0, 1, bounds);
		// Center of the glyph "1" relative to the baseline, which is negative because it lies
		// above it; onDraw subtracts it to center the text vertically.
		textOffset = bounds.exactCenterY();

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);

		percent = 0;
		this.strokeWidth = strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float off = strokeWidth / 2;
		// Left and top are inset by half the stroke, right and bottom by the full stroke from
		// onSizeChanged; a 100 px wide view with stroke 10 spans 5 to 90.
		bounds.set(off, off, right, bottom);

		if (percent > 0) {
			canvas.drawArc(bounds, 0, 360, false, trackPaint);
			// Starts at 270 degrees, the top, and sweeps clockwise 3.6 degrees per percent; 25
			// gives a 90 degree arc that ends at the right.
			canvas.drawArc(bounds, 270, percent * 3.6f, false, progressPaint);
			canvas.drawText(percent + "%", bounds.centerX(), bounds.centerY() - textOffset, textPaint);
		} else {
			canvas.drawArc(bounds, 0, 360, false, progressPaint);
		}
	}

	void setColor(int color) {
		// Takes effect on the next draw, since no invalidate is issued.
		progressPaint.setColor(color);
	}

	void setPercent(int v) {
		percent = v;
		invalidate();
	}

	/**
	 * Both are zero until the first onSizeChanged.
	 */
	private float right;
	private float bottom;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		right = w - strokeWidth;
		bottom = h - strokeWidth;
	}

}
