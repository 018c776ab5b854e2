/*
 * On each click, builds a fresh PopupMenu anchored on the text view and lists the translated
 * labels. The pick is routed to MenuItemPickListener.
 */
package com.dorvania.client;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

public final class PopupMenuOpener implements View.OnClickListener {
	public final LoginActivity activity;
	public final TextView anchor;
	public final String[] labels;
	public final int index;

	public PopupMenuOpener(LoginActivity activity, TextView anchor, String[] labels, int index) {
		this.activity = activity;
		this.anchor = anchor;
		this.labels = labels;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		final PopupMenuOpener opener = this;
		PopupMenu popupMenu = new PopupMenu(opener.activity, opener.anchor);
		int i = 0;
		while (true) {
			String[] items = opener.labels;
			if (i >= items.length) {
				break;
			}
			// Item id and order both equal the label index, which MenuItemPickListener relies on
			// to look the label back up.
			popupMenu.getMenu().add(0, i, i, ClientUtils.translate(items[i]));
			i++;
		}
		popupMenu.setOnMenuItemClickListener(new MenuItemPickListener(opener));
		popupMenu.show();
	}
}
