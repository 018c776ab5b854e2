// Stand-in for Play's in-app update manager: there is never an update. The info task succeeds
// with "no update available", no update flow starts, and completeUpdate does nothing.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tasks.Task;
import tasks.TaskSource;

public class AppUpdateManager {
    public final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    public AppUpdateManager(Context context) {
    }

    public Task getAppUpdateInfo() {
        TaskSource source = new TaskSource();
        // 1 = UPDATE_NOT_AVAILABLE, 0 = no install status
        source.setResult(new AppUpdateInfo(1, 0, 0, 0));
        return source.task;
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        this.listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        this.listeners.remove(listener);
    }

    /** Returns whether an update flow was started: never, since no update is available. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        return false;
    }

    public void completeUpdate() {
    }
}
