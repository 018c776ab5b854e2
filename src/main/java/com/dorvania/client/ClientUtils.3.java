package com.dorvania.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationChannel;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import integrity.IntegrityClient;
import integrity.IntegrityClientHolder;
import integrity.TokenRequest;
import integrity.TokenRequester;
import integrity.TokenResponse;
import com.dorvania.client.Notifications;
import taskwait.TaskWaiter;
import tasks.AsyncResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class ClientUtils {

  public static HashMap cache;
  public static final String[] languageCodes = {"th", "vi", "ms", "id", "zh", "ja"};

  /**
   * Version specs compare strings lexicographically, so "1.10" sorts before "1.9". The
   * two-character operators are tested before "<" and ">" so that "ver<=2" is not read as "<" with
   * "=2". A null spec throws, and any unknown spec yields false.
   */
  public static boolean matchesSpec(String spec, String value) {
    if (spec.equals("*") || spec.equals("android")) return true;
    if (spec.equals("ios")) return false;
    if (spec.startsWith("ver") && value != null && !value.isEmpty()) {
      String constraint = spec.substring(3);
      if (constraint.startsWith("<=")) return value.compareTo(constraint.substring(2)) <= 0;
      if (constraint.startsWith(">=")) return value.compareTo(constraint.substring(2)) >= 0;
      if (constraint.startsWith("<"))  return value.compareTo(constraint.substring(1)) <  0;
      if (constraint.startsWith(">"))  return value.compareTo(constraint.substring(1)) >  0;
      if (constraint.startsWith("="))  return value.equals(constraint.substring(1));
    }
    return false;
  }

  public static void reportBackgroundKill(DownloadActivity activity, File filesDir) throws IOException {
    SharedPreferences exitPrefs = activity.getSharedPreferences("ran_exitreport", Context.MODE_PRIVATE);
    android.content.SharedPreferences bg = activity.getSharedPreferences("ran_bg", Context.MODE_PRIVATE);
    long lastTs = exitPrefs.getLong("last_exit_ts", 0);
    long nowMs = System.currentTimeMillis();
    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) return;
    List infos = com.google.android.gms.common.api.c_2.h(am);
    if (infos == null || infos.isEmpty()) return;
    ApplicationExitInfo info = null;
    String pkg = activity.getPackageName();
    for (Object o : infos) {
      ApplicationExitInfo e = (ApplicationExitInfo) o;
      // Breaking here instead of continuing means the list must be newest first. Everything from
      // the first record at or before the saved timestamp onward counts as reported.
      if (e.getTimestamp() <= lastTs) break;           // already reported
      String proc = e.getProcessName();
      // A null process name is accepted as this app's own process.
      if (proc != null && !proc.equals(pkg)) continue; // another process of our uid
      info = e;
      break;
    }
    if (info == null) return;
    // The timestamp is saved before the staleness check, so a stale record is also consumed and
    // never reconsidered.
    exitPrefs.edit().putLong("last_exit_ts", info.getTimestamp()).apply(); // one report per record
    // The limit is 7 days, which is 604,800,000 ms.
    if (nowMs - info.getTimestamp() > 7L * 24 * 3600 * 1000) return;       // stale: not recent

    boolean parked = false; String hbRaw = null;
    try {
      File hb = new File(new File(filesDir, "crash"), "hb.json");
      // The 16384-byte cap bounds the read and keeps the int cast exact.
      if (hb.isFile() && hb.length() > 0 && hb.length() <= 16384) {
        byte[] buf = new byte[(int) hb.length()]; int r2 = 0;
        FileInputStream hin = new FileInputStream(hb);
        // A single read may return fewer bytes than asked. The loop stops early at end of file,
        // and only r2 bytes are decoded.
        while (r2 < buf.length) { int n = hin.read(buf, r2, buf.length - r2); if (n <= 0) break; r2 += n; }
        hin.close();
        hbRaw = new String(buf, 0, r2, StandardCharsets.UTF_8).trim();
        // This is checked before the whole-JSON test, so a truncated heartbeat still marks the
        // exit as parked.
        if (hbRaw.contains("\"bg\":1")) parked = true;                       // last heartbeat was written parked
        // hbRaw is embedded into the report unquoted, so it must at least look like one object.
        if (!hbRaw.startsWith("{") || !hbRaw.endsWith("}")) hbRaw = null;    // not whole JSON -> null
      }
    } catch (Exception ignored) { hbRaw = null; }
    // Consume the background-state flags so each exit is judged once.
    boolean fgsRunning = bg.getBoolean("fgs_running", false);
    boolean selfKill = bg.getBoolean("self_kill", false);
    // Both flags are cleared before the early returns, so even an exit that is not reported
    // consumes them.
    bg.edit().putBoolean("fgs_running", false).putBoolean("self_kill", false).apply();
    if (selfKill) return; // the app ended itself: nothing to report
    if (!parked && !fgsRunning) return;  // neither parked nor foreground service running
    StringBuilder json = new StringBuilder(4096);
    json.append("{\"v\":1,\"kind\":\"bgkill\",\"ts\":").append(nowMs / 1000)
        .append(",\"plat\":\"android\",\"appver\":").append(quoteString(readAppVersion(activity)))
        .append(",\"dev\":").append(quoteString(Build.MANUFACTURER + " " + Build.MODEL))
        .append(",\"brand\":").append(quoteString(Build.BRAND))
        .append(",\"os\":").append(quoteString(Build.VERSION.RELEASE))
        .append(",\"sdk\":").append(Build.VERSION.SDK_INT)
        .append(",\"rom\":");
    StringBuilder romJson = new StringBuilder(256).append("{\"display\":").append(quoteString(Build.DISPLAY));
    // Add the ROM version properties reported by getprop.
    try {
      Process gp = new ProcessBuilder("/system/bin/getprop").redirectErrorStream(true).start();
      BufferedReader r = new BufferedReader(new java.io.InputStreamReader(gp.getInputStream(), StandardCharsets.UTF_8));
      String line; int lines = 0;
      // At most 3999 getprop lines are examined.
      while ((line = r.readLine()) != null && ++lines < 4000) {
        if (!line.startsWith("[")) continue;
        int mid = line.indexOf("]: [");         // "[key]: [value]"
        // mid <= 1 rejects an empty key. For "[ro.build.id]: [ABC]", mid is 12, k is "ro.build.id"
        // and v is "ABC".
        if (mid <= 1 || !line.endsWith("]")) continue;
        String k = line.substring(1, mid);
        for (String vk : versionPropertyKeys) {
          if (vk.equals(k)) {
            String v = line.substring(mid + 4, line.length() - 1);
            if (!v.isEmpty()) romJson.append(",").append(quoteString(k)).append(":").append(quoteString(v));
          }
        }
      }
      r.close(); gp.destroy();
    } catch (Throwable ignored) {}
    romJson.append("}");
    json.append(romJson);
    json.append(",\"exit\":{\"reason\":").append(info.getReason())
        .append(",\"reason_name\":").append(quoteString(exitReasonName(info.getReason())))
        .append(",\"status\":").append(info.getStatus())
        .append(",\"importance\":").append(info.getImportance())
        .append(",\"pss_kb\":").append(info.getPss())
        .append(",\"rss_kb\":").append(info.getRss())
        .append(",\"ts\":").append(info.getTimestamp() / 1000)
        .append(",\"age_s\":").append((nowMs - info.getTimestamp()) / 1000)
        .append(",\"desc\":").append(quoteString(info.getDescription()))
        .append("},\"parked\":").append(parked ? 1 : 0)
        .append(",\"fgs_running\":").append(fgsRunning ? 1 : 0)
        .append(",\"self_kill\":").append(selfKill ? 1 : 0);
    // Park parameters persisted in ran_bg.
    json.append(",\"park\":");
    StringBuilder parkJson = new StringBuilder(256)
        .append("{\"start\":").append(bg.getLong("park_start", 0) / 1000)
        .append(",\"secs\":").append(bg.getLong("park_secs", 0))
        .append(",\"mode\":").append(quoteString(bg.getString("mode", "")))
        .append(",\"standing_min\":").append(bg.getInt("standing_min", -1))
        .append(",\"standing_ms\":").append(bg.getLong("standing_ms", 0))
        .append(",\"pulses\":").append(bg.getInt("pulses", 0))
        .append(",\"pulse_ms\":").append(bg.getLong("pulse_ms", 0))
        .append(",\"keep_music\":").append(bg.getBoolean("keep_music", false) ? 1 : 0)
        .append(",\"lost\":").append(bg.getBoolean("lost", false) ? 1 : 0)
        .append(",\"lost_at\":").append(bg.getLong("lost_at", 0))
        .append(",\"lost_mode\":").append(quoteString(bg.getString("lost_mode", "")))
        .append(",\"adapt_next_standing\":").append(bg.getBoolean("next_standing", false) ? 1 : 0)
        .append("}");
    json.append(parkJson.toString());
    // System state snapshot; each probe is guarded on its own and reports -1 on failure.
    json.append(",\"state\":");
    StringBuilder sn = new StringBuilder(256).append("{");
    try {
      ActivityManager amx = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      // isBackgroundRestricted exists only from API 28, so older devices report 0.
      sn.append("\"bg_restricted\":").append((Build.VERSION.SDK_INT >= 28 && amx != null && amx.isBackgroundRestricted()) ? 1 : 0);
    } catch (Throwable t) { sn.append("\"bg_restricted\":-1"); }
    try { // App Standby Bucket, -1 when unavailable
      int bucket = -1;
      if (Build.VERSION.SDK_INT >= 28) {
        UsageStatsManager usm = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm != null) bucket = usm.getAppStandbyBucket();
      }
      sn.append(",\"standby_bucket\":").append(bucket);
    } catch (Throwable t) { sn.append(",\"standby_bucket\":-1"); }
    try { // battery whitelist + power-saver
      android.os.PowerManager pmx = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      sn.append(",\"ignore_batt_opt\":").append((pmx != null && pmx.isIgnoringBatteryOptimizations(activity.getPackageName())) ? 1 : 0)
        .append(",\"power_save\":").append((pmx != null && pmx.isPowerSaveMode()) ? 1 : 0);
    } catch (Throwable t) { sn.append(",\"ignore_batt_opt\":-1,\"power_save\":-1"); }
    try { // notifications enabled + channel importance
      android.app.NotificationManager nmx = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      sn.append(",\"notif_enabled\":").append((nmx != null && nmx.areNotificationsEnabled()) ? 1 : 0);
      NotificationChannel channel;
      int importance = -1;
      if (Build.VERSION.SDK_INT >= 26 && nmx != null && (channel = Notifications.findChannel(nmx)) != null) {
        importance = channel.getImportance();
      }
      sn.append(",\"channel_importance\":").append(importance);
    } catch (Throwable t) { sn.append(",\"notif_enabled\":-1,\"channel_importance\":-1"); }
    try { // charging
      android.os.BatteryManager bm = (android.os.BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
      sn.append(",\"charging\":").append((bm != null && bm.isCharging()) ? 1 : 0);
    } catch (Throwable t) { sn.append(",\"charging\":-1"); }
    try { // POST_NOTIFICATIONS runtime grant (API 33+; pre-33 granted at install)
      boolean granted = Build.VERSION.SDK_INT < 33
          || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
      sn.append(",\"post_notif\":").append(granted ? 1 : 0);
    } catch (Throwable t) { sn.append(",\"post_notif\":-1"); }
    sn.append("}");
    json.append(sn.toString());
    json.append(",\"hb\":").append(hbRaw != null ? hbRaw : "null")
        .append("}");
    File crashDir = new File(filesDir, "crash");
    crashDir.mkdirs();
    File tmp = new File(crashDir, "bgkill.tmp");
    // The name uses seconds, so two reports in the same second share a name.
    File dst = new File(crashDir, "pending_bgkill_" + (nowMs / 1000) + ".json");
    // Writing to a temporary file and renaming it means a pending_bgkill file never holds a
    // partial report.
    FileOutputStream f = new FileOutputStream(tmp);
    f.write(json.toString().getBytes(StandardCharsets.UTF_8));
    f.close();
    // If the rename fails, the report is dropped rather than left behind as bgkill.tmp.
    if (!tmp.renameTo(dst)) tmp.delete();
    android.util.Log.i("dorvania", "[bgkill] previous session died parked: reason="
        + exitReasonName(info.getReason()) + " status=" + info.getStatus()
        + " desc=" + info.getDescription() + " park=" + bg.getString("mode", "?")
        + " -> " + dst.getName());
  }

  public static void setLocale(String lang) {
    // A null lang resolves to "en", which is not in languageCodes, so the cache is cleared and
    // keys come back untranslated.
    String resolved = (lang != null) ? lang : "en";
    int col = -1;
    for (int i = 0; i < languageCodes.length; i++)
      if (languageCodes[i].equals(resolved)) { col = i + 1; break; }
    if (col < 0) { cache = null; return; }
    // Capacity is twice the row count so that filling the map does not trigger a rehash.
    HashMap u = new HashMap(translations.length * 2);
    for (String[] row : translations) {
      // Short rows and empty cells are skipped, so translate falls back to the key for those
      // entries.
      if (col < row.length && !row[col].isEmpty())
        u.put(row[0], row[col]);
    }
    cache = u;
  }

  /**
   * This returns null for a null key and the key itself when no translation exists.
   */
  public static String translate(String k) {
    if (cache == null || k == null) return k;
    String v = (String) cache.get(k);
    return (v != null) ? v : k;
  }

  public static String format(String k, Object... a) {
    // Locale.US keeps number formatting independent of the device locale. Each translation must
    // keep the placeholders of its key.
    return String.format(Locale.US, translate(k), a);
  }

  /**
   * This returns null for a null nonce and for any failure while obtaining the token.
   */
  public static String requestIntegrityToken(String nonce, Context ctx) {
    if (nonce == null) return null;
    try {
      Context ac = ctx.getApplicationContext();
      IntegrityClient manager;
      // The shared client is created once under the class lock, so concurrent callers reuse one
      // instance. It is built from the application context rather than the caller's context.
      synchronized (IntegrityClientHolder.class) {
        if (IntegrityClientHolder.instance == null) {
          Context base = ac.getApplicationContext();
          if (base == null) base = ac;
          IntegrityClientHolder.instance = new IntegrityClient(base);
        }
        manager = IntegrityClientHolder.instance;
      }
      AsyncResult req = ((TokenRequester) manager.requesterProvider.get()).requestToken(new TokenRequest(nonce));
      TimeUnit unit = TimeUnit.SECONDS;
      TokenResponse result = (TokenResponse) TaskWaiter.await(req);
      return result.token;
    } catch (Throwable e) {
      Log.w("RanIntegrity", "integrity token failed: " + e);
      return null;
    }
  }
}
