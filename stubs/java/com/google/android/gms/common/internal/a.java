// Stand-in for Play services' remote-service client base: its lock, connection state and bound
// service. No job reaches it.
package com.google.android.gms.common.internal;

import android.os.IInterface;

public class a {
    public final Object f = new Object();
    /** Connection state; 4 = connected, 5 = disconnecting. */
    public int m;
    public IInterface j;

    public boolean h() {
        synchronized (this.f) {
            return this.m == 4;
        }
    }
}
