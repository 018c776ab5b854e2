package com.dorvania.client;

import android.view.View;
import android.view.ViewGroup;

public final class LoginClickListener2 implements View.OnClickListener {
	public final int mode;
	public final LoginActivity activity;
	public final int index;

	public LoginClickListener2(LoginActivity activity, int index, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		final int value = index;
		final LoginActivity loginActivity = activity;
		switch (mode) {
			case 0 -> {
				String[] optionNames = LoginActivity.optionNames;
				View overlay = loginActivity.overlayView;
				if (overlay != null) {
					((ViewGroup) overlay.getParent()).removeView(loginActivity.overlayView);
					loginActivity.overlayView = null;
				}
				loginActivity.showPage(value);
			}
			case 1 -> {
				String[] optionNames = LoginActivity.optionNames;
				if (loginActivity.isSelectable(value) && !loginActivity.registerInProgress) {
					loginActivity.selectedIndex = !loginActivity.isSelectable(value) ? loginActivity.defaultIndex() : value;
					loginActivity.applySelection();
					loginActivity.cachedEntry = null;
					loginActivity.refreshForm();
				}
			}
			case 2 -> {
				String[] optionNames = LoginActivity.optionNames;
				loginActivity.onOptionTapped(value);
			}
			default -> {
				String[] optionNames = LoginActivity.optionNames;
				if (loginActivity.isSelectable(value)) {
					loginActivity.openOption(value);
				}
			}
		}
	}
}
