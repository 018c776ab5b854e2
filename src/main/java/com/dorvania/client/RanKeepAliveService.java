package com.dorvania.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Map;

/**
 * Foreground service that keeps the session connected while the character
 * is parked (vending/AFK).
 *
 * Each park picks a wake-lock mode from the knobs:
 *   music    (RAN_BG_MUSIC=1): no standing hold, no impulses.
 *   standing (RAN_BG_WL_STANDING_MIN >= 100000): standing hold for ALWAYS_MS.
 *   standing-adapt: standing hold for ALWAYS_MS because the previous
 *            event-phase park lost the connection (RAN_BG_WL_ADAPT=0 opts out).
 *   ladder   (RAN_BG_WL_STANDING_MIN > 0): standing hold for that many
 *            minutes, then short impulses.
 *   event    (RAN_BG_WL_STANDING_MIN = 0): impulses only.
 * Impulses are short partial wake locks (RAN_BG_WL_PULSE_MS) spaced at least
 * RAN_BG_WL_PULSE_GAP_MS apart. The park's figures are written to PREFS.
 *
 * The notification's Stop action releases the locks and ends the process.
 */
public final class RanKeepAliveService extends Service {
    static final String CHANNEL = "ran_keepalive";
    private static final int NOTE_ID = 0x52414E; // "RAN"
    /** The foreground-service type that the manifest declares for this service. */
    private static final int FGS_TYPE_SPECIAL_USE = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
    static final String PREFS = "ran_bg";
    static final String ACTION_STOP = "com.dorvania.client.STOP_KEEPALIVE";
    /**
     * 6 * 3600 * 1000 = 21,600,000 ms. The hold is taken with this timeout, so it lapses on its
     * own.
     */
    private static final long ALWAYS_MS = 6 * 3600 * 1000L; // standing hold of the standing modes

    /**
     * Set only after startLadder has configured the park and cleared first in onDestroy. The
     * static entry points therefore see either no service or a configured one.
     */
    private static volatile RanKeepAliveService sInstance;

