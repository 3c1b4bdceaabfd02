package com.example.clientapp.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;

/**
 * Edits one setting as text: OK stores what accept makes of the typed text, Cancel leaves it.
 */
public abstract class TextPreferenceFragment extends DialogFragment {
	private final String mKey;
	private final int mTitle;
	private final int mInputType;
	private final String mDefault;

	protected TextPreferenceFragment(String key, int title, int inputType, String dflt) {
		mKey = key;
		mTitle = title;
		mInputType = inputType;
		mDefault = dflt;
	}

	/** The text the dialog opens with. */
	protected String current(Context ctx) {
		SettingsDBEntry current = new Settings(ctx).getSettingFromKey(mKey);
		return current != null ? current.value1 : mDefault;
	}

	/** The value to store for the typed text, or null to refuse it. */
	protected String accept(Context ctx, String text) {
		return text;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context ctx = getActivity().getApplicationContext();
		final EditText etValue = new EditText(getActivity());
		etValue.setId(android.R.id.edit);
		etValue.setInputType(mInputType);
		etValue.setText(current(ctx));

		return new AlertDialog.Builder(getActivity())
				.setTitle(mTitle)
				.setView(etValue)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = accept(ctx, etValue.getText().toString());
						if (value != null)
							new Settings(ctx).newSetting(mKey, value, "");
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
