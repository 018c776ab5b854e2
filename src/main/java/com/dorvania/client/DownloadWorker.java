/*
 * Runs one background job for the download screen, chosen by the action number. Action 0 runs the
 * update flow and shows any failure on screen. Action 1 uploads saved crash reports. Action 2
 * opens the package installer for the downloaded update and falls back to a new download if the
 * installer cannot start. Any other action returns to the login screen. Errors are logged and
 * reported to the activity rather than thrown.
 */
package com.dorvania.client;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadWorker implements Runnable {
    public final DownloadActivity activity;
    public final int action;

    public DownloadWorker(DownloadActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        DownloadActivity activity = this.activity;
        switch (this.action) {
            case 0:
                try {
                    // Any exception from the update flow is caught, and its message is shown in
                    // the "Download failed" text.
                    DownloadActivity.startUpdate(activity);
                    return;
                } catch (Exception e) {
                    Log.e("gameclient", "[dl] flow failed", e);
                    activity.showError(ClientUtils.format("Download failed: %s", new Object[]{e.getMessage()}));
                    return;
                }
            case 1:
                // Upload up to 10 pending crash reports; stop at the first failed upload.
                try {
                    // listFiles returns null when the crash folder is missing or cannot be read,
                    // and then nothing is uploaded.
                    File[] pending = new File(activity.dataDir, "crash").listFiles();
                    if (pending != null) {
                        int uploaded = 0;
                        for (File f : pending) {
                            // Files without the pending_ prefix are skipped. Once 10 uploads
                            // succeed, the remaining files are left for a later run.
                            if (f.getName().startsWith("pending_") && uploaded < 10) {
                                long n = f.length();
                                // Empty files and files over 262144 bytes (256 KiB) are deleted
                                // without being sent.
                                if (n <= 0 || n > 262144) {
                                    f.delete();
                                } else {
                                    byte[] body = DownloadActivity.readBytes(new FileInputStream(f));
                                    HttpURLConnection conn = (HttpURLConnection) new URL("https://cdn.gameclient.example/crash-report").openConnection();
                                    conn.setConnectTimeout(15000);
                                    conn.setReadTimeout(20000);
                                    conn.setDoOutput(true);
                                    conn.setRequestMethod("POST");
                                    conn.setRequestProperty("Content-Type", "application/json");
                                    conn.getOutputStream().write(body);
                                    // The file's bytes are sent as the JSON body, and
                                    // getResponseCode waits for the server's reply.
                                    int code = conn.getResponseCode();
                                    conn.disconnect();
                                    // A non-2xx code returns at once, so this file and every file
                                    // after it stay on disk for the next run.
                                    if (code < 200 || code >= 300) {
                                        Log.i("gameclient", "[crash] upload failed (" + code + ") -- kept");
                                        return;
                                    }
                                    // If the file cannot be deleted, truncate it instead.
                                    if (!f.delete()) {
                                        try {
                                            // Opening the file for writing empties it. A
                                            // zero-length file is then removed by the size check
                                            // on a later pass instead of being sent again.
                                            new FileOutputStream(f).close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    Log.i("gameclient", "[crash] uploaded " + f.getName());
                                    uploaded++;
                                }
                            }
                        }
                        return;
                    }
                    return;
                } catch (Exception e2) {
                    // Any exception, such as a read or network error, ends the upload pass and is
                    // only logged.
                    Log.i("gameclient", "[crash] upload skipped: " + e2);
                    return;
                }
            case 2:
                Intent intent = new Intent("android.intent.action.VIEW");
                // The installer gets read access to the content URI through the grant flag.
                intent.setDataAndType(Uri.parse("content://com.gameclient.client.apk/update.apk"), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(intent);
                    // The download screen closes only if the installer activity started.
                    activity.finish();
                    return;
                } catch (Exception e3) {
                    Log.w("gameclient", "[app] installer launch failed", e3);
                    // If the installer cannot be launched, the download starts again so the user
                    // is not left with nothing to do.
                    activity.startDownload();
                    return;
                }
            default:
                // Any other action opens the login screen and closes this one.
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
                return;
        }
    }
}
