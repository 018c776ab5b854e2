/*
 * Draws a stroked eye outline with a filled pupil and an optional diagonal slash, all scaled to
 * the drawable's bounds. The shapes share one Paint, and draw() resets its style before each
 * shape.
 */
package com.dorvania.client;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class EyeIconDrawable extends Drawable {
	public final Paint paint;
	public final int intrinsicWidth;
	public final int intrinsicHeight;
	public final boolean showLine;

	public EyeIconDrawable(int color, int width, int height, boolean slashed) {
		this.paint = new Paint(1);
		this.intrinsicWidth = width;
		this.intrinsicHeight = height;
		this.showLine = slashed;
		this.paint.setColor(color);
	}

	@Override
	public final void draw(Canvas canvas) {
		float centerX;
		float centerY;
		Rect rect = this.getBounds();
		float w = rect.width();
		float h = rect.height();
		centerX = rect.exactCenterX();
		centerY = rect.exactCenterY();
		// The curve control points sit 0.3h beyond the bounds because a quadratic curve's apex
		// reaches only halfway to its control point: for h=100 from top 0, the upper curve aims
		// from y 50 toward -30 and peaks at y 10.
		float eyeHalfH = h * 0.3f;
		// Stroke width is 8.5% of the width with a 1.5 floor, so w=40 gives 3.4 and w=10 gives
		// 1.5.
		float eyeRadius = Math.max(1.5f, w * 0.085f);
		final Paint p = this.paint;
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(eyeRadius);
		// eye outline made of two quadratic curves
		Path eye = new Path();
		// Insetting the ends by the stroke width keeps the stroke inside the side edges.
		float inset = rect.left + eyeRadius;
		float inset2 = rect.right - eyeRadius;
		eye.moveTo(inset, centerY);
		eye.quadTo(centerX, rect.top - eyeHalfH, inset2, centerY);
		eye.quadTo(centerX, rect.bottom + eyeHalfH, inset, centerY);
		eye.close();
		canvas.drawPath(eye, p);
		p.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centerX, centerY, h * 0.22f, p);
		if (showLine) {
			p.setStyle(Paint.Style.STROKE);
			canvas.drawLine(rect.left + w * 0.12f, rect.top + eyeRadius * 0.5f, rect.right - w * 0.12f, rect.bottom - eyeRadius * 0.5f, p);
		}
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
