// Stand-in for SDL's SDLActivity, the Java side of the game's native engine: it loads the
// engine library and lays out the game surface; no real SDL behind it.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** The game surface; set in onCreate. */
    protected static SDLSurface mSurface;

    /** The content view holding the surface and the text input view. */
    protected static ViewGroup mLayout;

    /** The text input view, installed by RanTextInput. */
    protected static View mTextEdit;

    /** Whether the soft keyboard has been asked to show. */
    public static boolean mScreenKeyboardShown;

    /** Tells the engine that memory is low. */
    public static native void nativeLowMemory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine library is loaded before any view that can call into it.
        System.loadLibrary("main");
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A later activity lays out and installs its own views.
        mSurface = null;
        mLayout = null;
        mTextEdit = null;
        mScreenKeyboardShown = false;
    }
}
