package com.dorvania.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.WindowManager;

/** Framework calls that need API 26+ (notification channels) or API 28+ (display cutout). */
public final class Notifications {
    /** The keep-alive channel, or null if the service has not created it yet. */
    public static NotificationChannel findChannel(NotificationManager nm) {
        return nm.getNotificationChannel(RanKeepAliveService.CHANNEL);
    }

    public static final class WindowFlags {
        /** Lets the window draw into the short edges around a display cutout. */
        public static void applyDisplayCutout(WindowManager.LayoutParams lp) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
}
