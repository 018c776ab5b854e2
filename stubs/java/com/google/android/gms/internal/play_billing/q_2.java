// Stand-in for the type of Play Billing's shared empty-list marker s_2.b, which nothing reads.
package com.google.android.gms.internal.play_billing;

public final class q_2 {
}