    /**
     * Blank, null or non-numeric input gives dflt, and numbers outside [min, max] are clamped.
     * With min 500, "200" becomes 500 and "x" becomes dflt.
     */
    private static int intKnob(String raw, int dflt, int min, int max) {
        if (raw == null || raw.trim().isEmpty()) return dflt;
        try {
            int v = Integer.parseInt(raw.trim());
            if (v < min) return min;
            if (v > max) return max;
            return v;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * With reference counting off, one release drops the lock however often it was acquired.
     */
    private PowerManager.WakeLock pulse; // reference counting off
    private long pulseMs = 3000; // per impulse (RAN_BG_WL_PULSE_MS)
    private long pulseGapMs = 60_000; // min spacing between impulses (RAN_BG_WL_PULSE_GAP_MS); 0 = no extra gap
    private volatile int pulses; // this park
    private String mode = ""; // this park

    private PowerManager.WakeLock standing;
    private long parkStart; // elapsedRealtime at park start
    private long standingUntil; // elapsedRealtime when the standing hold ends, 0 = no hold

    /** Knobs from the remote config, overridden by the local ones. */
    private Map<String, String> knobs() {
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        Map<String, String> kv = new java.util.LinkedHashMap<String, String>();
        try { kv.putAll(ClientUtils.readRemoteConfig(dir, ClientUtils.readAppVersion(this))); } catch (Throwable ignored) {}
        kv.putAll(ClientUtils.readEnvFile(dir));
        return kv;
    }

    /**
     * Does nothing when no service is running or the park has not started yet.
     */
    public static void pulse() {
        RanKeepAliveService s = sInstance;
        if (s == null || s.pulse == null) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // no impulses while the standing hold runs, nor in the music and standing modes
        if ((s.standingUntil != 0 && now < s.standingUntil)
                || "music".equals(s.mode) || s.mode.startsWith("standing"))
            return;
        // keep impulses at least pulseMs + pulseGapMs apart
        if (s.lastPulseAt != 0 && now - s.lastPulseAt < s.pulseMs + s.pulseGapMs) return;
        // The timeout releases the impulse by itself after pulseMs.
        try { s.pulse.acquire(s.pulseMs); } catch (Throwable ignored) { return; }
        s.lastPulseAt = now;
        s.pulses++;
        s.pulseHeldMs += s.pulseMs;
        // persist the counters every 8 impulses
        if ((s.pulses & 7) == 1)
            s.prefs().edit().putInt("pulses", s.pulses)
                    .putLong("pulse_ms", s.pulseHeldMs).apply();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void releaseLocks() {
        try { if (standing != null && standing.isHeld()) standing.release(); } catch (Throwable ignored) {}
        try { if (pulse != null && pulse.isHeld()) pulse.release(); } catch (Throwable ignored) {}
    }

    /** Starts the park: reads the knobs, picks the mode and takes the standing hold. */
    private void startLadder() {
        // Mode precedence is music, standing, standing-adapt, ladder, event. Reordering the
        // branches changes which knob wins.
        Map<String, String> k = knobs();
        boolean keepMusic = "1".equals(k.get("RAN_BG_MUSIC"));
        boolean adaptOff = "0".equals(k.get("RAN_BG_WL_ADAPT"));
        int standingMin = intKnob(k.get("RAN_BG_WL_STANDING_MIN"), 20, 0, 1000000);
        pulseMs = intKnob(k.get("RAN_BG_WL_PULSE_MS"), 3000, 500, 60000);
        pulseGapMs = intKnob(k.get("RAN_BG_WL_PULSE_GAP_MS"), 60000, 0, 600000);
        // the previous event-phase park lost the connection: hold from the start
        SharedPreferences prefs = prefs();
        // next_standing is set by noteLost after an event-phase loss and read here at the next
        // park.
        boolean adapted = !adaptOff && prefs.getBoolean("next_standing", false);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The locks are created once per service object and reused by later parks.
        if (standing == null) {
            standing = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorvania:keepalive");
            standing.setReferenceCounted(false);
        }
        if (pulse == null) {
            pulse = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorvania:keepalive-pulse");
            pulse.setReferenceCounted(false);
        }
        parkStart = android.os.SystemClock.elapsedRealtime();
        pulses = 0;
        pulseHeldMs = 0;
        long hold;
        standingUntil = 0;
        // Without this reset, an impulse from the last park could block the first impulse of this
        // one.
        lastPulseAt = 0; // fresh clock for this park
        if (keepMusic) { mode = "music"; hold = 0; }
        else if (standingMin >= 100000) { mode = "standing"; hold = ALWAYS_MS; }
        else if (adapted) { mode = "standing-adapt"; hold = ALWAYS_MS; }
        else if (standingMin > 0) { mode = "ladder"; hold = standingMin * 60_000L; }
        else { mode = "event"; hold = 0; }
        if (hold > 0) {
            // standingUntil is still set after a failed acquire, so impulses stay off until then.
            // The "-nolock" modes never count as event phase in noteLost or onDestroy.
            try { standing.acquire(hold); } catch (Throwable e) { mode += "-nolock"; }
            standingUntil = parkStart + hold;
        }
        // persist the policy of this park
        prefs.edit().putLong("park_start", System.currentTimeMillis())
                .putLong("park_secs", 0)
                .putString("mode", mode)
                .putInt("standing_min", standingMin)
                .putLong("standing_ms", 0)
                .putInt("pulses", 0)
                .putLong("pulse_ms", 0)
                .putBoolean("keep_music", keepMusic)
                .putBoolean("lost", false).putLong("lost_at", 0).putString("lost_mode", "")
                .putBoolean("fgs_running", true)
                .putBoolean("self_kill", false)
                .apply();
        Log.i("dorvania", "[bgkeep] park: mode=" + mode + " standing_min=" + standingMin
                + " pulse_ms=" + pulseMs + " pulse_gap_ms=" + pulseGapMs
                + (adapted ? " (adapted: last event-phase park lost the server)" : ""));
    }

    /**
     * Records a lost connection during the park: seconds parked, mode and
     * whether it happened in the event phase. A loss in the event phase makes
     * the next park hold from the start.
     */
    public static void noteLost() {
        RanKeepAliveService s = sInstance;
        if (s == null) return;
        long secs = (android.os.SystemClock.elapsedRealtime() - s.parkStart) / 1000;
        // Only ladder and event have an impulse phase, and a ladder counts only once its hold has
        // ended.
        boolean event = "event".equals(s.mode) || "ladder".equals(s.mode);
        if (event && s.standingUntil != 0 && android.os.SystemClock.elapsedRealtime() < s.standingUntil) {
            event = false; // standing hold still running: not the event phase
        }
        SharedPreferences.Editor ed = s.prefs().edit()
                .putBoolean("lost", true).putLong("lost_at", secs)
                .putString("lost_mode", s.mode + (event ? "/event" : "/standing"));
        if (event) ed.putBoolean("next_standing", true);
        ed.apply();
        Log.i("dorvania", "[bgkeep] connection lost while parked at " + secs
                + "s (mode " + s.mode + (event ? ", event phase -> next park standing" : "") + ")");
    }

    private volatile long pulseHeldMs; // awake time held by impulses this park
    private volatile long lastPulseAt; // time of the last impulse

    @Override public void onDestroy() {
        // Cleared first so pulse() and noteLost() calls during teardown become no-ops.
        sInstance = null;
        long now = SystemClock.elapsedRealtime();
        // parkStart 0 means no park was started, so 0 seconds are recorded.
        long secs = parkStart > 0 ? (now - parkStart) / 1000 : 0;
        // Held time is capped at the hold end. A 20-minute ladder parked 30 minutes gives
        // 1,200,000 ms.
        long standingMs = standingUntil > 0 ? Math.min(now, standingUntil) - parkStart : 0;
        releaseLocks();
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor ed = prefs.edit().putLong("park_secs", secs)
                .putLong("standing_ms", standingMs)
                .putInt("pulses", pulses)
                .putLong("pulse_ms", pulseHeldMs)
                .putBoolean("fgs_running", false);
        // a park that kept the connection clears the adaptation
        if (!prefs.getBoolean("lost", false) && ("event".equals(mode) || "ladder".equals(mode)
                || "standing-adapt".equals(mode)) && secs > 0) {
            // A held park clears the flag only if it outlived its hold by 2 minutes. For a
            // 20-minute ladder, that means parking past 22 minutes.
            if (standingUntil == 0 || now >= standingUntil + 120_000L) ed.putBoolean("next_standing", false);
        }
        ed.apply();
        Log.i("dorvania", "[bgkeep] unpark: " + secs + "s mode=" + mode + " standing_ms=" + standingMs
                + " pulses=" + pulses + " pulse_ms=" + pulseHeldMs);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ClientUtils.applyLanguage(this);
        // This action arrives from the notification's Stop button.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Stop action: drop the locks, leave the foreground and end the process
            releaseLocks();
            // Written before the kill because the process ends without waiting for onDestroy.
            prefs().edit().putBoolean("self_kill", true).putBoolean("fgs_running", false).commit();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
            return START_NOT_STICKY;
        }
        Context ctx = this;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, ClientUtils.translate("Stay connected"), NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        // small icon = the app icon by name, with a system fallback
        int icon = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        if (icon == 0) icon = android.R.drawable.stat_notify_sync;
        nb.setSmallIcon(icon)
          .setContentTitle(ClientUtils.translate("DGames Mobile \u2014 session connected"))
          .setContentText(ClientUtils.translate("Keeping your character online (vending/AFK). Tap to return."))
          .setOngoing(true);
        // Brings an existing GameActivity forward instead of stacking a new one.
        Intent open = new Intent(ctx, GameActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is needed on API 31+, and the intent carries nothing to fill in.
        nb.setContentIntent(PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE));
        Intent stop = new Intent(ctx, RanKeepAliveService.class).setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(ctx, 1, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nb.addAction(new Notification.Action.Builder(
                android.graphics.drawable.Icon.createWithResource(ctx, android.R.drawable.ic_menu_close_clear_cancel),
                ClientUtils.translate("Stop"), stopPi).build());
        // API 34+ starts the foreground service with a service type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTE_ID, nb.build(), FGS_TYPE_SPECIAL_USE);
        } else {
            startForeground(NOTE_ID, nb.build());
        }
        startLadder();
        // Published only after the park is configured. Each start command begins a fresh park and
        // resets its counters.
        sInstance = this;
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
