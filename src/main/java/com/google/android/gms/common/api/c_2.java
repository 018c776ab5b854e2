package com.google.android.gms.common.api;

import android.app.ActivityManager;
import android.view.inputmethod.EditorInfo;
import java.util.List;

/** Framework calls that exist from API 30. */
public final class c_2 {
    /** This app's historical exit reasons, newest first. */
    public static List h(ActivityManager am) {
        return am.getHistoricalProcessExitReasons(null, 0, 0);
    }

    /** Compat mode starts the editor with no surrounding text. */
    public static void k(EditorInfo outAttrs) {
        outAttrs.setInitialSurroundingText("");
    }
}
