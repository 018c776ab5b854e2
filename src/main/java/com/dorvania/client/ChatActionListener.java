/*
 * Forwards a pick from the chat menu to native code as a one-based action number, silently
 * ignoring anything it throws.
 */
package com.dorvania.client;

import android.content.DialogInterface;

public final class ChatActionListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Row 0 becomes 1 and row 2 becomes 3.
            GameActivity.nativeChatAction(which + 1);
        } catch (Throwable t) {
        }
    }
}
