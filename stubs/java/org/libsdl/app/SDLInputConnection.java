// Stand-in for SDL's SDLInputConnection: an input connection over the view's editable that
// hands the edited text to the engine.
package org.libsdl.app;

import android.text.Editable;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class SDLInputConnection extends BaseInputConnection {

    public SDLInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        if (!super.commitText(text, newCursorPosition))
            return false;
        updateText();
        return true;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        if (!super.setComposingText(text, newCursorPosition))
            return false;
        updateText();
        return true;
    }

    /** Hands the whole edited text to the engine, cursor after it. */
    public void updateText() {
        final Editable content = getEditable();
        if (content == null)
            return;
        nativeSetComposingText(content.toString(), 1);
    }

    /** Gives the engine the current text of the edit view. */
    public static native void nativeSetComposingText(String text, int newCursorPosition);

    /** Sends the engine the key press for one character, e.g. '\b' for a backspace. */
    public static native void nativeGenerateScancodeForUnichar(char c);
}
