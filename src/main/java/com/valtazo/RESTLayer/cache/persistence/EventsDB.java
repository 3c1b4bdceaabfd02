/*
 * Stores EventStruct records as rows of the events_struct table in the private SQLite database
 * "CACHE", treating the key column as a unique handle. newEvent and addEventList replace any row
 * with the same key by deleting before inserting, and the list version does all of it inside one
 * transaction. Lookups return one record by key or all records of a type, and the delete methods
 * remove by key or clear the table. Each method opens its own connection and reports failure by
 * logging rather than throwing.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventsDB {
	
	/**
	 * Plain string constants for callers to pass as type or label. Nothing in this class reads
	 * them.
	 */
	public interface Types {
		public static final String REMINDER_ACKNOWLEDGEMENT = "REMINDER_ACKNOWLEDGEMENT";
	}
	
	public interface Labels {
		public static final String STEP = ".steps";
		public static final String CALORIES = ".calories";
		public static final String DURATIONTOSLEEP = ".durationtosleep";
		public static final String WEIGHT = "Weight";
		public static final String DISTANCE = ".distance";
		public static final String ELEVATION = ".elevation";
		public static final String DEEPSLEEPDURATION = ".deepsleepduration";
		public static final String LIGHTSLEEPDURATION = ".lightsleepduration";
		public static final String INTENSE = ".intense";
		public static final String MODERATE = ".moderate";
		public static final String SOFT = ".soft";
		public static final String WAKEUPDURATION = ".wakeupduration";
		public static final String WAKEUPCOUNT = ".wakeupcount";
	}
	
	
	Context context = null;
	public EventsDB( Context ctx ) {
		context = ctx;
	}
	
	public boolean newEvent( EventStruct es ) {
		// Unpacks the struct field by field, so es must be non-null.
		return newEvent( es.key, es.type, es.startDate, es.endDate, es.label, es.value, es.descriptor, es.other);
	}
	
	public boolean newEvent( String key, String type, String startDate, String endDate, String label, String value, String descriptor, String other ) {
		try {
			// Its result is ignored. On a first run the table does not exist yet, so this delete
			// fails and returns false, and the CREATE below then makes the table.
			deleteEventWithKey(key);
			
			SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS events_struct( key TEXT, type TEXT, startDate TEXT, endDate TEXT, label TEXT, value TEXT, descriptor TEXT, other TEXT  )" );
			// Values are bound as text so that null fields are stored as "null", as before
			String insertQuery = "INSERT INTO events_struct VALUES(?, ?, ?, ?, ?, ?, ?, ? )"; 
			// A null key is stored as the text "null". deleteEventWithKey(null) later matches it
			// because it converts the key the same way.
			db.execSQL(insertQuery, new Object[] { String.valueOf(key), String.valueOf(type), String.valueOf(startDate), String.valueOf(endDate), String.valueOf(label), String.valueOf(value), String.valueOf(descriptor), String.valueOf(other) });
			Log.d("CACHE", "New event Saved");
			
			db.close();
			return true;
		} catch (Exception e) {
			Log.d("CACHE", e.getMessage() );
		} 
				
		return false;		
	}
	
	public boolean addEventList( List<EventStruct> evs ) {
		try {
			SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS events_struct( key TEXT, type TEXT, startDate TEXT, endDate TEXT, label TEXT, value TEXT, descriptor TEXT, other TEXT  )" );
			
			// All deletes and inserts commit together. An empty list commits nothing and still
			// returns true.
			db.beginTransaction();
			for ( EventStruct es : evs  ) {
				// Deleting before each insert keeps one row per key, so a key repeated within the
				// list ends up holding the last struct for it.
				db.execSQL("DELETE FROM events_struct WHERE key=?", new Object[] { String.valueOf(es.key) });
								
				String insertQuery = "INSERT INTO events_struct VALUES(?, ?, ?, ?, ?, ?, ?, ? )"; 
				db.execSQL(insertQuery, new Object[] { String.valueOf(es.key), String.valueOf(es.type), String.valueOf(es.startDate), String.valueOf(es.endDate), String.valueOf(es.label), String.valueOf(es.value), String.valueOf(es.descriptor), String.valueOf(es.other) });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
			Log.d("CACHE", "New event list Saved");
			
			db.close();
			return true;
		} catch (Exception e) {
			Log.d("CACHE", e.getMessage() );
		}
				
		return false;		
	}
	
	
	/**
	 * Returns an empty list when no row has this type, but null when the query fails, for example
	 * before events_struct has been created. Callers must check for both.
	 */
	public List<EventStruct> getEventsFromType(String type) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			// Unlike the writes, the argument is passed as is, so rows written from a null type
			// are stored under the text "null".
			String[] selectionArgs  = {type};
			Cursor cur = db.rawQuery("SELECT * FROM events_struct WHERE type = ?", selectionArgs);
			List<EventStruct> list = new ArrayList<EventStruct>();
			
			if ( cur != null && cur.getCount() != 0 ) {
				while ( cur.moveToNext() ) {
					EventStruct es = new EventStruct();
					es.key = cur.getString( cur.getColumnIndex( "key" ) );
					es.type = cur.getString( cur.getColumnIndex( "type" ) );
					es.startDate = cur.getString( cur.getColumnIndex( "startDate" ) );
					es.endDate = cur.getString( cur.getColumnIndex( "endDate" ) );
					es.label = cur.getString( cur.getColumnIndex( "label" ) );
					es.value = cur.getString( cur.getColumnIndex( "value" ) );
					es.descriptor = cur.getString( cur.getColumnIndex( "descriptor" ) );
					es.other = cur.getString( cur.getColumnIndex( "other" ) );
					
					list.add(es);
				}
			}
			cur.close();
			db.close();
			return list;
		} catch (Exception e) {
			if (db != null)
				db.close();
			Log.d("CACHE", e.getMessage() );
		}
		return null;
	}
	
	/**
	 * Only the first matching row is read. Null is returned both when no row has the key and when
	 * the query fails.
	 */
	public EventStruct getEventFromKey(String key) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String[] selectionArgs  = {key};
			Cursor cur = db.rawQuery("SELECT * FROM events_struct WHERE key = ?", selectionArgs);
			EventStruct es = null;
			
			if ( cur != null && cur.getCount() != 0 ) {
				es = new EventStruct();
				cur.moveToFirst();
				es.key = cur.getString( cur.getColumnIndex( "key" ) );
				es.type = cur.getString( cur.getColumnIndex( "type" ) );
				es.startDate = cur.getString( cur.getColumnIndex( "startDate" ) );
				es.endDate = cur.getString( cur.getColumnIndex( "endDate" ) );
				es.label = cur.getString( cur.getColumnIndex( "label" ) );
				es.value = cur.getString( cur.getColumnIndex( "value" ) );
				es.descriptor = cur.getString( cur.getColumnIndex( "descriptor" ) );
				es.other = cur.getString( cur.getColumnIndex( "other" ) );
			}
			cur.close();
			db.close();
			
			return es;
		} catch (Exception e) {
			if (db != null)
				db.close();
			Log.d("CACHE", e.getMessage() );
		}
		return null;
	}
	
	public boolean deleteEventWithKey(String key) {
		boolean result = false;
    	SQLiteDatabase db = null;
    	try {
			// A missing table or other failure is logged and turned into a false result instead of
			// an exception.
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
 	    	
			db.execSQL("DELETE FROM events_struct WHERE key=?", new Object[] { String.valueOf(key) } );
 	    	
 	    	Log.d("TEST", "EVENTS: Event erased from cache.");
 	    	
 	    	db.close();
 	    	result = true;
		} catch (Exception e) { 
			if (db != null)
				db.close();
			Log.d("CACHE", "Could not delete event from DB");
			Log.d("CACHE", e.getMessage() ); 
		} 
    	
    	return result;		
	}
	
	public boolean deleteAll() {
		boolean result = false;
    	SQLiteDatabase db = null;
    	try {
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
 	    	// A null where clause removes every row, and nRet is the number deleted. This fails
 	    	// and returns false if the table has never been created.
 	    	int nRet = db.delete("events_struct", null, null);
 	    	
			Log.d("CACHE", " All events erased from cache rows:" + nRet );
 	    	
 	    	db.close();
 	    	result = true;
		} catch (Exception e) { 
			if (db != null)
				db.close();
			Log.d("CACHE", "Could not read events from DB");
			Log.d("CACHE", e.getMessage() ); 
		} 
    	
    	return result;		
	}
	
}
