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
		final LoginActivity loginActivity = activity;
		int[] choices = loginActivity.choices;
		final int idx = index;
		choices[idx] = i;
		loginActivity.saveChoices();
		TextView textView = loginActivity.languageButton;
		if (textView != null) {
			textView.setText(labels[i] + "  ▾");
		}
		loginActivity.persistSettings();
		SettingEntry[] settings = ClientUtils.settings;
		Log.i("appclient", "[lang] picked " + settings[idx].envValues[i]);
		ClientUtils.setLocale(settings[idx].envValues[i]);
		loginActivity.recreate();
	}
}
