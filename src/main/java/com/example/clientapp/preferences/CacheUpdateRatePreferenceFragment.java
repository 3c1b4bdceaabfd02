package com.example.clientapp.preferences;

import android.content.Context;
import android.text.InputType;
import android.widget.Toast;

import com.example.clientapp.R;
import com.valtazo.RESTLayer.cache.persistence.Settings;

/**
 * Edits how often the cache is refreshed, in minutes, kept under CACHE_UPDATE_EVERY_MINUTES.
 * CacheUpdateInfo parses the value as an int without catching, so only a whole number is stored.
 * DGHService refreshes every 60 minutes when nothing is set.
 */
public class CacheUpdateRatePreferenceFragment extends TextPreferenceFragment {
	public CacheUpdateRatePreferenceFragment() {
		super(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES, R.string.settings_cache_update_rate, InputType.TYPE_CLASS_NUMBER, "60");
	}

	@Override
	protected String accept(Context ctx, String text) {
		try {
			return String.valueOf(Integer.parseInt(text.trim()));
		} catch (NumberFormatException e) {
			Toast.makeText(ctx, R.string.settings_cache_rate_invalid, Toast.LENGTH_LONG).show();
			return null;
		}
	}
}
