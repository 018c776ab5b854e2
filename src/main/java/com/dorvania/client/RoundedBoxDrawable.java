/*
 * Draws a filled rounded box in the lower part of the bounds with a stroked half-oval arc above
 * it, in one color and scaled to the bounds.
 */
package com.dorvania.client;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RoundedBoxDrawable extends Drawable {
	public final Paint paint;
	public final int intrinsicWidth;
	public final int intrinsicHeight;

	public RoundedBoxDrawable(int width, int height) {
		this.paint = new Paint(1);
		this.intrinsicWidth = width;
		this.intrinsicHeight = height;
		this.paint.setColor(-4604734);
	}

	@Override
	public final void draw(Canvas canvas) {
		Rect rect = this.getBounds();
		float width = rect.width();
		float height = rect.height();
		// The box starts 45% of the way down and runs to the bottom edge.
		float top = rect.top + (height * 0.45f);
		float stroke = Math.max(1.0f, width * 0.16f);
		Paint p = this.paint;
		p.setStyle(Paint.Style.FILL);
		RectF r = new RectF((float) rect.left, top, (float) rect.right, (float) rect.bottom);
		float corner = width * 0.15f;
		canvas.drawRoundRect(r, corner, corner, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(stroke);
		// half-circle arc above the box
		float inset = width * 0.22f;
		// The oval is inset 22% on each side, and its top is moved down half a stroke so the
		// stroke is not cut off. Drawing from 180 through 180 degrees gives its upper half. For
		// 100x100 bounds: stroke 16, oval x 22..78 and y 8..80, so the arc ends at y 44, just
		// above the box top at 45.
		RectF hang = new RectF(rect.left + inset, rect.top + (stroke / 2.0f), rect.right - inset, top + (height * 0.35f));
		canvas.drawArc(hang, 180.0f, 180.0f, false, p);
	}

	@Override
	public final int getIntrinsicHeight() {
		return this.intrinsicHeight;
	}

	@Override
	public final int getIntrinsicWidth() {
		return this.intrinsicWidth;
	}

	@Override
	public final int getOpacity() {
		return -3;
	}

	@Override
	public final void setAlpha(int i) {
		this.paint.setAlpha(i);
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
	}
}
