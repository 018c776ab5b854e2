package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Service.startForeground with a service type, which API 34+ requires (the manifest declares specialUse). */
public final class ForegroundStarter {
    /** The keep-alive service's notification id. */
    static final int NOTE_ID = 0x52414E; // "RAN"

    public static void startForegroundSpecial(Service service, Notification notification) {
        service.startForeground(NOTE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
