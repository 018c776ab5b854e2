/*
 * Handles a pick in the language dialog: the chosen row i is stored in this setting's slot of
 * activity.choices and saved, and the button shows the new label. Settings are then persisted and
 * the locale is set from the matching envValues entry. All of this happens before recreate(),
 * which rebuilds the activity so its text reloads.
 */
package com.dorvania.client;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

public final class LanguagePickListener implements DialogInterface.OnClickListener {
	public final LoginActivity activity;
	public final int index;
	public final String[] labels;

	public LanguagePickListener(LoginActivity activity, int index, String[] labels) {
		this.activity = activity;
		this.index = index;
		this.labels = labels;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		int[] choices = activity.choices;
		choices[index] = i;
		activity.saveChoices();
		TextView textView = activity.languageButton;
		if (textView != null) {
			textView.setText(labels[i] + "  ▾");
		}
		activity.persistSettings();
		SettingEntry[] settings = ClientUtils.settings;
		Log.i("appclient", "[lang] picked " + settings[index].envValues[i]);
		ClientUtils.setLocale(settings[index].envValues[i]);
		activity.recreate();
	}
}
