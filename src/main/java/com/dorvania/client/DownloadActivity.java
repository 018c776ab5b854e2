/*
 * Shows a full-screen download panel, then brings the game's data folder up to date from signed
 * manifests on a content server. onCreate either brings forward an already running game or login
 * screen, or builds the panel, picks the data folder and server base, and starts a worker thread.
 * startUpdate, the download-thread step, records the app version and may fetch a newer APK. It
 * then installs missing zip chunks listed in the manifest, and applyPatches replaces single files
 * whose md5 differs. Every manifest passes through fetchSignedManifest, and every file goes
 * through downloadFile, which resumes partial files with Range requests. Background code reaches
 * the views only through runOnUiThread, via setStatus, showError and the posted runnables.
 */
package com.dorvania.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download gate. If the game or the login screen is already running,
 * that activity is resumed instead.
 **/
public class DownloadActivity extends Activity {

    public static final int INITIAL_STATE = 0;

    /**
     * Red fill view placed over the track; it is added with zero width, so the bar starts empty.
     */
    public View progressBar;
    public TextView statusText, detailText, percentText, titleText;
    /**
     * Pixel width of the track: the panel width less 16dp of inset on each side. For an 897px
     * panel at density 2.625 it is 897 - 84 = 813.
     */
    public int barWidth;
    /**
     * Folder that holds all downloads, markers and version files. It is app-specific external
     * storage when available, otherwise internal files.
     */
    public File dataDir;
    /**
     * Server base URL that every manifest path is appended to; ranenv.txt can override it.
     */
    public String cdnBase;
    public Button retryButton;
    /**
     * Volatile because the download thread reads it. Once the user agrees to mobile data it stays
     * true for this activity, so a later run does not ask again.
     */
    public volatile boolean skipWifiWait = false;

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        ClientUtils.applyLanguage(this);

