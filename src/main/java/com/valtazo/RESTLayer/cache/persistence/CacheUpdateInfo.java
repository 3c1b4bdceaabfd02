/*
 * Records and checks when the cached data expires, using a single row in the updateinfo table of
 * the CACHE database. updateCacheInfo deletes any existing row and writes a new expiry computed
 * from the CACHE_UPDATE_EVERY_MINUTES setting. isCacheUpToDate compares the stored expiry with the
 * current time, and getLastCacheUpdateTime returns it as text. The isCacheUpToDate parser uses the
 * same date pattern as the writer, so the stored text must stay in that format.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CacheUpdateInfo {
    protected Context context;

    public CacheUpdateInfo(Context ctx) {
        context = ctx;
    }

    /**
     * Deleting first keeps updateinfo at one row, since the readers look only at the first row.
     * The delete's result is ignored because the delete fails when the table does not exist yet.
     */
    public boolean updateCacheInfo() {
        deleteCacheInfo();
        return updateCacheInfoDBEntry();
    }

    public boolean isCacheUpToDate() {
        SQLiteDatabase db = null;
        Cursor c = null;
        boolean result = true;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            c = db.rawQuery("SELECT * FROM updateinfo", null);
            c.moveToFirst();
            // Any failure here, such as a missing table, no row or unparsable text, lands in the
            // catch and reports the cache as stale.
            String expires = c.getString(c.getColumnIndex("expiretime"));

            Date expireDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
            expireDate = formatter.parse(expires);

            Calendar cal = Calendar.getInstance();
            Date currentDate = cal.getTime();
            cal.add(Calendar.MINUTE, 1);

            // The cache counts as up to date only while the current time is strictly before the
            // stored expiry.
            if (currentDate.before(expireDate)) {
                result = true;
            } else {
                result = false;
            }
            c.close();
            Log.d("TEST","CacheUpTodate:" + result + " expires:" + expires);
            db.close();
        } catch(Exception e) {
            Log.e("ERROR","Could not read updateinfo from DB");
            Log.e("ERROR",e.getMessage());
            if (c != null)
                c.close();
            if (db != null)
                db.close();
            result = false;
        }

        return result;
    }

    public String getLastCacheUpdateTime() {
        SQLiteDatabase db = null;
        Cursor c = null;
        String updateTime;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            c = db.rawQuery("SELECT * FROM updateinfo", null);
            c.moveToFirst();
            // Returns the stored expiry text, not a separate last-update time. On any read failure
            // it returns the empty string.
            updateTime = c.getString(c.getColumnIndex("expiretime"));
            c.close();
            db.close();
        } catch(Exception e) {
            Log.e("ERROR","Could not read updateinfo from DB");
            Log.e("ERROR",e.getMessage());
            if (c != null)
                c.close();
            if (db != null)
                db.close();
            updateTime = "";
        }

        return updateTime;
    }

    protected boolean deleteCacheInfo() {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            db.delete("updateinfo",null, null);
            db.close();
            result = true;
        } catch (Exception e) {
            if (db != null)
                db.close();
            Log.d("TEST", "First update on DB");
        }
        return result;
    }

    /**
     * The updateinfo row stores the marker UPDATE_EXPIRES in its lastupdate column and the
     * formatted expiry in expiretime. With no such setting, nothing is written and false is
     * returned.
     */
    protected boolean updateCacheInfoDBEntry() {
        SQLiteDatabase db;
        String sQuery = "";
        boolean result = false;

        Settings settings = new Settings(context);

        SettingsDBEntry setting = settings.getSettingFromKey("CACHE_UPDATE_EVERY_MINUTES");
        if (setting != null) {
            // Set updateExpires time
            int updateRate = Integer.parseInt(setting.value1);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, updateRate);
            Date expireDate = c.getTime();
            SimpleDateFormat dateFormatYouWant = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
            String expire = dateFormatYouWant.format(expireDate);
            sQuery = "INSERT INTO updateinfo VALUES('UPDATE_EXPIRES', '" +
                    expire + "' )";
            try {
                db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS updateinfo( lastupdate text, expiretime text );");
                db.execSQL(sQuery);
                Log.d("TEST", "Cache Update Info Saved");
                db.close();
                result = true;
            } catch (Exception e) {
                Log.e("ERROR", "LOGIN: Could not write Update Info on DB SQL: " + sQuery);
                Log.e("ERROR", e.getMessage());
            }
        }
        return result;
    }

}
