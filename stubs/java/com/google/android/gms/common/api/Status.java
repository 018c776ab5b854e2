// Stand-in for Play services' Status: a status code, a message and an optional resolution (c).
package com.google.android.gms.common.api;

public final class Status {
    public final int a;
    public final String b;
    public final Object c;

    public Status(int code, String message, Object resolution, Object connectionResult) {
        this.a = code;
        this.b = message;
        this.c = resolution;
    }
}
