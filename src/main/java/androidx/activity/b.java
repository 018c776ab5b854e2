/*
 * Activity result registry that keeps its constructor's owner in field i.
 */
package androidx.activity;

import androidx.activity.result.ActivityResultRegistry;

public final class b extends ActivityResultRegistry {
    public final d_2 i;

    public b(final d_2 owner) {
        this.i = owner;
    }
}