        // Android 9 display cutout
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            Notifications.WindowFlags.applyDisplayCutout(lp);
            getWindow().setAttributes(lp);
        }

        // When the game or login screen is alive, that activity is brought forward and this one
        // finishes before building any UI or starting a download.
        if (GameActivity.isAlive() || LoginActivity.running) {
            android.util.Log.i("gameclient", "[dl] already running -> resuming "
                    + (GameActivity.isAlive() ? "GameActivity" : "LoginActivity"));
            Intent i = new Intent(this, GameActivity.isAlive() ? GameActivity.class : LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Density scale: every layout size below is in dp and is multiplied by this to get pixels.
        float s = getResources().getDisplayMetrics().density;

        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#120c0d"));

        // Splash image covering the screen.
        try {
            // A missing or unreadable banner only leaves the dark background, because the
            // exception is swallowed.
            InputStream is = getAssets().open("LaunchBanner.png");
            android.widget.ImageView bg = new android.widget.ImageView(this);
            bg.setImageBitmap(android.graphics.BitmapFactory.decodeStream(is));
            is.close();
            bg.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            root.addView(bg, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ignored) {}

        Typeface shuriken, poppinsMed, poppinsReg, poppinsBold;
        // Each font falls back to a system typeface if its asset cannot be loaded, so the screen
        // still renders.
        try { shuriken = Typeface.createFromAsset(getAssets(), "last_shuriken.ttf"); }
        catch (Exception e) { shuriken = Typeface.DEFAULT_BOLD; }
        try { poppinsMed = Typeface.createFromAsset(getAssets(), "poppins_medium.ttf"); }
        catch (Exception e) { poppinsMed = Typeface.DEFAULT; }
        try { poppinsReg = Typeface.createFromAsset(getAssets(), "poppins_regular.ttf"); }
        catch (Exception e) { poppinsReg = Typeface.DEFAULT; }
        try { poppinsBold = Typeface.createFromAsset(getAssets(), "poppins_bold.ttf"); }
        catch (Exception e) { poppinsBold = Typeface.DEFAULT_BOLD; }

        // Floating panel: screen width minus 70dp, at most 560dp wide, near the bottom.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080px wide screen at density 2.625 gives min(1080 - 183, 1470) = 897px.
        int panelW = Math.min(screenW - (int)(70 * s), (int)(560 * s));
        int panelH = (int)(118 * s);
        barWidth = panelW - (int)(32 * s);

        android.widget.FrameLayout panel = new android.widget.FrameLayout(this);
        android.graphics.drawable.GradientDrawable pg = new android.graphics.drawable.GradientDrawable();
        pg.setColor(Color.argb(209, 18, 12, 13));
        pg.setCornerRadius(12 * s);
        panel.setBackground(pg);

        // Left zone = text column: inset 16dp from the left edge, laid out top→bottom.
        int textLeft = 16;

        // Title: Shuriken red, 17sp.
        titleText = new TextView(this);
        titleText.setText(ClientUtils.translate("DOWNLOADING GAME DATA"));
        titleText.setTextColor(Color.parseColor("#ed1c24"));
        titleText.setTextSize(17f);
        titleText.setTypeface(shuriken);
        // Widths are passed back in dp (panelW / s) because scaledLayoutParams multiplies every
        // value by s again. The title leaves 96dp on the right for the percentage.
        panel.addView(titleText, scaledLayoutParams(s, textLeft, 6, panelW / s - 96, 24));

        // Percentage on the same first line, right-aligned.
        percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextColor(Color.WHITE);
        percentText.setTextSize(15f);
        percentText.setTypeface(poppinsBold);
        percentText.setGravity(Gravity.RIGHT);
        // Starts 80dp from the panel's right edge and is 64dp wide, so it ends 16dp in, level with
        // the end of the track.
        panel.addView(percentText, scaledLayoutParams(s, panelW / s - 80, 6, 64, 24));

        // Track: outlined grey pill.
        View track = new View(this);
        android.graphics.drawable.GradientDrawable tg = new android.graphics.drawable.GradientDrawable();
        tg.setColor(Color.TRANSPARENT);
        tg.setCornerRadius(5 * s);
        tg.setStroke((int)(1 * s), Color.argb(127, 158, 158, 158));
        track.setBackground(tg);
        panel.addView(track, scaledLayoutParams(s, textLeft, 38, barWidth / s, 10));

        // Fill: solid red, same radius, starts at zero width.
        progressBar = new View(this);
        android.graphics.drawable.GradientDrawable fg = new android.graphics.drawable.GradientDrawable();
        fg.setColor(Color.parseColor("#d11423"));
        fg.setCornerRadius(5 * s);
        progressBar.setBackground(fg);
        android.widget.FrameLayout.LayoutParams fp =
                scaledLayoutParams(s, textLeft, 38, 0, 10);
        fp.width = 0;
        // The fill shares the track's position and is added after it, so it draws on top.
        panel.addView(progressBar, fp);

        // Detail line under the bar.
        detailText = new TextView(this);
        detailText.setTextColor(Color.parseColor("#9e9e9e"));
        detailText.setTextSize(12f);
        detailText.setTypeface(poppinsReg);
        panel.addView(detailText, scaledLayoutParams(s, textLeft, 54, panelW / s - 32, 20));

        // Status message.
        statusText = new TextView(this);
        statusText.setText(ClientUtils.translate("checking game data…"));
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(12f);
        statusText.setTypeface(poppinsMed);
        panel.addView(statusText, scaledLayoutParams(s, textLeft, 76, panelW / s - 32, 20));

        // Retry button: hidden at start.
        retryButton = new Button(this);
        retryButton.setText(ClientUtils.translate("RETRY"));
        retryButton.setTypeface(poppinsBold);
        retryButton.setTextSize(13f);
        android.graphics.drawable.GradientDrawable rg = new android.graphics.drawable.GradientDrawable();
        rg.setColor(Color.parseColor("#d11423"));
        rg.setCornerRadius(7 * s);
        retryButton.setBackground(rg);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new ActionClickListener(0, this));
        // Centred horizontally: left margin = (panel width in dp - 120) / 2.
        panel.addView(retryButton, scaledLayoutParams(s, (panelW / s - 120) / 2, 78, 120, 32));

        android.widget.FrameLayout.LayoutParams panelParams =
                new android.widget.FrameLayout.LayoutParams(panelW, panelH, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        panelParams.bottomMargin = (int)(46 * s);
        root.addView(panel, panelParams);

        setContentView(root);

        File ext = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        dataDir = ext != null ? ext : getFilesDir();
        String base = "https://cdn.gameclient.example/client";
        try {
            // ranenv.txt in the data folder can override the server base; any read error keeps the
            // built-in default.
            File envFile = new File(dataDir, "ranenv.txt");
            if (envFile.isFile()) {
                for (String ln : new String(readBytes(new FileInputStream(envFile)),
                        StandardCharsets.UTF_8).split("\n")) {
                    ln = ln.trim();
                    // 13 is the length of the "RAN_CDN_BASE=" prefix. The first matching line wins
                    // and any later ones are ignored.
                    if (ln.startsWith("RAN_CDN_BASE=")) { base = ln.substring(13).trim(); break; }
                }
            }
        } catch (Exception ignored) {}
        cdnBase = base;

        // The check starts as soon as the UI is built; the early return above already covered the
        // case where another activity is resumed.
        startDownload();
    }

    public final void startDownload() {
        // Network work runs on a separate named thread so the UI thread is not blocked; the worker
        // gets this activity and code 0.
        new Thread(new DownloadWorker(this, 0), "gameclient-dl").start();
    }

    /**
     * Reads the whole stream into memory in 64 KB steps and closes it once the end is reached.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toByteArray();
    }

    /**
     * Returns trimmed UTF-8 text, or null when the file is absent or any read error occurs.
     * Trimming drops the trailing newline that writeText adds, so results compare directly with
     * version strings.
     */
    public static String readTextOrNull(File f) {
        try { return f.isFile() ? new String(readBytes(new java.io.FileInputStream(f)),
                StandardCharsets.UTF_8).trim() : null; } catch (Exception e) { return null; }
    }

    /**
     * Creates missing parent folders first, then overwrites the file with UTF-8 bytes.
     */
    public static void writeText(File f, String s) throws IOException {
        File p = f.getParentFile(); if (p != null) p.mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(s.getBytes(StandardCharsets.UTF_8));
        o.close();
    }

    /**
     * Used for both zip entries and patch paths. Examples: "data/../x" and ".." are rejected,
     * while "data/a..b" is accepted because its ".." is not a whole segment.
     */
    public static boolean isUnsafeZipEntry(String name) {
        // Rejects empty and absolute paths and any ".." segment.
        return name.isEmpty() || name.startsWith("/") || name.equals("..")
                || name.startsWith("../") || name.contains("/../") || name.endsWith("/..");
    }

    /**
     * listFiles returns null for a plain file, so the same call removes either a file or a whole
     * tree, children first, since File.delete only removes empty folders.
     */
    public static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }

    // Signed manifest fetch.
    // body stays untouched: parse the original `body` string, not a reserialized tree.
    private static final String MANIFEST_PUB_B64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwclATDS8ePvJgIPYyeOpBs8tURlx"+
            "6epxNuc44rOgBwliyZF84u/TqibSEvlGB+KFqdyhsHMDfW34BYojSMYYig==";

    /**
     * Fetches a JSON envelope with alg, body and sig, and returns the Base64-decoded body as UTF-8
     * text only when its ES256 signature verifies against the embedded public key. A fetch
     * failure, a non-200 reply, an unknown alg, a bad signature or malformed JSON all return null,
     * so callers treat a rejected manifest like an unreachable server.
     */
    public static String fetchSignedManifest(String urlStr, int timeoutMs, int maxRetries, String what) {
        String env = null;
        // Makes up to maxRetries GETs; after each failure it waits 2s times the attempt number
        // (2s, 4s, 6s…). An interrupt during the wait ends the loop, and with maxRetries 0 nothing
        // is fetched.
        for (int attempt = 0; attempt < maxRetries && env == null; attempt++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                try {
                    // Any status other than 200 leaves env null and counts as a failed attempt.
                    if (c.getResponseCode() == 200)
                        env = new String(readBytes(c.getInputStream()), StandardCharsets.UTF_8);
                } finally { c.disconnect(); }
            } catch (Exception e) {
                android.util.Log.w("gameclient", "[dl] GET " + urlStr + ": " + e);
                env = null;
            }
            if (env == null) {
                try { Thread.sleep(2000L * (attempt + 1)); } catch (InterruptedException ie) { break; }
            }
        }
        if (env == null) return null;
        String body = null;
        try {
            JSONObject env0 = new JSONObject(env);
            if (!"ES256".equals(env0.optString("alg"))) {
                android.util.Log.w("gameclient", "[sig] " + what + ": unknown alg");
            } else {
                // The signature covers the decoded body bytes exactly as sent, and those same
                // bytes become the result.
                byte[] bodyBytes = Base64.decode(env0.getString("body"), Base64.DEFAULT);
                byte[] sig = Base64.decode(env0.getString("sig"), Base64.DEFAULT);
                java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
                java.security.PublicKey pub = kf.generatePublic(
                        new java.security.spec.X509EncodedKeySpec(
                                Base64.decode(MANIFEST_PUB_B64, Base64.DEFAULT)));
                // SHA256withECDSA over an X.509-encoded EC key is the Java form of ES256.
                java.security.Signature v = java.security.Signature.getInstance("SHA256withECDSA");
                v.initVerify(pub);
                v.update(bodyBytes);
                if (!v.verify(sig))
                    android.util.Log.w("gameclient", "[sig] " + what + ": BAD SIGNATURE -- ignored");
                else body = new String(bodyBytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            android.util.Log.w("gameclient", "[sig] " + what + ": " + e);
            body = null;
        }
        if (body == null)
            android.util.Log.w("gameclient", "[sig] " + what + " rejected -- treating as unreachable");
        return body;
    }

    /**
     * Streams the file in 1 MB blocks and returns the digest as 32 lowercase hex characters.
     * Callers compare with equalsIgnoreCase, so manifests may use either case.
     */
    public static String fileMd5(File f) throws IOException, java.security.NoSuchAlgorithmException {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        java.io.InputStream in = new java.io.BufferedInputStream(
                new java.io.FileInputStream(f), 1048576);
        byte[] buf = new byte[1048576]; int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        in.close();
        StringBuilder h = new StringBuilder();
        for (byte b : md.digest()) h.append(String.format("%02x", b));
        return h.toString();
    }

    /**
     * Does nothing when the patch manifest is unreachable or patch.ver already holds its version.
     * Otherwise it fetches only the listed files whose local md5 differs. patch.ver is written
     * only if every file was installed, so a partial run is retried on the next launch. Every
     * error is logged and swallowed, so patching cannot stop the caller from going on.
     */
    public final void applyPatches() {
        try {
            String env = fetchSignedManifest(cdnBase + "/patch_manifest.sjson",
                    8000, 3, "patch_manifest");
            if (env == null) {
                android.util.Log.i("gameclient", "[patch] no signed manifest reachable");
                return;
            }
            JSONObject pm = new JSONObject(env);
            String pVer = pm.getString("version");
            String pBase = pm.getString("baseUrl");
            if (pVer.equals(readTextOrNull(new File(dataDir, "patch.ver")))) {
                android.util.Log.i("gameclient", "[patch] v" + pVer + " up to date");
                return;
            }
            JSONArray pFiles = pm.getJSONArray("files");
            ArrayList<JSONObject> todo = new ArrayList<JSONObject>();
            for (int i = 0; i < pFiles.length(); i++) {
                JSONObject pf = pFiles.getJSONObject(i);
                String path = pf.getString("path");
                String pl = path.toLowerCase();
                // .exe and .dll entries are skipped without a log line.
                if (pl.endsWith(".exe") || pl.endsWith(".dll")) continue;
                // Besides the traversal check, only paths under data/, textures/ or sounds/, or
                // the two named top-level files, may be written.
                if (isUnsafeZipEntry(path)
                        || !(path.startsWith("data/") || path.startsWith("textures/")
                        || path.startsWith("sounds/") || path.equals("ranremote.txt")
                        || path.equals("param.ini"))) {
                    android.util.Log.w("gameclient", "[patch] REFUSED " + path);
                    continue;
                }
                File target = new File(dataDir, path);
                // Files whose md5 already matches the manifest are left alone, so a re-run fetches
                // only what differs.
                if (target.isFile() && fileMd5(target).equalsIgnoreCase(pf.getString("md5")))
                    continue;
                todo.add(pf);
            }
            android.util.Log.i("gameclient", "[patch] v" + pVer + ": "
                    + todo.size() + "/" + pFiles.length() + " files to update");
            boolean ok = true;
            for (int i = 0; i < todo.size(); i++) {
                JSONObject pf = todo.get(i);
                String path = pf.getString("path");
                setStatus("updating " + path + " (" + (i + 1) + "/" + todo.size() + ")");
                // A single temp file is reused for every patch file; downloadFile resumes it if
                // part of it is already there.
                File tmp = new File(dataDir, "ranpatch_dl.tmp");
                boolean fileOk = false;
                // Up to three attempts per file, each one a downloadFile call limited to 4 failed
                // tries of its own.
                for (int a = 0; a < 3 && !fileOk; a++) {
                    try {
                        // Percent-encode every UTF-8 byte outside the unreserved URL characters.
                        StringBuilder enc = new StringBuilder();
                        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
                            int ui = b & 0xFF;
                            // Example: "data/my map.txt" becomes "data/my%20map.txt". Letters,
                            // digits and / - . _ ~ stay as they are; every other byte, including
                            // each byte of a multi-byte UTF-8 character, becomes %XX.
                            if ((ui >= 65 && ui <= 90) || (ui >= 97 && ui <= 122) || (ui >= 48 && ui <= 57)
                                    || ui == 47 || ui == 45 || ui == 46 || ui == 95 || ui == 126) {
                                enc.append((char) ui);
                            } else {
                                enc.append(String.format("%%%02X", ui));
                            }
                        }
                        String encodedUrl = pBase + "/" + enc.toString();
                        // runTotal 0 means downloadFile posts no progress updates for patches; the
                        // status line shows the file count instead.
                        downloadFile(encodedUrl, tmp,
                                pf.getLong("size"), 0L, 0L, 4);
                        fileOk = fileMd5(tmp).equalsIgnoreCase(pf.getString("md5"));
                        // A mismatching file is deleted, or the next attempt would find it complete.
                        if (!fileOk) tmp.delete();
                    } catch (Exception e) {
                        android.util.Log.w("gameclient", "[patch] " + path + ": " + e);
                    }
                }
                if (!fileOk) {
                    android.util.Log.w("gameclient", "[patch] " + path + " FAILED");
                    ok = false;
                    // The first file that fails stops the loop and leaves patch.ver unwritten.
                    break;
                }
                File target = new File(dataDir, path);
                File tp = target.getParentFile(); if (tp != null) tp.mkdirs();
                // The old file is removed first, then the verified temp file is renamed into
                // place. A failed rename stops the loop just like a failed download.
                target.delete();
                if (!tmp.renameTo(target)) { ok = false; break; }
                android.util.Log.i("gameclient", "[patch] " + path + ": updated");
            }
            // Removes any leftover temp file, whether the loop finished or stopped early.
            new File(dataDir, "ranpatch_dl.tmp").delete();
            if (ok) {
                writeText(new File(dataDir, "patch.ver"), pVer + "\n");
                android.util.Log.i("gameclient", "[patch] complete: v" + pVer);
            }
        } catch (Exception e) {
            android.util.Log.w("gameclient", "[patch] skipped: " + e);
        }
    }

    /**
     * Trimmed version string from the bundled app_version.txt. It is empty when the asset is
     * missing, which turns off the self-update check.
     */
    public final String readAppVersion() {
        try {
            return new String(readBytes(getAssets().open("app_version.txt")),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception e) { return ""; }
    }

    // Runs on the download thread: crash report hand-off, self-update check,
    // then the chunked data install and the file patches.
    public static void startUpdate(DownloadActivity a) throws Exception {
            // Saves the bundled app version under RAN_CRASH_APPVER through
            // ClientUtils.writeEnvFile; a failure here is ignored.
            try {
                java.util.HashMap<String, String> cfg = new java.util.HashMap<String, String>();
                cfg.put("RAN_CRASH_APPVER", a.readAppVersion());
                ClientUtils.writeEnvFile(a.dataDir, cfg);
            } catch (Exception ignored) { }
            try {
                // The background-kill report is only attempted on API 30 and later. Any Throwable,
                // not only exceptions, is logged and swallowed, so it cannot stop the download.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    try {
                        ClientUtils.reportBackgroundKill(a, a.dataDir);
                    } catch (Throwable t) {
                        android.util.Log.w("gameclient", "[bgkill] report failed", t);
                    }
                }
            }
            catch (Throwable t) { android.util.Log.w("gameclient", "[bgkill] report", t); }
            // Runs on its own thread, alongside the steps below, without delaying them.
            new Thread(new DownloadWorker(a, 1), "gameclient-crash-up").start();
            // Self-update is skipped on store builds.
            boolean sideload = true;
            try {
                String ch = new String(readBytes(a.getAssets().open("store_channel.txt")),
                        StandardCharsets.UTF_8).trim();
                // An empty or "sideload" channel counts as sideload, and a missing asset also
                // leaves sideload true.
                sideload = ch.isEmpty() || ch.equals("sideload");
            } catch (Exception ignored) { }
            if (!sideload) {
                android.util.Log.i("gameclient", "[app] store build -- self-update disabled");
            } else { selfUpdate: try {
                String ver = a.readAppVersion();
                if (!ver.isEmpty()) {
                    a.setStatus(ClientUtils.translate("checking for updates…"));
                    String env = fetchSignedManifest(a.cdnBase + "/app_manifest.sjson",
                            8000, 3, "app_manifest");
                    if (env != null) {
                        JSONObject am = new JSONObject(env);
                        JSONObject au = am.optJSONObject("android");
                        if (au != null) {
                            String avx = au.getString("version");
                            // Only a strictly newer manifest version triggers an update;
                            // compareVersions gets the server version first.
                            if (ClientUtils.compareVersions(avx, ver) > 0) {
                                android.util.Log.i("gameclient", "[app] update " + ver + " -> " + avx);
                                a.setStatus(ClientUtils.translate("updating game client…"));
                                File apk = new File(a.dataDir, "update.apk");
                                long asz = au.optLong("size", 0);
                                String amd = au.optString("md5", "");
                                // An APK left from an earlier launch is reused when it exists and
                                // its size and md5 match whichever of the two the manifest gives.
                                // If neither is given, any existing file is reused.
                                // Any other file is deleted first, so the download starts afresh.
                                if (!apk.isFile() || (asz > 0 && apk.length() != asz)
                                        || (!amd.isEmpty() && !fileMd5(apk).equalsIgnoreCase(amd))) {
                                    apk.delete();
                                    // runTotal is the APK size, so the bar tracks the APK alone,
                                    // and there is no bar when the size is 0. After 6 failed tries
                                    // downloadFile throws, and the catch below turns that into a
                                    // skipped self-update.
                                    a.downloadFile(au.getString("url"), apk, asz, 0, asz, 6);
                                    if (!amd.isEmpty() && !fileMd5(apk).equalsIgnoreCase(amd)) {
                                        apk.delete();
                                        android.util.Log.w("gameclient",
                                                "[app] update md5 mismatch -- skipping this launch");
                                        break selfUpdate;   // go on to the data check without installing
                                    }
                                }
                                // Posted to the UI thread with code 2 once the APK is in place.
                                // The return below leaves the data install for a later start.
                                a.runOnUiThread(new DownloadWorker(a, 2));
                                return;   // skip the data check
                            }
                            android.util.Log.i("gameclient", "[app] v" + ver + " up to date (cdn " + avx + ")");
                        }
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("gameclient", "[app] self-update skipped: " + e);
            } }

            // The client counts as installed only when both param.ini and payload.ver exist;
            // payload.ver is written after all chunks are in.
            boolean hasClient = new File(a.dataDir, "param.ini").isFile()
                    && new File(a.dataDir, "payload.ver").isFile();
            String env = fetchSignedManifest(a.cdnBase + "/manifest.sjson",
                    hasClient ? 8000 : 30000, hasClient ? 1 : 2, "manifest");
            if (env == null) {
                if (hasClient) {
                    android.util.Log.i("gameclient", "[dl] CDN unreachable, playing offline");
                    a.runOnUiThread(new DownloadWorker(a, 3));
                } else {
                    a.showError(ClientUtils.translate("Could not reach the download server."));
                }
                return;
            }
            JSONObject m = new JSONObject(env);
            String ver = m.getString("version");
            String baseUrl = m.getString("baseUrl");
            JSONArray chunks = m.getJSONArray("chunks");
            String installedVer = readTextOrNull(new File(a.dataDir, "payload.ver"));
            // A matching version still runs applyPatches, which makes its own version check.
            if (hasClient && ver.equals(installedVer)) {
                android.util.Log.i("gameclient", "[dl] v" + ver + " up to date");
                a.applyPatches();
                a.runOnUiThread(new DownloadWorker(a, 3));
                return;
            }
            // The new chunks may replace patched files, so the patches are checked again after them.
            new File(a.dataDir, "patch.ver").delete();
            // A per-version stage folder holds the chunk zips and their .ok markers, so a run
            // interrupted mid-install resumes where it stopped.
            File stageroot = new File(a.dataDir, "ranpatch/v" + ver);
            stageroot.mkdirs();

            // installed.json lists the name and md5 of every chunk of the last complete install. A
            // chunk whose quoted md5 appears there is already on disk and is skipped, even under a
            // new version.
            String installedManifest = readTextOrNull(new File(a.dataDir, "ranpatch/installed.json"));

            ArrayList<Integer> todo = new ArrayList<Integer>();
            long totalToGet = 0, maxSize = 0;
            for (int i = 0; i < chunks.length(); i++) {
                JSONObject c = chunks.getJSONObject(i);
                long csz = c.getLong("size");
                // maxSize is taken over all chunks, including skipped ones, for the disk check
                // below.
                if (csz > maxSize) maxSize = csz;
                File srcdir = new File(stageroot, c.getString("name") + ".ok");
                if (srcdir.isFile()) continue;
                if (installedManifest != null && installedManifest.contains("\"" + c.getString("md5") + "\"")) continue;
                todo.add(i);
                totalToGet += csz;
            }
            android.util.Log.i("gameclient", "[dl] install v" + ver + ": " + todo.size()
                    + "/" + chunks.length() + " chunks to fetch ("
                    + (totalToGet / 1_000_000) + " MB)");

            if (!todo.isEmpty()) {
                long usable = a.dataDir.getUsableSpace();
                // Leaves room for two copies of the largest chunk, plus the data still to come (or
                // the full install size on a first install), plus 200 MB. Example: largest chunk
                // 300 MB, 1 GB to fetch, client present: need = 600 + 1000 + 200 MB = 1.8 GB. The
                // error message then asks for 1 + 1 = 2 GB, because the integer GB count is
                // rounded up by one.
                long need = maxSize * 2 + (hasClient ? totalToGet : m.optLong("totalFilesBytes", 0))
                        + 200_000_000L;
                android.util.Log.i("gameclient", "[dl] disk: " + (usable / 1_000_000_000L)
                        + " GB free, need " + (need / 1_000_000_000L) + " GB");
                if (usable < need) {
                    a.showError(ClientUtils.format("Not enough space: need %d GB free.",
                            need / 1_000_000_000L + 1));
                    return;
                }

                // Any failure reading connectivity counts as not cellular, so the download goes
                // ahead without asking.
                boolean onCell = false;
                try {
                    ConnectivityManager cm = (ConnectivityManager) a.getSystemService(CONNECTIVITY_SERVICE);
                    NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    onCell = nc != null
                            && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                } catch (Exception ignored) { }
                if (onCell && !a.skipWifiWait) {
                    final Object lock = new Object();
                    final boolean[] answer = new boolean[] { false, false }; // [done, useCell]
                    a.runOnUiThread(new MobileDataPrompt(a, totalToGet, lock, answer));
                    // The download thread blocks here until answer[0] is true. Whoever answers the
                    // prompt must set answer[1], then answer[0], while holding lock, and call notify on
                    // it.
                    synchronized (lock) { while (!answer[0]) lock.wait(); }
                    // Agreeing sets skipWifiWait, so a retry in this activity does not ask again.
                    // Declining ends this run with a message telling the user to retry on Wi-Fi.
                    if (answer[1]) {
                        a.skipWifiWait = true;
                    } else {
                        a.showError(ClientUtils.translate("Waiting for Wi-Fi — connect and tap RETRY."));
                        return;
                    }
                }

                // Bytes of the chunks finished so far in this run; it is the base of the overall
                // progress bar.
                long gotBytes = 0;
                for (int ti = 0; ti < todo.size(); ti++) {
                    JSONObject c = chunks.getJSONObject(todo.get(ti));
                    String cname = c.getString("name");
                    File zip = new File(stageroot, cname);
                    a.setStatus(ClientUtils.format("downloading part %d/%d", ti + 1, todo.size()));

                    // A zip kept from an interrupted run is reused when its size and md5 already
                    // match, skipping the download.
                    boolean fetchOk = zip.isFile() && zip.length() == c.getLong("size")
                            && fileMd5(zip).equalsIgnoreCase(c.getString("md5"));
                    if (!fetchOk) {
                        // Passing gotBytes and totalToGet makes the bar reflect all chunks, not
                        // just this one.
                        a.downloadFile(baseUrl + "/" + cname, zip,
                                c.getLong("size"), gotBytes, totalToGet, 0);
                        // On a first mismatch the zip is deleted and downloaded once more from
                        // scratch. A second mismatch ends the install with an error.
                        if (!fileMd5(zip).equalsIgnoreCase(c.getString("md5"))) {
                            zip.delete();
                            a.downloadFile(baseUrl + "/" + cname, zip,
                                    c.getLong("size"), gotBytes, totalToGet, 0);
                            if (!fileMd5(zip).equalsIgnoreCase(c.getString("md5"))) {
                                zip.delete();
                                a.showError(ClientUtils.translate("A data file failed verification repeatedly."));
                                return;
                            }
                        }
                    }
                    a.setStatus(ClientUtils.format("installing part %d/%d", ti + 1, todo.size()));
                    // per-entry directory traversal guard
                    File root = a.dataDir;
                    ZipInputStream zin = new ZipInputStream(new java.io.BufferedInputStream(
                            new FileInputStream(zip), 1048576));
                    try {
                        ZipEntry e; byte[] buf = new byte[262144]; int n;
                        while ((e = zin.getNextEntry()) != null) {
                            String nm = e.getName();
                            // One unsafe name aborts the chunk with an exception that leaves
                            // startUpdate. The .ok marker is not written, so the chunk is handled
                            // again on the next run.
                            if (isUnsafeZipEntry(nm)) throw new Exception("bad entry " + nm);
                            File out = new File(root, nm);
                            // Entries are extracted straight into the data folder, overwriting
                            // existing files.
                            if (e.isDirectory()) { out.mkdirs(); continue; }
                            File p = out.getParentFile(); if (p != null) p.mkdirs();
                            // A read-only existing file is deleted so that FileOutputStream can
                            // create it again.
                            if (out.isFile() && !out.canWrite()) out.delete();
                            FileOutputStream o = new FileOutputStream(out);
                            while ((n = zin.read(buf)) > 0) o.write(buf, 0, n);
                            o.close();
                        }
                    } finally {
                        zin.close();
                    }
                    // The marker is written only after every entry is extracted; the zip is then
                    // deleted to free space.
                    writeText(new File(stageroot, cname + ".ok"), "ok\n");
                    zip.delete();
                    gotBytes += c.getLong("size");
                    a.runOnUiThread(new ProgressUpdater(a, totalToGet, gotBytes));
                }
            }
            // Rewrites installed.json with every chunk of this version, including the ones skipped
            // above, so later versions can skip chunks whose md5 is unchanged.
            StringBuilder inst = new StringBuilder("{\"version\":\"" + ver + "\",\"chunks\":[");
            for (int i = 0; i < chunks.length(); i++) {
                JSONObject c = chunks.getJSONObject(i);
                if (i > 0) inst.append(",");
                inst.append("{\"name\":\"").append(c.getString("name"))
                        .append("\",\"md5\":\"").append(c.getString("md5")).append("\"}");
            }
            inst.append("]}\n");
            writeText(new File(a.dataDir, "ranpatch/installed.json"), inst.toString());
            // Written after installed.json; together with param.ini it marks the client as
            // installed.
            writeText(new File(a.dataDir, "payload.ver"), ver + "\n");

            File stages = new File(a.dataDir, "ranpatch");
            File[] old = stages.listFiles();
            // Removes every v* stage folder, the current one included, so its .ok markers go too.
            // Later runs rely on installed.json and payload.ver instead.
            if (old != null) for (File o : old)
                if (o.isDirectory() && o.getName().startsWith("v")) deleteRecursively(o);
            android.util.Log.i("gameclient", "[dl] complete v" + ver);
            a.applyPatches();
            a.runOnUiThread(new DownloadWorker(a, 3));
    }

    /**
     * Callable from the download thread: the text change is posted to the UI thread through a
     * StatusUpdater with code 0. showError uses code 1 and also logs the message.
     */
    public final void setStatus(String msg) {
        runOnUiThread(new StatusUpdater(this, msg, 0));
    }

    public final void showError(String msg) {
        android.util.Log.e("gameclient", "[dl] ERROR: " + msg);
        runOnUiThread(new StatusUpdater(this, msg, 1));
    }

    /**
     * Converts dp values to pixels; x and y become the left and top margins inside a FrameLayout.
     */
    public static FrameLayout.LayoutParams scaledLayoutParams(float s, float x, float y, float w, float h) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(w*s), (int)(h*s));
        params.leftMargin = (int)(x*s); params.topMargin = (int)(y*s); return params;
    }

    /**
     * Downloads urlStr into dest, resuming from dest's current length. It returns once the server
     * has sent everything and, if expected is above zero, the file is at least that long.
     * maxAttempts caps failed tries, with 0 meaning no cap, and a second HTTP 404 always throws. A
     * positive runTotal makes it post progress as (runBase + bytes in dest) out of runTotal.
     */
    public final void downloadFile(String urlStr, File dest, long expected,
                              long runBase, long runTotal, int maxAttempts) throws Exception {
        long backoff = 2000; int noProgress = 0, notFound = 0;
        while (true) {
            long have = dest.isFile() ? dest.length() : 0;
            // With expected 0 this shortcut never applies, so an existing file is always requested
            // again from its end.
            if (have >= expected && expected > 0) return;   // already complete
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                // Requests only the missing tail of the file.
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                int code = c.getResponseCode();
                // A 200 reply to a Range request means the server sent the whole file, so the
                // partial copy is discarded and writing starts at byte 0.
                if (code == 200 && have > 0) { dest.delete(); have = 0; }   // no range support -> start over
                else if (code != 200 && code != 206) throw new Exception("HTTP " + code);
                InputStream in = new java.io.BufferedInputStream(c.getInputStream(), 262144);
                java.io.RandomAccessFile out = new java.io.RandomAccessFile(dest, "rw");
                // Writing continues right after the bytes already held.
                out.seek(have);

                byte[] buf = new byte[262144];
                int n; long lastUi = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    have += n;
                    // progress updates at most every 200 ms
                    if (runTotal > 0 && System.currentTimeMillis() - lastUi > 200) {
                        lastUi = System.currentTimeMillis();
                        runOnUiThread(new ProgressUpdater(this, runTotal, runBase + have));
                    }
                }
                out.close(); in.close(); c.disconnect();
                // A connection that ends early counts as a failed try and is retried from the new
                // length.
                if (expected > 0 && dest.length() < expected)
                    throw new Exception("short read " + dest.length() + "/" + expected);
                return;
            } catch (Exception e) {
                String emsg = e.getMessage() == null ? "" : e.getMessage();
                // Matches the message thrown above; a 404 still gets one retry before giving up.
                if (emsg.equals("HTTP 404") && ++notFound >= 2) throw e;
                // noProgress counts every failed try, even one that added bytes.
                if (maxAttempts > 0 && ++noProgress >= maxAttempts) throw e;
                android.util.Log.w("gameclient", "[dl] " + urlStr + " @" + have + ": " + e + " -- retry in " + backoff + "ms");
                setStatus(ClientUtils.translate("connection lost — retrying…"));
                Thread.sleep(backoff);
                // Waits 2s, 4s, 8s and so on, capped at 60s; the wait is never reset within one
                // call.
                backoff = Math.min(backoff * 2, 60000);
            }
        }
    }
}
