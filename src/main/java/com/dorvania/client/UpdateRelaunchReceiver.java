package com.dorvania.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Relaunches the game after the app was updated, except in store builds
 * (assets/store_channel.txt names a channel other than "sideload").
 */
public class UpdateRelaunchReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context ctx, Intent in) {
        // Other broadcasts are ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(in.getAction())) return;
        try {
            try {
                java.io.InputStream is = ctx.getAssets().open("store_channel.txt");
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[256]; int n;
                while ((n = is.read(chunk)) > 0) bo.write(chunk, 0, n);
                is.close();
                String ch = bo.toString("UTF-8").trim();
                // An empty file or "sideload" falls through to the relaunch, as does a missing
                // file.
                if (!ch.isEmpty() && !ch.equals("sideload")) {
                    // store builds do not relaunch
                    Log.i("dorvania", "[app] store build -- no relaunch after update");
                    return;
                }
            } catch (Exception ignored) {
                // no readable channel file: treat as sideload
            }
            Intent launch = new Intent(ctx, DownloadActivity.class);
            // Required when starting an activity from a receiver's non-activity context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(launch);
            Log.i("dorvania", "[app] update installed -> relaunching the game");
        } catch (Exception e) {
            Log.w("dorvania", "[app] relaunch after update blocked: " + e);
        }
    }
}
