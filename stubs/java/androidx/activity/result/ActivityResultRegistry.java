// Stand-in for AndroidX's ActivityResultRegistry: nothing is ever registered, so no result is
// dispatched.
package androidx.activity.result;

import android.content.Intent;

public class ActivityResultRegistry {
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
