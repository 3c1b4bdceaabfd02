/*
 * Keeps an in-memory list of event rows read from the event table of the CACHE database, and loads
 * that list on first demand. lastUpdatedEvent calls LoadFromCache while bLoaded is false, then
 * scans events for the largest startTime. eraseCache empties both the list and the ev_attribute
 * and event tables.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheEventsDB {
    protected Context context;
    /**
     * Set only after a load that found at least one row, so an empty table is queried again on
     * every lastUpdatedEvent call.
     */
    protected boolean bLoaded;

    public List<EventDBEntry> events = new ArrayList<>();

    public CacheEventsDB(Context ctx) {
        context = ctx;
        bLoaded = false;
    }

    public String lastUpdatedEvent() {
        EventDBEntry edb = new EventDBEntry(context);
        if (!bLoaded) {
            LoadFromCache();
        }

        // startTime is compared as an arbitrary-size integer, so a non-numeric value throws
        // NumberFormatException out of this method. With values 100 and 250 the result is "250".
        // With no events, or only zero values (the comparison must be strictly greater than the
        // starting 0), the result is the empty string.
        BigInteger biggest = new BigInteger("0");
        edb = null;
        for (EventDBEntry item : events) {
            BigInteger tmp = new BigInteger(item.startTime);
            if (tmp.compareTo(biggest) == 1) {
                biggest = tmp;
                edb = item;
            }
        }

        if (edb != null) {
            return edb.startTime;
        } else {
            return "";
        }
    }

    public boolean LoadFromCache() {
        SQLiteDatabase db;
        boolean result = true;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            Cursor c = db.rawQuery("SELECT * FROM event ", null);
            if ((c == null) || (c.getCount() == 0)) {
                result = false;
            } else {
                // Each row becomes an entry whose attributes are fetched by loadAttributes, and
                // the entry is appended to events.
                while (c.moveToNext()) {
                    EventDBEntry ev = new EventDBEntry(context);
                    ev.setID(c.getInt(c.getColumnIndex("id")));
                    ev.startTime = c.getString(c.getColumnIndex("startTime"));
                    ev.endTime = c.getString(c.getColumnIndex("endTime"));
                    ev.label = c.getString(c.getColumnIndex("label"));
                    ev.type = c.getString(c.getColumnIndex("type"));
                    ev.loadAttributes();

                    events.add(ev);
                }
                bLoaded = true;
            }
            c.close();
            db.close();
        } catch(Exception e) {
            Log.e("ERROR","Could not read event Details from DB");
            Log.e("ERROR",e.getMessage());
            result = false;
        }

        return result;
    }

    public void eraseCache() {
        if (bLoaded) {
            events.clear();
        }

        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);

            // Attribute rows are deleted before event rows. If either table is missing, the
            // exception is swallowed and the database is still closed below.
            db.delete("ev_attribute", null, null);

            db.delete("event", null, null);
        } catch(Exception e) {
            // tables may not exist yet; nothing to erase
        }
        if (db != null)
            db.close();
    }
}
