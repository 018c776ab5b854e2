package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The keep-alive notification channel and its builder; channels exist from API 26. */
public final class NotificationChannels {
    /** Id of the keep-alive channel (RanKeepAliveService.CHANNEL). */
    static final String CHANNEL = "ran_keepalive";

    /** Nothing to prepare: createChannel makes the channel and register configures it. */
    public static void ensureChannel() {
    }

    /** A quiet channel: the notification only says that the session stays connected. */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void register(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL);
    }
}
