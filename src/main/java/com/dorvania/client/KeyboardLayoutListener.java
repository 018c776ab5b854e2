/*
 * Asks the game screen to report the keyboard state after every global layout pass of the observed
 * view tree.
 */
package com.dorvania.client;

import android.view.ViewTreeObserver;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final GameActivity activity;

    public KeyboardLayoutListener(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        this.activity.ranReportKeyboard();
    }
}
