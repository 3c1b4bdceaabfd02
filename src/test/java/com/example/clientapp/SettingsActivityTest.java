/*
 * Tests SettingsActivity's input dialogs and that the sign-in form opens it. The enter helper
 * opens a dialog through a handler, types text, presses OK and lets the main looper run. The saved
 * value is then read back from Settings, and the cache rate test also checks that the saved
 * minutes leave CacheUpdateInfo up to date.
 */
package com.example.clientapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.valtazo.RESTLayer.cache.persistence.CacheUpdateInfo;
import com.valtazo.RESTLayer.cache.persistence.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, reached from the sign-in form, and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so every test gets a freshly built activity.
	 */
	private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

	/** Runs the button's handler, types text into the dialog it opens and presses OK. */
	private void enter(Runnable handler, String text) {
		handler.run();
		// Idling the main looper lets the dialog show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling again finishes the OK click's work before the caller reads the setting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String setting(String key) {
		return new Settings(ctx).getSettingFromKey(key).value1;
	}

	@Test
	public void signInFormOpensSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The settings button is found by its tag, which holds SettingsActivity's class name.
		main.findViewById(R.id.loginPanel).findViewWithTag(SettingsActivity.class.getName()).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void entryPointDialogSavesTheUrl() {
		enter(() -> activity.aggregatorEntryPoint(null), "http://127.0.0.1:8080 ");
		// The trailing space typed in is not kept.
		assertEquals("http://127.0.0.1:8080", setting(Settings.Keys.AGGREGATOR_ENTRY_POINT));
	}

	@Test
	public void cacheRateDialogSavesWholeMinutesThatSetTheCacheExpiry() {
		enter(() -> activity.cacheUpdateRate(null), "15");
		assertEquals("15", setting(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES));
		// With a rate saved, updating the cache info returns true, and the cache then counts as up
		// to date.
		assertTrue(new CacheUpdateInfo(ctx).updateCacheInfo());
		assertTrue(new CacheUpdateInfo(ctx).isCacheUpToDate());

		enter(() -> activity.cacheUpdateRate(null), "");
		// An empty entry leaves the earlier 15 in place.
		assertEquals("15", setting(Settings.Keys.CACHE_UPDATE_EVERY_MINUTES));
	}
}
