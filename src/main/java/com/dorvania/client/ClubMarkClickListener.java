/*
 * Serves both clubmark dialog buttons with one class; each constructor fixes the mode and the
 * context object that onClick later casts back, a ClubMarkView for submit and an Activity for
 * picking again.
 */
package com.dorvania.client;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Clubmark dialog buttons: mode 0 submits the current 640×440 crop, mode 1 closes the dialog and picks another image.
 */
public final class ClubMarkClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;
    /**
     * Holds either a ClubMarkView or an Activity; the mode decides which cast onClick applies.
     */
    public final KeyEvent.Callback context;

    public ClubMarkClickListener(ClubMarkView view, Dialog dialog) {
        this.mode = 0;
        this.context = view;
        this.dialog = dialog;
    }

    @Override public final void onClick(View button) {
        switch (mode) {
        case 0:
            int[] xrgb = ((ClubMarkView) context).exportPixels(640, 440);
            // A null export, from an unsized view or failed conversion, skips submission, but the
            // dialog is still dismissed.
            if (xrgb != null) { try { RanClubMark.nativeSubmit(xrgb); } catch (Throwable halt) { Log.w("dorvania", "[clubmark] submit", halt); } }
            dialog.dismiss();
            break;

        default:
            dialog.dismiss();
            RanClubMark.pick((Activity) context);
            break;
        }
    }

    public ClubMarkClickListener(Dialog dialog, Activity activity) {
        this.mode = 1;
        this.dialog = dialog;
        this.context = activity;
    }
}
