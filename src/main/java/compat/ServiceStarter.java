package compat;

import android.content.Context;
import android.content.Intent;

/** Context.startForegroundService, which exists from API 26. */
public final class ServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
