/*
 * Runs one of four small actions chosen by kind, casting target to the type each branch expects.
 */
package com.dorvania.client;

import android.app.Activity;

public final class UiAction implements Runnable {
	public final int kind;
	public final Object target;

	public UiAction(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0 -> {
				final LoginActivity loginActivity = (LoginActivity) target;
				// The flag makes this one-shot: later runs do nothing until guestPending is set
				// again.
				if (loginActivity.guestPending) {
					loginActivity.guestPending = false;
					loginActivity.guestButton.setAlpha(1.0f);
					loginActivity.onUndimmed();
				}
			}
			case 1 -> {
				LoginActivity.deliver(((LoginCallback) ((UiTask) target).context).result);
			}
			case 2 -> {
				final LoginActivity loginActivity = ((CaptchaBridge) target).activity;
				// This only acts while a registration is in progress, so a failure arriving after
				// the registration has finished is ignored.
				if (loginActivity.registerInProgress) {
					loginActivity.setRegisterBusy(false);
					loginActivity.showMessage(ClientUtils.translate("Captcha failed. Please try again."), true);
				}
			}
			// Any kind other than 0 to 2 passes target as an Activity to RanClubMark.pick.
			default -> RanClubMark.pick((Activity) target);
		}
	}
}
