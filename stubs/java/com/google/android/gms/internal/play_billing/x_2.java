// Stand-in for Play Billing's internal immutable list; e is the empty one.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;

public final class x_2 extends AbstractList {
    public static final x_2 e = new x_2(new Object[0]);

    private final Object[] items;

    public x_2(Object[] items) {
        this.items = items.clone();
    }

    @Override
    public Object get(int index) {
        return this.items[index];
    }

    @Override
    public int size() {
        return this.items.length;
    }
}
