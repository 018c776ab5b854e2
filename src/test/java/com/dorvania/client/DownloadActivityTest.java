/*
 * Robolectric tests for DownloadActivity and its helpers, run against a local GameServer that
 * serves files from a cache folder named cdn. The server records each request as text such as "GET
 * cdn /client/manifest.sjson". start places a manifest signed by a throwaway key, so a full
 * startup ends in the unreachable-server state with the retry button shown. Several tests wait for
 * that state before driving other parts. The tests cover retry, offline start of an installed
 * client, resuming the login screen, the APK provider, the mobile-data prompt, crash and
 * background-kill reports, relaunch after an update, zip entry names and resumable downloads.
 */
package com.dorvania.client;

import static com.dorvania.client.LoginActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * dir mirrors where the client keeps its data: the external files folder, or the internal
     * files folder when the former is null.
     */
    private File cdn, dir;
    private GameServer server;

    @Before public void start() throws Exception {
        cdn = new File(app.getCacheDir(), "cdn");
        server = new GameServer(LoginActivity.SERVER_IDS, cdn);
        GameServer.install();
        File ext = app.getExternalFilesDir(null);
        dir = ext != null ? ext : app.getFilesDir();
        // Every test begins with a manifest the client must reject, so no real payload is
        // downloaded unless a test replaces it.
        putForeignManifest("client/manifest.sjson");
    }

    /**
     * Clearing LoginActivity.running undoes what resumesRunningLoginScreen sets, so the static
     * flag does not leak into later tests.
     */
    @After public void stop() {
        server.stop();
        LoginActivity.running = false;
    }

    // A well-formed ES256 envelope signed by a key that is not the maker's.
    private void putForeignManifest(String path) throws Exception {
        // The body is a well-formed manifest with no chunks, so only the signature check can cause
        // the refusal.
        byte[] body = "{\"version\":\"2\",\"baseUrl\":\"https://cdn.gameclient.example/client\",\"chunks\":[]}"
                .getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        // ECDSA with SHA-256 over a 256-bit EC key matches the ES256 label; the signature covers
        // the raw body bytes, and both are base64-encoded in the envelope.
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(g.generateKeyPair().getPrivate());
        s.update(body);
        Base64.Encoder b = Base64.getEncoder();
        write(new File(cdn, path), "{\"alg\":\"ES256\",\"body\":\"" + b.encodeToString(body)
                + "\",\"sig\":\"" + b.encodeToString(s.sign()) + "\"}");
    }

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private long count(String request) {
        // The count holds the list's own lock, so it does not race with requests being recorded.
        synchronized (server.requests) { return server.requests.stream().filter(request::equals).count(); }
    }

    /** Fresh install: a manifest not signed by the maker counts as unreachable; RETRY fetches
     *  again. Turning the screen keeps it and its one download. */
    @Test public void freshInstallRefusesForeignManifestAndRetries() throws Exception {
        ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity a = c.get();
        // Turning to landscape must keep the same activity instance; the single manifest request
        // checked below shows the download did not start twice.
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(turned);
        assertSame(a, c.get());
        waitFor(() -> a.retryButton.getVisibility() == View.VISIBLE);
        assertEquals("Could not reach the download server.", a.statusText.getText().toString());
        assertEquals(1, count("GET cdn /client/manifest.sjson"));
        // A refused manifest writes neither the version marker nor the install record and starts
        // no other activity.
        assertFalse(new File(dir, "payload.ver").exists());
        assertFalse(new File(dir, "ranpatch/installed.json").exists());
        assertNull(shadowOf(a).peekNextStartedActivity());

        a.retryButton.performClick();
        // The button hides as soon as it is clicked, before the second fetch finishes.
        assertEquals(View.GONE, a.retryButton.getVisibility());
        waitFor(() -> a.retryButton.getVisibility() == View.VISIBLE && count("GET cdn /client/manifest.sjson") == 2);
        assertFalse(new File(dir, "payload.ver").exists());
    }

    /** Installed client: RAN_CDN_BASE is used, the foreign manifest is refused, login opens offline. */
    @Test public void installedClientPlaysOffline() throws Exception {
        // These files make the client count as installed, with its env file pointing the CDN base
        // at the mirror folder.
        write(new File(dir, "param.ini"), "x\n");
        write(new File(dir, "payload.ver"), "1\n");
        write(new File(dir, "ranenv.txt"), "RAN_CDN_BASE=https://cdn.gameclient.example/mirror\n");
        putForeignManifest("mirror/manifest.sjson");
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Only the mirror manifest is fetched, so RAN_CDN_BASE replaces the default client path,
        // and payload.ver keeps its old value 1.
        assertEquals(1, count("GET cdn /mirror/manifest.sjson"));
        assertEquals(0, count("GET cdn /client/manifest.sjson"));
        assertEquals("1", DownloadActivity.readTextOrNull(new File(dir, "payload.ver")));
    }

    /** A running login screen is brought forward and nothing is downloaded. */
    @Test public void resumesRunningLoginScreen() throws Exception {
        LoginActivity.running = true;
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        // SINGLE_TOP with CLEAR_TOP brings the existing login instance forward instead of stacking
        // a new one.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
        assertTrue(a.isFinishing());
        // Gives any stray download thread time to send a request before checking that none was
        // made.
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());
    }

    /** The installer gets the provider's URI, which serves update.apk. */
    @Test public void installerReadsUpdateApkThroughProvider() throws Exception {
        write(new File(dir, "update.apk"), "APK-BYTES");
        // The activity is only created, not set up, so its own startup flow never starts;
        // DownloadWorker mode 2 runs directly on this thread.
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).get();
        new DownloadWorker(a, 2).run();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The read grant lets the installer open the content URI without its own access to the
        // app's files.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(a.isFinishing());
        Uri uri = i.getData();
        assertEquals("content://com.gameclient.client.apk/update.apk", uri.toString());
        // The content resolver serves this read through UpdateApkProvider.openFile in mode "r".
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("APK-BYTES", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** On cellular: the download thread waits on the prompt; each button answers it. */
    @Test public void mobileDataPromptAnswersTheWaitingDownload() throws Exception {
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).get();
        // Each pass uses a fresh lock and answer array: ans[0] marks that an answer arrived and
        // ans[1] holds whether the download may go ahead.
        for (int button : new int[]{android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE}) {
            Object lock = new Object();
            boolean[] ans = {false, false};
            // Takes the download thread's role: it waits on lock until ans[0] turns true and
            // returns early if interrupted.
            Thread waiter = new Thread(() -> { synchronized (lock) { while (!ans[0]) try { lock.wait(); } catch (InterruptedException e) { return; } } });
            waiter.start();
            a.runOnUiThread(new MobileDataPrompt(a, 2_450_000_000L, lock, ans));
            // Idling the main looper runs the posted prompt, so the dialog exists before it is
            // looked up.
            shadowOf(Looper.getMainLooper()).idle();
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // 2,450,000,000 bytes appear in the message as 2.4 GB.
            assertEquals("The game needs to download 2.4 GB of data. Wi-Fi is recommended.",
                    shadowOf(d).getMessage().toString());
            d.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The bounded join makes a prompt that never wakes the waiter fail the next assertion
            // instead of hanging the test.
            waiter.join(5000);
            assertFalse(waiter.isAlive());
            // Only the positive button may set the answer to true.
            assertEquals(button == android.content.DialogInterface.BUTTON_POSITIVE, ans[1]);
        }
    }

    /** Pending reports are posted and removed; empty and oversized ones dropped; a failed upload keeps the file. */
    @Test public void uploadsPendingCrashReports() throws Exception {
        File crash = new File(dir, "crash");
        // notes.txt does not follow the pending_ naming and must be left alone.
        write(new File(crash, "pending_1.json"), "{\"kind\":\"crash\"}");
        write(new File(crash, "pending_empty.json"), "");
        char[] big = new char[262145];
        Arrays.fill(big, 'x');
        // The oversized report is deleted but never posted, so crashReports ends up with only the
        // first report.
        write(new File(crash, "pending_big.json"), new String(big));
        write(new File(crash, "notes.txt"), "keep");
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // The wait ends only when the first report is gone and the startup flow has reached its
        // retry state.
        waitFor(() -> !new File(crash, "pending_1.json").exists() && a.retryButton.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("{\"kind\":\"crash\"}"), server.crashReports);
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(crash.list()));

        write(new File(crash, "pending_2.json"), "{\"kind\":\"crash\"}");
        // With the server stopped the upload fails, and running DownloadWorker mode 1 directly
        // must leave the report in place.
        server.stop();
        new DownloadWorker(a, 1).run();
        assertTrue(new File(crash, "pending_2.json").isFile());
    }

    private void exit(long ts, String process) {
        // Reason 3 is ApplicationExitInfo.REASON_LOW_MEMORY, which the report is expected to name
        // LOW_MEMORY.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(process)
                        .setReason(3).setTimestamp(ts).setDescription("lmk").build());
    }

    /** A kill while the keep-alive service ran is reported on the next start and uploaded. */
    @Test public void reportsBackgroundKill() throws Exception {
        // The exit is a minute old, and the fgs_running flag records that the keep-alive service
        // was running at the time.
        long ts = System.currentTimeMillis() - 60000;
        exit(ts, app.getPackageName());
        app.getSharedPreferences("ran_bg", 0).edit().putBoolean("fgs_running", true).commit();
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        waitFor(() -> !server.crashReports.isEmpty() && a.retryButton.getVisibility() == View.VISIBLE);
        JSONObject r = new JSONObject(server.crashReports.get(0));
        assertEquals("bgkill", r.getString("kind"));
        // With no hb.json present, parked is 0.
        assertEquals("LOW_MEMORY", r.getJSONObject("exit").getString("reason_name"));
        assertEquals(1, r.getInt("fgs_running"));
        assertEquals(0, r.getInt("parked"));
        // The saved timestamp marks this exit as reported, so a later start does not send it
        // again, and fgs_running is cleared afterwards.
        assertEquals(ts, app.getSharedPreferences("ran_exitreport", 0).getLong("last_exit_ts", 0));
        assertFalse(app.getSharedPreferences("ran_bg", 0).getBoolean("fgs_running", true));
    }

    /** reportBackgroundKill: stale, self-ended, not-parked, other-process and already-reported exits write nothing. */
    @Test public void backgroundKillRules() throws Exception {
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).get();
        File crash = new File(dir, "crash");
        String pkg = app.getPackageName();
        long now = System.currentTimeMillis();
        android.content.SharedPreferences bg = app.getSharedPreferences("ran_bg", 0);
        bg.edit().putBoolean("fgs_running", true).commit();
        // An exit eight days old counts as stale.
        exit(now - 8L * 24 * 3600 * 1000, pkg);
        ClientUtils.reportBackgroundKill(a, dir);
        bg.edit().putBoolean("self_kill", true).commit();
        exit(now - 5000, pkg);
        ClientUtils.reportBackgroundKill(a, dir);
        exit(now - 4000, pkg);
        ClientUtils.reportBackgroundKill(a, dir);
        // None of the three earlier cases may even create the crash folder.
        assertFalse(crash.exists());

        // Once hb.json exists, the next exit is reported, and the file's content is copied into
        // the report under hb.
        write(new File(crash, "hb.json"), "{\"bg\":1,\"t\":5}");
        exit(now - 3000, pkg);
        ClientUtils.reportBackgroundKill(a, dir);
        // An exit from a process named with a :other suffix is ignored, leaving a single report.
        exit(now - 2000, pkg + ":other");
        ClientUtils.reportBackgroundKill(a, dir);
        File[] reports = crash.listFiles((d, n) -> n.startsWith("pending_bgkill_"));
        assertEquals(1, reports.length);
        JSONObject r = new JSONObject(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(1, r.getInt("parked"));
        assertEquals(5, r.getJSONObject("hb").getInt("t"));
        // The report stores the exit time in whole seconds, so an exit at now-3000 ms holds
        // (now-3000)/1000.
        assertEquals((now - 3000) / 1000, r.getJSONObject("exit").getLong("ts"));
    }

    /** The Play build does not relaunch after an update; without a channel file it relaunches. */
    @Test public void relaunchAfterUpdateOnlyForSideload() throws Exception {
        // With the app's assets readable, the receiver logs the store-build message and starts
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("dorvania").stream()
                .anyMatch(l -> l.msg.contains("store build -- no relaunch")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Throwing from getAssets leaves no readable channel file, which the receiver must treat
        // as a sideloaded build.
        ContextWrapper noChannel = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { throw new IllegalStateException("no assets"); }
        };
        // PACKAGE_ADDED is not the action that triggers a relaunch, so nothing starts.
        new UpdateRelaunchReceiver().onReceive(noChannel, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(shadowOf(app).getNextStartedActivity());
        new UpdateRelaunchReceiver().onReceive(noChannel, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
        // NEW_TASK is required to start an activity from a receiver's context, which is not an
        // activity.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void unsafeZipEntries() {
        // Empty names, absolute paths and any path with a whole .. segment are unsafe.
        for (String n : new String[] {"", "/etc/x", "..", "../x", "a/../b", "a/.."})
            assertTrue(n, DownloadActivity.isUnsafeZipEntry(n));
        // Two dots count only as a whole segment, so a..b, ..a and b.. are ordinary names, and a
        // trailing slash marks a folder.
        for (String n : new String[] {"data/a.bin", "a..b/c", "..a/b", "a/b..", "dir/"})
            assertFalse(n, DownloadActivity.isUnsafeZipEntry(n));
    }

    /**
     * downloadFile: a partial file resumes with Range; a server ignoring Range restarts it from 0;
     * a file at or past the expected size is not fetched; a short body fails; two 404s end it.
     */
    @Test public void downloadFileResumeAndRestart() throws Exception {
        byte[] full = new byte[1000];
        // A repeating a-to-z pattern makes any misplaced byte range show up in the comparisons.
        for (int i = 0; i < full.length; i++) full[i] = (byte) ('a' + i % 26);
        File f = new File(cdn, "client/blob.bin");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), full);
        String url = "https://cdn.gameclient.example/client/blob.bin";
        byte[] x = new byte[400];
        Arrays.fill(x, (byte) 'X');
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Letting startup reach its retry state first keeps its threads from sending requests
        // during the checks below.
        waitFor(() -> a.retryButton.getVisibility() == View.VISIBLE);
        File dest = new File(dir, "blob.part");

        // A 400-byte partial file of X: a ranged request must keep these bytes and append bytes
        // 400 to 999 of the real file.
        Files.write(dest.toPath(), x);
        a.downloadFile(url, dest, 1000, 0, 0, 1);
        byte[] got = Files.readAllBytes(dest.toPath());
        assertArrayEquals(x, Arrays.copyOf(got, 400));
        assertArrayEquals(Arrays.copyOfRange(full, 400, 1000), Arrays.copyOfRange(got, 400, got.length));

        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server ignores Range and always answers 200 with all 1000 bytes, so the client must
        // restart from 0 and drop the X prefix.
        plain.createContext("/", ex -> { ex.sendResponseHeaders(200, full.length); ex.getResponseBody().write(full); ex.close(); });
        plain.start();
        try {
            Files.write(dest.toPath(), x);
            a.downloadFile("http://127.0.0.1:" + plain.getAddress().getPort() + "/b", dest, 1000, 0, 0, 1);
            assertArrayEquals(full, Files.readAllBytes(dest.toPath()));
        } finally { plain.stop(0); }

        int before = server.requests.size();
        // A 1200-byte file is already past the expected 1000, so no request is sent and the file
        // keeps its size.
        Files.write(dest.toPath(), new byte[1200]);
        a.downloadFile(url, dest, 1000, 0, 0, 1);
        assertEquals(before, server.requests.size());
        assertEquals(1200, dest.length());

        dest.delete();
        // Expecting 1500 bytes from a 1000-byte file must fail with a short read.
        try { a.downloadFile(url, dest, 1500, 0, 0, 1); fail(); }
        catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith("short read")); }
        // A missing file ends in an exception whose message is exactly HTTP 404.
        try { a.downloadFile(url + ".missing", new File(dir, "m"), 10, 0, 0, 0); fail(); }
        catch (Exception e) { assertEquals("HTTP 404", e.getMessage()); }
    }
}
