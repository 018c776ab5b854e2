/*
 * Updates the download screen for one progress step: the bar width, the whole percent and the
 * gigabyte counts, all from one done-and-total pair given at construction.
 */
package com.dorvania.client;

import android.view.ViewGroup;

public final class ProgressUpdater implements Runnable {
    public final DownloadActivity activity;
    public final long total;
    public final long done;

    public ProgressUpdater(DownloadActivity activity, long total, long done) {
        this.activity = activity;
        this.total = total;
        this.done = done;
    }

    @Override
    public void run() {
        // A zero or negative total gives a fraction of 0, so there is no division by zero. For
        // example, done 1.5e9 of total 3e9 gives 0.5, half the bar, 50% and "1.50 GB / 3.00 GB".
        double fraction = this.total > 0 ? ((double) this.done) / ((double) this.total) : 0.0d;
        DownloadActivity activity = this.activity;
        ViewGroup.LayoutParams lp = activity.progressBar.getLayoutParams();
        // The width is capped at the full bar width even if done exceeds total.
        lp.width = (int) (((double) activity.barWidth) * Math.min(fraction, 1.0d));
        activity.progressBar.setLayoutParams(lp);
        activity.percentText.setText(((int) (100.0d * fraction)) + "%");
        activity.detailText.setText(String.format("%.2f GB / %.2f GB", new Object[]{Double.valueOf(((double) this.done) / 1000000000.0d), Double.valueOf(((double) this.total) / 1000000000.0d)}));
    }
}
