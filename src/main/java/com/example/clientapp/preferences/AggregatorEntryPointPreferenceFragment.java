package com.example.clientapp.preferences;

import android.content.Context;
import android.text.InputType;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.cache.persistence.Settings;

/**
 * Edits the aggregator entry point, the base URL of every server call, kept under AG_ENTRY_POINT.
 */
public class AggregatorEntryPointPreferenceFragment extends TextPreferenceFragment {
	public AggregatorEntryPointPreferenceFragment() {
		super(Settings.Keys.AGGREGATOR_ENTRY_POINT, R.string.settings_aggregator_entry_point,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, null);
	}

	@Override
	protected String accept(Context ctx, String text) {
		return text.trim();
	}
}
