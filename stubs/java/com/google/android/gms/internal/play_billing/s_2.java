// Stand-in for Play Billing's internal immutable-list helpers.
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class s_2 {
    /** An unmodifiable copy of the list. */
    public static List j(List list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
