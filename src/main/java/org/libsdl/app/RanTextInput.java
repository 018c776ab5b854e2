/*
 * Installs a hidden view that SDLActivity uses for text entry and controls the soft keyboard shown
 * for it. Each view action is posted to the main looper, so the static calls can be made from any
 * thread. When the input method connects, the view hands it a RanInputConnection, with compat mode
 * on unless the RAN_IME_COMPAT environment variable is exactly "0". A numeric flag switches the
 * input type, and the connection is restarted so the keyboard picks up the change.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

public class RanTextInput extends DummyEdit {

    public RanTextInput(Context context) {
        super(context);
    }

    private static InputMethodManager imm(View view) {
        return (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void install(Context context) {
        // Does nothing if a text view is already installed or there is no layout to add to. The
        // view starts gone and sized 0x0.
        if (SDLActivity.mTextEdit != null || SDLActivity.mLayout == null)
            return;
        RanTextInput edit = new RanTextInput(context);
        edit.setVisibility(View.GONE);
        SDLActivity.mLayout.addView(edit, new RelativeLayout.LayoutParams(0, 0));
        SDLActivity.mTextEdit = edit;
    }

    /**
     * Volatile because setNumeric may run on any thread, while onCreateInputConnection reads the
     * value on the main thread.
     */
    private static volatile boolean sNumeric = false;

    /**
     * Last logged keyboard tag, starting as null so the first call always logs.
     */
    private static String sLastIme = null;

    // Logs the current default keyboard once per change.
    private static void logKeyboard(Context context, boolean editor) {
        try {
            final String ime = Settings.Secure.getString(context.getContentResolver(),
                                                         Settings.Secure.DEFAULT_INPUT_METHOD);
            // The suffix makes turning compat mode off count as a change even when the keyboard
            // stays the same.
            final String tag = ime + (editor ? "" : " (compat 0)");
            if (!tag.equals(sLastIme)) {
                sLastIme = tag;
                Log.i("RanIME", "keyboard " + tag);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void reshow() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final View edit = SDLActivity.mTextEdit;
                if (edit == null)
                    return;
                final ViewGroup.LayoutParams lp = edit.getLayoutParams();
                // Install uses a 0x0 size, so the view is grown to 1x1 before focusing. Presumably
                // the keyboard will not show for a zero-sized view.
                if (lp != null && (lp.width <= 0 || lp.height <= 0)) {
                    lp.width = 1;
                    lp.height = 1;
                    edit.setLayoutParams(lp);
                }
                if (edit.getVisibility() != View.VISIBLE)
                    edit.setVisibility(View.VISIBLE);
                edit.requestFocus();
                final InputMethodManager mgr = imm(edit);
                if (mgr != null)
                    mgr.showSoftInput(edit, 0);
                SDLActivity.mScreenKeyboardShown = true;
            }
        });
    }

    public static void resync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final View edit = SDLActivity.mTextEdit;
                // restartInput makes the input method reconnect and call onCreateInputConnection
                // again. This is skipped when the view lacks focus.
                if (edit == null || !edit.hasFocus())
                    return;
                final InputMethodManager mgr = imm(edit);
                if (mgr != null)
                    mgr.restartInput(edit);
            }
        });
    }

    public static void setNumeric(boolean numeric) {
        // Returns without posting when the value is unchanged.
        if (sNumeric == numeric)
            return;
        sNumeric = numeric;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final View edit = SDLActivity.mTextEdit;
                // A restart only happens while the view is focused and the keyboard is shown.
                // Otherwise the new type applies at the next connection.
                if (edit == null || !edit.hasFocus() || !SDLActivity.mScreenKeyboardShown)
                    return;
                final InputMethodManager mgr = imm(edit);
                if (mgr != null)
                    mgr.restartInput(edit);
            }
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The base class runs first, so the assignments to outAttrs below take precedence over
        // anything it set.
        super.onCreateInputConnection(outAttrs);
        // Only an explicit "0" turns compat mode off.
        final String compatOverride = System.getenv("RAN_IME_COMPAT");
        // An unset variable gives null, so compat mode is on by default.
        final boolean compatOn = !"0".equals(compatOverride);
        BaseInputConnection connection = new RanInputConnection(this, true, compatOn);
        ic = connection;
        if (sNumeric)
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        // In compat mode the initial state is reported as an empty editor with the cursor at 0.
        // The surrounding-text setter is only used on Android R and newer, where it exists.
        if (compatOn) {
            outAttrs.initialSelStart = 0;
            outAttrs.initialSelEnd = 0;
            outAttrs.initialCapsMode = connection.getCursorCapsMode(outAttrs.inputType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                outAttrs.setInitialSurroundingText("");
        }
        logKeyboard(getContext(), compatOn);
        return connection;
    }
}
