// Stand-in for Play's InstallState: the install status (2 = downloading, 11 = downloaded).
package com.google.android.play.core.install;

public final class InstallState {
    private final int status;

    public InstallState(int status) {
        this.status = status;
    }

    public int installStatus() {
        return this.status;
    }
}
