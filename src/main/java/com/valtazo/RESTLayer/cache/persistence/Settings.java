/*
 * Stores string settings as key/value1/value2 rows in a private SQLite database "SETTINGS",
 * separate from the "CACHE" database the other stores use. newSetting deletes any row with the
 * same key before inserting, so writes through it keep one row per key, and getSettingFromKey
 * reads that row back. Keys holds the key strings. Each call opens and closes its own connection
 * and reports failure as false or null.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Settings {
	
	Context context;

	public Settings(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Replaces the setting for key with the two values. On a fresh database the delete runs before
	 * the table exists, so it fails and returns false; that result is ignored and the create then
	 * makes the table. Null arguments go through String.valueOf and are stored as the text "null".
	 */
	public boolean newSetting(String key, String value1, String value2)
	{
		boolean ret = false;
		try {
			deleteSettingWithKey(key);
			SQLiteDatabase storedDB = context.openOrCreateDatabase("SETTINGS", Context.MODE_PRIVATE, null);
			String createTable = "CREATE TABLE IF NOT EXISTS settings( key TEXT, value1 TEXT, value2 TEXT  )";
			storedDB.execSQL(createTable);
			String SQL = "INSERT INTO settings VALUES(?, ?, ? )";
			storedDB.execSQL(SQL, new Object[]{String.valueOf(key), String.valueOf(value1), String.valueOf(value2)});
			Log.d("TEST", "New Setting Saved");
			storedDB.close();
			ret = true;
		}
		catch (Exception e) 
		{
			Log.d("TEST", e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Returns the first row for keyName, or null when there is none or the query throws, for
	 * example when no setting was ever saved and the table is missing. Values come back as stored,
	 * so a value saved from null reads as the string "null".
	 */
	public SettingsDBEntry getSettingFromKey(String keyName)
	{
		SettingsDBEntry ret = null;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("SETTINGS", Context.MODE_PRIVATE, null);
			String[] args = {keyName};
			Cursor cur = storedDB.rawQuery("SELECT * FROM settings WHERE key = ?", args);
			if(null == cur || cur.getCount() == 0)
			{
				Log.d("TEST_SETTING",keyName );
				ret = null;
			}
			else {
				ret = new SettingsDBEntry();
				cur.moveToFirst();
				ret.key = cur.getString(cur.getColumnIndex("key"));
				ret.value1 = cur.getString(cur.getColumnIndex("value1"));
				ret.value2 = cur.getString(cur.getColumnIndex("value2"));
			}
			cur.close();
			storedDB.close();
		}
		
		catch (Exception e) {
			Log.d("TEST", e.getMessage());
			ret = null;
			if (storedDB != null)
				storedDB.close();
		}
		return ret;	
	}
	
	public boolean deleteSettingWithKey(String keyName)
	{
		boolean ret = false;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("SETTINGS", Context.MODE_PRIVATE, null);
			// The key is bound through String.valueOf, matching how newSetting stores it, so
			// deleting with a null key removes the row saved under a null key.
			storedDB.execSQL("DELETE FROM settings WHERE key=?", new Object[]{String.valueOf(keyName)});
			Log.d("TEST", "SETTINGS: Setting erased from cache.");
			storedDB.close();
			ret = true;
		}
		catch (Exception e) {
			Log.e("ERROR", "Could not delete setting from DB");
			Log.e("ERROR", e.getMessage());
			if (storedDB != null)
				storedDB.close();
		}
		return ret;
	}
	
	/**
	 * The stored text is each constant's value, not its name, so AGGREGATOR_ENTRY_POINT lives
	 * under "AG_ENTRY_POINT". Changing a value leaves rows saved under the old text unreachable.
	 */
	public interface Keys
	{
		public final static String REMINDER_EXPIRES_mins = "REMINDER_EXPIRES"; // value in minutes
		public final static String PENDING_LOGIN = "PENDING_LOGIN";
		public final static String SLEEP_LAST_MEASURE_TIMESTAMP = "SLEEP_LAST_MEASURE_TIMESTAMP";
		public final static String ACTIVITY_LAST_MEASURE_TIMESTAMP = "ACTIVITY_LAST_MEASURE_TIMESTAMP";
		public final static String BODY_LAST_MEASURE_TIMESTAMP = "BODY_LAST_MEASURE_TIMESTAMP";
		public final static String DEVICEMANAGER_DEVICES = "DEVICEMANAGER_DEVICES";
		public final static String AGGREGATOR_ENTRY_POINT = "AG_ENTRY_POINT";
		public final static String IMPORT_PAST_DATA = "IMPORT_PAST_DATA";
		public final static String SETTING_2 = "SETTING2";
		public final static String HEIGHT_UoM = "HEIGHT_UOM";
		public final static String WEIGHT_UoM = "WEIGHT_UOM";
		public final static String DISTANCE_UoM = "DISTANCE_UOM";
		public final static String TEMPERATURE_UoM = "TEMPERATURE_UOM";
		public final static String LOGIN_URL = "LOGIN_URL"; 
		public final static String USER_LOGIN_URL = "USER_LOGIN_URL";
		public final static String FACTOID_PRESENTATION_TIME = "FACTOID_PRESENTATION_TIME";
		public final static String CACHE_UPDATE_EVERY_MINUTES ="CACHE_UPDATE_EVERY_MINUTES";
		public final static String FAVOURITE_GOAL = "FAVOURITE_GOAL";
		public final static String WITHINGS_API_KEY = "WITHINGS_API_KEY";
		public final static String SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP = "SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP";
		public final static String WITHINGS_REDIRECT_URL = "WITHINGS_REDIRECT_URL";
	}
	
}
