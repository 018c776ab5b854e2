/*
 * Drives the keep-alive foreground service under Robolectric as a parked game would: it writes the
 * two knob files, starts the service, moves the main looper's clock, and calls the service's
 * static pulse and noteLost hooks. Assertions read back the state the service keeps in the ran_bg
 * preferences, plus the notification, wake lock and process shadows. Knobs must be written before
 * park, and the preferences outlive each service, so a later park sees what an earlier one left.
 */
package com.dorvania.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RanKeepAliveServiceTest {

    /**
     * Mode 0 is private; these preferences outlive each service, which the adaptation checks in
     * knobsChooseTheParkMode depend on.
     */
    static SharedPreferences bg() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ran_bg", 0);
    }

    // The knob files the service reads: ranenv.txt (local) over ranremote.txt (remote).
    static void knobs(String env, String remote) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Files.writeString(new File(dir, "ranenv.txt").toPath(), env);
        Files.writeString(new File(dir, "ranremote.txt").toPath(), remote);
    }

    // Parks as GameActivity.onPause does: a start command for the service.
    static ServiceController<RanKeepAliveService> park() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RanKeepAliveService.class);
        // Flags 0 and start id 1; the controller is kept so a test can later send the Stop intent
        // or destroy the service.
        return Robolectric.buildService(RanKeepAliveService.class, start).create().startCommand(0, 1);
    }

    static void later(long ms) {
        // Runs every main-looper task posted within the span, so delayed releases and park timers
        // fire as if the time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void parkedSessionShowsNotificationAndStopEndsIt() throws Exception {
        knobs("", "");
        ServiceController<RanKeepAliveService> c = park();
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertNotNull("runs in the foreground", n);
        assertEquals("ran_keepalive", n.getChannelId());
        assertEquals("DGames Mobile \u2014 session connected", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", n.actions[0].title.toString());
        // Unwraps the Stop button's PendingIntent to the Intent it would deliver, so it can be
        // sent back through startCommand.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(RanKeepAliveService.ACTION_STOP, stop.getAction());
        assertEquals("ladder", bg().getString("mode", null)); // default: 20 standing minutes
        assertEquals(20, bg().getInt("standing_min", 0));
        assertTrue(bg().getBoolean("fgs_running", false));
        PowerManager.WakeLock pulse = ShadowPowerManager.getLatestWakeLock();

        later(60_000);
        RanKeepAliveService.pulse();   // still inside the standing hold
        assertFalse(pulse.isHeld());
        RanKeepAliveService.noteLost();
        assertTrue(bg().getBoolean("lost", false));
        // lost_at is in seconds since the park began: 60 000 ms of looper time gives 60.
        assertEquals(60, bg().getLong("lost_at", 0));
        assertEquals("ladder/standing", bg().getString("lost_mode", null));
        assertFalse(bg().getBoolean("next_standing", false));

        // Start id 2 delivers Stop; the shadow only records the process kill, so the test carries
        // on to destroy.
        c.withIntent(stop).startCommand(0, 2);
        assertTrue(bg().getBoolean("self_kill", false));
        assertFalse(bg().getBoolean("fgs_running", true));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        c.destroy();
        // Totals are written on destroy: 60 s parked, all of it inside the standing hold.
        assertEquals(60, bg().getLong("park_secs", 0));
        assertEquals(60_000, bg().getLong("standing_ms", 0));
    }

    @Test
    public void knobsChooseTheParkMode() throws Exception {
        // Rows are local file, remote file, expected mode: a local key beats the remote one, and
        // music beats a standing hold.
        String[][] cases = {
                // ranenv.txt, ranremote.txt, mode
                {"", "RAN_BG_MUSIC=1\n", "music"},
                {"RAN_BG_MUSIC=0\n", "RAN_BG_MUSIC=1\n", "ladder"},
                {"RAN_BG_WL_STANDING_MIN=100000\n", "RAN_BG_MUSIC=1\n", "music"},
                {"RAN_BG_WL_STANDING_MIN=100000\n", "", "standing"},
                {"", "RAN_BG_WL_STANDING_MIN=0\n", "event"},
        };
        for (String[] k : cases) {
            knobs(k[0], k[1]);
            ServiceController<RanKeepAliveService> c = park();
            assertEquals(k[0] + "|" + k[1], k[2], bg().getString("mode", null));
            c.destroy();
        }
        // A connection lost in the event phase makes the next park hold from the start ...
        ServiceController<RanKeepAliveService> c = park();
        later(5_000);
        RanKeepAliveService.noteLost();
        assertEquals("event/event", bg().getString("lost_mode", null));
        c.destroy();
        c = park();
        // The event-phase loss set the adaptation, so this next park holds from its start.
        assertEquals("standing-adapt", bg().getString("mode", null));
        c.destroy();
        // ... unless RAN_BG_WL_ADAPT=0
        knobs("RAN_BG_WL_ADAPT=0\n", "RAN_BG_WL_STANDING_MIN=0\n");
        c = park();
        assertEquals("event", bg().getString("mode", null));
        // an event park that keeps the connection clears the adaptation
        later(5_000);
        c.destroy();
        assertFalse(bg().getBoolean("next_standing", true));
        // so does a standing-adapt park that keeps it 2 minutes past its 6-hour hold
        knobs("", "RAN_BG_WL_STANDING_MIN=0\n");
        c = park();
        later(5_000);
        RanKeepAliveService.noteLost();
        c.destroy();
        c = park();
        assertEquals("standing-adapt", bg().getString("mode", null));
        // 6 × 3 600 000 ms is the 6-hour hold; the extra 120 000 ms are the 2 minutes beyond it.
        later(6 * 3_600_000L + 120_000L);
        c.destroy();
        assertFalse(bg().getBoolean("next_standing", true));
    }

    @Test
    public void pulsesAreSpacedByLengthPlusGap() throws Exception {
        // 200 ms is below the 500 ms floor; the gap 2000 ms: impulses start at least 2500 ms apart.
        knobs("RAN_BG_WL_STANDING_MIN=0\nRAN_BG_WL_PULSE_MS=200\nRAN_BG_WL_PULSE_GAP_MS=2000\n", "");
        ServiceController<RanKeepAliveService> c = park();
        PowerManager.WakeLock pulse = ShadowPowerManager.getLatestWakeLock();
        // The 200 ms length is raised to the 500 ms floor, so the lock taken at 0 is held at 499
        // ms and gone at 501 ms.
        RanKeepAliveService.pulse();
        assertTrue(pulse.isHeld());
        later(499);
        assertTrue(pulse.isHeld());
        later(2);
        assertFalse("released after the impulse length", pulse.isHeld());
        // Refused, like the call at 2 499 ms: the next impulse may start only 500 + 2 000 = 2 500
        // ms after the last, and pulses ends at 2.
        RanKeepAliveService.pulse();
        later(1_998);
        RanKeepAliveService.pulse();
        assertFalse(pulse.isHeld());
        later(1);
        RanKeepAliveService.pulse();
        assertTrue(pulse.isHeld());
        // Destroy releases the lock and stores the totals: two impulses of 500 ms give pulse_ms 1
        // 000.
        c.destroy();
        assertFalse(pulse.isHeld());
        assertEquals(2, bg().getInt("pulses", 0));
        assertEquals(1_000, bg().getLong("pulse_ms", 0));
        RanKeepAliveService.pulse(); // no service: nothing
        assertEquals(2, bg().getInt("pulses", 0));
    }
}
