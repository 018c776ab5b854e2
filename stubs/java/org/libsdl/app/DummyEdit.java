// Stand-in for SDL's DummyEdit: the focusable view the soft keyboard types into.
package org.libsdl.app;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class DummyEdit extends View {

    /** The current input connection; subclasses create it. */
    InputConnection ic;

    public DummyEdit(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Plain text unless a subclass sets another type.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        return ic;
    }
}
