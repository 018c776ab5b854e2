/*
 * Follows the progress of an in-app update. A finished download moves the login screen to update
 * state 2, and while the download runs, the overlay message shows download progress.
 */
package com.dorvania.client;

import android.view.View;
import android.widget.TextView;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

public final class InstallStateListener implements InstallStateUpdatedListener {
    public final LoginActivity activity;

    public InstallStateListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateUpdate(InstallState state) {
        int status = state.installStatus();
        // 11: downloaded, 2: downloading.
        if (status == 11) {
            this.activity.setUpdateState(2);
        } else if (status == 2 && !this.activity.updateRequired) {
            String message = ClientUtils.translate("Downloading update\u2026");
            if (this.activity.updateOverlay != null) {
                View tv = this.activity.updateOverlay.findViewWithTag("msg");
                if (tv instanceof TextView) {
                    ((TextView) tv).setText(message);
                }
            }
        }
    }
}
