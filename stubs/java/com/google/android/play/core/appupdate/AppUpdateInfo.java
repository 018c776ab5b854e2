// Stand-in for Play's AppUpdateInfo: update availability (1 = none, 2 = available,
// 3 = in progress), install status (11 = downloaded), available version code and priority.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int availability;
    private final int status;
    private final int versionCode;
    private final int priority;

    public AppUpdateInfo(int availability, int status, int versionCode, int priority) {
        this.availability = availability;
        this.status = status;
        this.versionCode = versionCode;
        this.priority = priority;
    }

    public int updateAvailability() {
        return this.availability;
    }

    public int installStatus() {
        return this.status;
    }

    public int availableVersionCode() {
        return this.versionCode;
    }

    public int updatePriority() {
        return this.priority;
    }
}
