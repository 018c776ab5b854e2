package com.dorvania.client;

import android.view.ScaleGestureDetector;

/**
 * Pinch-to-zoom for the clubmark editor: zooms about the pinch focus, between the view's minimum zoom and ten times it.
 */
public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ClubMarkView view;

    public ZoomGestureListener(ClubMarkView view) {
        super();
        this.view = view;
    }

    @Override public final boolean onScale(ScaleGestureDetector scale) {
        ClubMarkView view = this.view;
        float floor = view.minZoom;
        float lastZoom = view.zoom;
        // The zoom is clamped to floor..10×floor; e.g. a floor of 0.5 allows 0.5 to 5.
        float newZoom = Math.max(floor, Math.min(floor * 10, lastZoom * scale.getScaleFactor()));
        float ratio = newZoom / view.zoom;
        // This keeps the image point under the focus fixed. With ratio 2, focus 100 and offset 0,
        // the offset becomes -100.
        view.offsetX = scale.getFocusX() - (scale.getFocusX() - view.offsetX) * ratio;
        view.offsetY = scale.getFocusY() - (scale.getFocusY() - view.offsetY) * ratio;
        view.zoom = newZoom;
        // applyTransform re-clamps the offsets to the new zoom.
        view.applyTransform();
        return true;
    }
}
