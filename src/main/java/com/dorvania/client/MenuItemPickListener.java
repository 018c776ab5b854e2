/*
 * Applies a popup menu pick by using the item id directly as an index into the opener's labels and
 * its choices slot. This works because PopupMenuOpener gives each item its label index as its id.
 */
package com.dorvania.client;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class MenuItemPickListener implements PopupMenu.OnMenuItemClickListener {
	public final PopupMenuOpener parent;

	public MenuItemPickListener(PopupMenuOpener parent) {
		this.parent = parent;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem menuItem) {
		final PopupMenuOpener opener = this.parent;
		opener.activity.choices[opener.index] = menuItem.getItemId();
		opener.anchor.setText(ClientUtils.translate(opener.labels[menuItem.getItemId()]) + "  ▾");
		return true;
	}
}
