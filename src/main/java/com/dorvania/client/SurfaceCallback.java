/*
 * Passes surface lifecycle events to the game: 1 when the surface is created or changed, and 0
 * when it is destroyed.
 */
package com.dorvania.client;

import android.view.SurfaceHolder;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        GameActivity.ranSurface(1);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        GameActivity.ranSurface(1);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        GameActivity.ranSurface(0);
    }
}
