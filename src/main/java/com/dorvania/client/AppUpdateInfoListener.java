/*
 * Turns the result of the update check into an update state on the login screen. If the activity
 * is still alive, it stores the info and logs the version figures. It then sets state 2 when the
 * update is already downloaded. When an update is offered, it sets 1 if the update is required and
 * 0 if it is optional. A required update whose availability is 3 goes straight to the update flow.
 */
package com.dorvania.client;

import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;

import tasks.SuccessListener;

public final class AppUpdateInfoListener implements SuccessListener {
    public final LoginActivity activity;
    public final long ownVersionCode;
    public final long minVersionCode;

    public AppUpdateInfoListener(LoginActivity activity, long ownVersionCode, long minVersionCode) {
        this.activity = activity;
        this.ownVersionCode = ownVersionCode;
        this.minVersionCode = minVersionCode;
    }

    @Override
    public void onSuccess(Object obj) {
        AppUpdateInfo info = (AppUpdateInfo) obj;
        LoginActivity activity = this.activity;
        if (!activity.isFinishing()) {
            activity.appUpdateInfo = info;
            int availability = info.updateAvailability();
            int available = info.availableVersionCode();
            int priority = info.updatePriority();
            // Zero or negative version codes turn off the version comparison, so only the priority
            // can make the update required.
            long own = this.ownVersionCode;
            long min = this.minVersionCode;
            Log.i("gameclient", "[update] play: availability " + availability + " availableVersionCode " + available + " priority " + priority + " own " + own + " min " + min);
            if (info.installStatus() == 11) {
                activity.setUpdateState(2);
            } else if (availability == 2 || availability == 3) {
                // The update is required when this build is below the minimum version or the priority is high.
                boolean required;
                // Example: own 40, min 45 and available 46 make the update required. With
                // available 44 the update is required only if the priority is 5 or more.
                if ((min > 0 && own > 0 && own < min && info.availableVersionCode() >= min) || info.updatePriority() >= 5) {
                    required = true;
                } else {
                    required = false;
                }
                activity.setUpdateState(required ? 1 : 0);
                if (required && availability == 3) {
                    LoginActivity.launchUpdateFlow(activity);
                }
            }
        }
    }
}
