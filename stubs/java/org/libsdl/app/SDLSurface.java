// Stand-in for SDL's SDLSurface: the game's SurfaceView, registered as its own holder's
// callback. The engine learns about the surface through GameActivity's SurfaceCallback.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
