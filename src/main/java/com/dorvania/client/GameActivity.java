package com.dorvania.client;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    /**
     * Both are set in onCreate. Only sAlive goes false in onDestroy; sSelf is never cleared.
     */
    private static volatile boolean sAlive = false;
    private static volatile GameActivity sSelf;
    public static boolean isAlive() { return sAlive; }

    /**
     * Shows the chat name menu on the UI thread.
     */
    public static void ranChatNameMenu(final String username, final boolean anonRequired) {
        // sSelf is read once into a local so the null check and the use see the same instance.
        // Nothing happens before onCreate.
        final GameActivity self = sSelf;
        if (self == null) return;
        
        self.runOnUiThread(new UiTask(self, username, anonRequired));
    }
    
    /**
     * Tells the native side the usable screen top above the keyboard, as a fraction (0..1) of full height.
     */
    private static native void nativeKeyboardTop(float top);
    
    /**
     * Reports the game surface state to the native side.
     */
    private static native void nativeRanSurface(int visible);

    /**
     * The external files dir, or the internal one if there is none.
     */
    private java.io.File ranDataDir() {
        java.io.File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }

    /** Called when the game surface is created or destroyed. */
    static void ranSurface(int visible) {
        // Native failures are swallowed so surface callbacks never throw.
        try { nativeRanSurface(visible); } catch (Throwable t) {}
    }

    /** Last keyboard-top fraction sent, so we only call into native on an actual change. */
    private float mKbTopSent = -1f;

    /**
     * Recompute keyboard height and push the usable-top fraction to the native side (deduped). Called from the layout listener and, on API 30+,
     * the insets-animation callback.
     */
    final void ranReportKeyboard() {
        try {
            View dv = getWindow().getDecorView();
            int screen = dv.getHeight();
            if (screen <= 0) return;
            int kh = 0;
            // API 30+ reads the IME inset directly; older versions infer it from the bottom of the
            // visible frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets wi = dv.getRootWindowInsets();
                if (wi != null) kh = wi.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                Rect r = new Rect();
                dv.getWindowVisibleDisplayFrame(r);
                kh = screen - r.bottom;
            }
            // Only counts as a keyboard if it takes a meaningful slice of the screen.
            float top = (kh > screen / 8) ? (float) (screen - kh) / (float) screen : 1f;
            // E.g. a screen of 2000 and a keyboard of 800 give top 0.6, and a keyboard of 250 or
            // less reports 1. Starting at -1 means the first value is always sent.
            if (top != mKbTopSent) {
                mKbTopSent = top;
                nativeKeyboardTop(top);
            }
        } catch (Throwable t) {
            // ignore — keyboard avoidance just keeps its last value
        }
    }

    static native void nativeChatAction(int action);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the clubmark picker's request code is handled; super still sees every result first.
        if (requestCode != RanClubMark.REQUEST) return;
        try { RanClubMark.onPicked(this, resultCode, data); }
        catch (Throwable t) { Log.w("dorvania", "[clubmark] result", t); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set before anything that can fail, so isAlive and ranChatNameMenu work even if
        // later setup throws.
        sAlive = true;
        sSelf = this;
        // Apply the user-chosen UI language.
        com.dorvania.client.ClientUtils.applyLanguage(this);
        // Install the chat text input hooks.
        try { org.libsdl.app.RanTextInput.install(this); } catch (Throwable ignored) {}

        // Keyboard avoidance: the layout listener and, on API 30+, the insets-animation callback both report through
        // ranReportKeyboard, which dedupes.
        try {
            View dv = getWindow().getDecorView();
            dv.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dv.setWindowInsetsAnimationCallback(new InsetsAnimationCallback(this));
            }
        } catch (Throwable ignored) {}

        // A billing init failure is logged and the game continues without billing.
        try { RanBilling.init(this, ranDataDir()); } catch (Throwable t) { Log.w("dorvania", "[iap] init", t); }

        // Register our surface callback ahead of SDL's own.
        try {
            // SDL's callback is removed and re-added after ours. If any step throws, the rest of
            // the swap is skipped.
            SurfaceHolder sh = SDLActivity.mSurface.getHolder();
            sh.removeCallback(SDLActivity.mSurface);
            sh.addCallback(new SurfaceCallback());
            sh.addCallback(SDLActivity.mSurface);
        } catch (Throwable t) {}

    }

    @Override
    public void onPause() {
        super.onPause();
        // A finishing activity gets no keep-alive service. API 26+ needs a foreground start for a
        // backgrounded app, and the return skips the plain start.
        if (isFinishing()) return;
        // Backgrounded: start the keep-alive service.
        try {
            Intent intent = new Intent(this, RanKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                return;
            }
            startService(intent);
        } catch (Throwable t) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground again: stop the keep-alive service.
        try {
            stopService(new Intent(this, RanKeepAliveService.class));
        } catch (Throwable t) {}
        try { RanBilling.onResume(); } catch (Throwable t) { /* never fatal */ }
    }

    // Clean up when the activity is destroyed so nothing is left running.
    @Override
    public void onDestroy() {
        // This is cleared first so isAlive reads false during teardown.
        sAlive = false;
        try { stopService(new android.content.Intent(this, RanKeepAliveService.class)); } catch (Throwable t) {}
        super.onDestroy();
        // Mark this close as self-initiated before the kill.
        try {
            getSharedPreferences("ran_bg", MODE_PRIVATE).edit()
                    .putBoolean("self_kill", true).putBoolean("fgs_running", false).commit();
        } catch (Throwable t) {}
        // Killing the process also ends the native game state.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // TRIM_MEMORY_BACKGROUND (40) and above, or TRIM_MEMORY_RUNNING_CRITICAL (15).
        if (level >= 40 || level == 15) {
            try { SDLActivity.nativeLowMemory(); } catch (Throwable t) {}
        }
    }
}
