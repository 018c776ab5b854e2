package com.dorvania.client;

import android.app.Activity;

/**
 * Turns the window's sustained performance mode on or off; does nothing on devices that do not support it.
 */
public final class SustainedPerformanceTask implements Runnable {
    public final Activity activity;
    public final boolean enabled;

    public SustainedPerformanceTask(Activity activity, boolean enabled) { this.activity = activity; this.enabled = enabled; }

    /**
     * Any throw is swallowed, including on devices without support, so callers need not check
     * support first.
     */
    @Override public final void run() {
        try { activity.getWindow().setSustainedPerformanceMode(enabled); }
        catch (Throwable ignored) {}
    }
}
