/*
 * Click handler bound to one LoginActivity and a fixed index, where mode picks the action: 0 for
 * the recommended-server overlay buttons, 1 for the sign-up server buttons, 2 for settings tabs
 * and DONE, and any other value for server picker rows.
 */
package com.dorvania.client;

import android.view.View;
import android.view.ViewGroup;

public final class IndexClickListener implements View.OnClickListener {
	public final int mode;
	public final LoginActivity activity;
	public final int index;

	public IndexClickListener(LoginActivity activity, int index, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		switch (mode) {
			case 0 -> {
				View overlay = activity.overlayView;
				if (overlay != null) {
					((ViewGroup) overlay.getParent()).removeView(activity.overlayView);
					activity.overlayView = null;
				}
				activity.showSignUp(index);
			}
			case 1 -> {
				if (activity.isSelectable(index) && !activity.registerInProgress) {
					// Only reached when the index is selectable, so it stores index.
					activity.signUpServer = !activity.isSelectable(index) ? activity.defaultServer() : index;
					activity.applySelection();
					activity.captchaUrl = null;
					activity.refreshForm();
				}
			}
			case 2 -> {
				activity.showSettingsPage(index);
			}
			default -> {
				if (activity.isSelectable(index)) {
					activity.pickServer(index);
				}
			}
		}
	}
}
