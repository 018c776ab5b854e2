// Stand-in for Play's in-app update manager: the info task succeeds with the update info that
// Play would report, by default "no update available"; no update flow starts, no install runs,
// so no listener is ever called, and completeUpdate does nothing.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import tasks.Task;
import tasks.TaskSource;

public class AppUpdateManager {
    /** What Play reports; tests may set it. */
    public AppUpdateInfo info = new AppUpdateInfo(1, 0, 0, 0);

    public AppUpdateManager(Context context) {
    }

    public Task getAppUpdateInfo() {
        TaskSource source = new TaskSource();
        source.setResult(this.info);
        return source.task;
    }

    public void registerListener(InstallStateUpdatedListener listener) {
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
    }

    /** Returns whether an update flow was started: never, as no Play is here to run one. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        return false;
    }

    public void completeUpdate() {
    }
}
