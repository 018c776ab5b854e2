/*
 * On click, records a fixed option value in the activity's choices slot and re-highlights the
 * option views from the stored value; it neither saves nor persists the choice.
 */
package com.dorvania.client;

import android.view.View;
import android.widget.TextView;

public final class SelectionClickListener implements View.OnClickListener {
	public final LoginActivity activity;
	public final int index;
	public final int value;
	public final TextView[] views;

	public SelectionClickListener(LoginActivity activity, int index, int value, TextView[] views) {
		this.activity = activity;
		this.index = index;
		this.value = value;
		this.views = views;
	}

	@Override
	public final void onClick(View view) {
		activity.choices[index] = value;
		activity.highlightOption(views, activity.choices[index]);
	}
}
