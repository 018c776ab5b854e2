package com.dorvania.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The crop editor for the picked image: translate + zoom, clamped so the image always covers the whole view. exportPixels() renders the
 * same matrix into a bitmap of the requested size and hands the pixels to the native converter.
 */
public final class ClubMarkView extends View {
    public float minZoom, zoom, offsetX, offsetY;
    public boolean fitted;
    public final Bitmap bitmap;
    public final Matrix matrix = new Matrix();
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint borderPaint;
    public final ScaleGestureDetector scaleDetector;
    public boolean dragging;
    public float lastTouchX, lastTouchY;
    /**
     * If set, this runs after every applyTransform.
     */
    public Runnable onChange;

    public ClubMarkView(Activity activity, Bitmap bitmap) {
        super(activity);
        this.borderPaint = new Paint();
        this.bitmap = bitmap;
        // Thin translucent white border around the crop area.
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(0xD9FFFFFF);
        this.borderPaint.setStrokeWidth(2f);
        scaleDetector = new ScaleGestureDetector(activity, new ZoomGestureListener(this));
    }

    /**
     * Offsets are clamped to (view size − scaled image size)..0, so no gap shows on either edge.
     * E.g. a view 400 wide and an image 1000 wide at zoom 0.5 allow offsetX -100..0.
     */
    public final void applyTransform() {
        if (zoom < minZoom) zoom = minZoom;
        float minOx = getWidth() - bitmap.getWidth() * zoom;
        float minOy = getHeight() - bitmap.getHeight() * zoom;
        offsetX = Math.max(minOx, Math.min(0, offsetX));
        offsetY = Math.max(minOy, Math.min(0, offsetY));
        matrix.reset();
        // Scale first, then translate, so offsets are in view pixels.
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(offsetX, offsetY);
        invalidate();
        if (onChange != null) onChange.run();
    }

    /**
     * Renders the current crop into exactly {@code width}x{@code height} and converts it natively; null if the view has no size yet or the
     * conversion fails.
     */
    public final int[] exportPixels(int width, int height) {
        if (getWidth() < 1 || getHeight() < 1) return null;
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(0xFF000000);
        // This maps view coordinates onto the output so the export matches what is shown; e.g. a
        // 320×220 view exports at factor 2 on both axes for 640×440.
        canvas.scale(width / (float) getWidth(), height / (float) getHeight());
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        int[] pixels = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        // Safe to recycle here because the pixels were already copied out.
        out.recycle();

        // The native converter fills a fixed 176-int buffer; a false return yields null.
        int[] xrgb = new int[176];
        return RanClubMark.nativeConvert(pixels, width, height, xrgb) ? xrgb : null;
    }

    @Override public final void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF000000);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        // The rect is inset by 1 so the 2 px stroke stays inside the view.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);
    }

    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Zero sizes are skipped so minZoom never becomes 0.
        if (width < 1 || height < 1) return;
        // The zoom floor makes the image cover the view on both axes; the overflow on the other axis is the translation range.
        minZoom = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // Only the first real size centres the image at the floor zoom. Later resizes keep the
        // user's zoom and offsets for applyTransform to re-clamp. E.g. a 400×400 view and an
        // 800×400 image give floor 1.0, offsetX -200 and offsetY 0.
        if (!fitted) {
            fitted = true;
            zoom = minZoom;
            offsetX = (width - bitmap.getWidth() * zoom) / 2f;
            offsetY = (height - bitmap.getHeight() * zoom) / 2f;
        }
        applyTransform();
    }

    @Override public final boolean onTouchEvent(MotionEvent e) {
        // Pinch first; a drag is ignored while a pinch is in progress.
        ScaleGestureDetector sgd = scaleDetector;
        sgd.onTouchEvent(e);
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            dragging = true;
            lastTouchX = e.getX();
            lastTouchY = e.getY();
            return true;

        case MotionEvent.ACTION_MOVE:
            if (dragging && !sgd.isInProgress() && e.getPointerCount() == 1) {
                offsetX += e.getX() - lastTouchX;
                offsetY += e.getY() - lastTouchY;
                lastTouchX = e.getX();
                lastTouchY = e.getY();
                applyTransform();
            }
            return true;

        // A second finger ends the drag for the rest of the gesture. Dragging resumes only on a
        // fresh ACTION_DOWN, which also resets the last point so the image does not jump.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            dragging = false;
            return true;

        default:
            dragging = false;
            return true;
        }
    }
}
