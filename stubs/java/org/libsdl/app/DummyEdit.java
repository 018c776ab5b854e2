// Stand-in for SDL's DummyEdit: the focusable text editor view the soft keyboard types into; the
// keys that reach it go to the engine.
package org.libsdl.app;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class DummyEdit extends View implements View.OnKeyListener {

    /** The current input connection; subclasses create it. */
    InputConnection ic;

    public DummyEdit(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnKeyListener(this);
    }

    /** Hands a key press (KeyEvent action and key code) to the engine. */
    public static native void nativeKey(int action, int keyCode);

    /** The keys that reach this view, e.g. Enter or a Delete with no text before the cursor. */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        nativeKey(event.getAction(), keyCode);
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Plain text unless a subclass sets another type.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        return ic;
    }
}
