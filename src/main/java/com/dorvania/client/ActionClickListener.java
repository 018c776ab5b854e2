/*
 * Handles a button tap in one of two ways fixed at construction: type 0 treats the target as the
 * download screen and restarts its download, and any other type treats the target as a dialog and
 * closes it.
 */
package com.dorvania.client;

import android.app.Dialog;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ActionClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Type 0 retries the download, any other type dismisses the dialog.
        switch (this.type) {
            case 0:
                DownloadActivity activity = (DownloadActivity) this.target;
                // The retry button is hidden before the restart, so it is off screen while the new
                // attempt runs.
                activity.retryButton.setVisibility(View.GONE);
                activity.startDownload();
                return;
            default:
                ((Dialog) this.target).dismiss();
                return;
        }
    }
}
