/*
 * Runs on the UI thread to ask whether the large download may use mobile data. It shows a dialog
 * that cannot be dismissed, with two buttons whose listeners write the answer into the shared
 * result array and notify the shared lock. The download side, which holds the same lock and array,
 * then reads the choice.
 */
package com.dorvania.client;

import android.app.AlertDialog;

public final class MobileDataPrompt implements Runnable {
    public final DownloadActivity activity;
    public final long totalBytes;
    public final Object lock;
    public final boolean[] result;

    public MobileDataPrompt(DownloadActivity activity, long totalBytes, Object lock, boolean[] result) {
        this.activity = activity;
        this.totalBytes = totalBytes;
        this.lock = lock;
        this.result = result;
    }

    /**
     * The size uses integer division and is truncated, not rounded. For example, 2,350,000,000
     * bytes gives 2 and 3, shown as "2.3". The dialog is not cancelable, so only a button press
     * writes the result and wakes the waiter.
     */
    @Override
    public void run() {
        // Size is shown in GB with one decimal digit.
        new AlertDialog.Builder(this.activity).setTitle(ClientUtils.translate("Mobile data")).setMessage(ClientUtils.format("The game needs to download %s GB of data. Wi-Fi is recommended.", new Object[]{(this.totalBytes / 1000000000) + "." + ((this.totalBytes % 1000000000) / 100000000)})).setPositiveButton(ClientUtils.translate("Use mobile data"), new DataChoiceListener(this, 1)).setNegativeButton(ClientUtils.translate("Wait for Wi-Fi"), new DataChoiceListener(this, 0)).setCancelable(false).show();
    }
}
