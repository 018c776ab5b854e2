/*
 * Sets the download screen's status text. Mode 0 only changes the text, and any other mode also
 * shows the retry button so the user can restart after a failure.
 */
package com.dorvania.client;

import android.view.View;

public final class StatusUpdater implements Runnable {
    public final DownloadActivity activity;
    public final String text;
    public final int mode;

    public StatusUpdater(DownloadActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                this.activity.statusText.setText(this.text);
                return;
            default:
                DownloadActivity activity = this.activity;
                activity.statusText.setText(this.text);
                // The retry button made visible here is hidden again by the type 0
                // ActionClickListener before it restarts the download.
                activity.retryButton.setVisibility(View.VISIBLE);
                return;
        }
    }
}
