package com.dorvania.client;

import android.content.Context;
import android.os.PowerManager;

/** Performance helpers: power-save state and the sustained setting. */
public final class RanPerf {

    private RanPerf() {}

    /** Whether Battery Saver is on (false when unknown). */
    public static boolean isPowerSave(android.app.Activity host) {
        if (host == null) return false;
        try {
            PowerManager pm = (PowerManager) host.getSystemService(Context.POWER_SERVICE);
            // Returns false when the service is unavailable or throws.
            return pm != null && pm.isPowerSaveMode();
        } catch (Throwable t) { return false; }
    }

    /** Applies the sustained setting on the UI thread. */
    public static void setSustained(android.app.Activity host, boolean on) {
        if (host == null) return;
        // A null host is ignored. The work is posted to the UI thread, so this may be called from
        // any thread.
        host.runOnUiThread(new SustainedPerformanceTask(host, on));
    }
}
