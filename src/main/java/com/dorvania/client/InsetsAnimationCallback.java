/*
 * Reports keyboard changes to the game screen once each window insets animation ends, and passes
 * the insets through unchanged while it runs.
 */
package com.dorvania.client;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.List;

public final class InsetsAnimationCallback extends WindowInsetsAnimation.Callback {
    public final GameActivity activity;

    public InsetsAnimationCallback(GameActivity activity) {
        // Dispatch mode 1 is passed to the platform callback, which lets the animation also reach
        // child views.
        super(1);
        this.activity = activity;
    }

    public void onEnd(WindowInsetsAnimation animation) {
        this.activity.ranReportKeyboard();
    }

    /**
     * The insets are returned unchanged, so this callback does not consume or alter them.
     */
    public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> list) {
        return insets;
    }
}
