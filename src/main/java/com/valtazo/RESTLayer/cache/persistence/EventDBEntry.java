/*
 * Maps one event between the REST model Event and the private SQLite database "CACHE", as one row
 * in table event plus one row per attribute in ev_attribute, linked by the event id. fillUp copies
 * an Event into the fields and attribute list, getEvent builds a new Event from them, and Save
 * replaces any rows stored under the same id with fresh ones. load reads only the event row, and
 * attributes are read by a separate loadAttributes call. The database methods open their own
 * connection and report failure by logging and returning false.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtazo.RESTLayer.marshalling.model.AttributeMap;
import com.valtazo.RESTLayer.marshalling.model.EntryValue;
import com.valtazo.RESTLayer.marshalling.model.Event;

import java.util.ArrayList;
import java.util.List;

public class EventDBEntry {
	/**
	 * -1 means no id yet: insertInCache writes nothing and Save skips the existence check while it
	 * holds.
	 */
	private long ID = -1;
	public String startTime;
	public String endTime;
	public String label;
	public String type;
	
	protected Context context;
	/**
	 * Set only by a successful loadAttributes. fillUp leaves it false, so calling loadAttributes
	 * after fillUp appends the stored rows to those already copied.
	 */
	protected boolean bAttributesLoaded = false;
	
	public List<EventAttributeDBEntry> attributes = new ArrayList<EventAttributeDBEntry>();
	
	public EventDBEntry(Context ctx) {
		context = ctx;
	}
	
	public void setID(int idvalue) {
		ID = idvalue;
	}

	public boolean isListAttributesLoaded() {
		return bAttributesLoaded;
	}

	
	/**
	 * Returns true at once when already loaded, so rows are not appended twice. An event saved
	 * with no attributes never creates ev_attribute, so for that event the query throws and false
	 * is returned.
	 */
	public boolean loadAttributes() {
		if ( bAttributesLoaded )
			return true;
		
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String[] selectionArgs  = {String.valueOf(ID)};
			Cursor cur = db.rawQuery("SELECT * FROM ev_attribute WHERE eventID = ?", selectionArgs);
			
			while ( cur.moveToNext() ) {
				EventAttributeDBEntry attribute = new EventAttributeDBEntry();
				attribute.eventID = cur.getInt( cur.getColumnIndex( "eventID" ) );
				attribute.key = cur.getString( cur.getColumnIndex( "key" ) );
				attribute.value = cur.getString( cur.getColumnIndex( "value" ) );
				attribute.descriptor = cur.getString( cur.getColumnIndex( "descriptor" ) );
				
				attributes.add(attribute);
			}
			
			cur.close();
			db.close();
			bAttributesLoaded = true;
		} catch (Exception e) { 
			if (db != null)
				db.close();
			Log.e("ERROR", "Could not read User Details from DB");
			Log.e("ERROR", e.getMessage() );
			result = false;
		}
		
		return result;
	} // loadAttributes()
	
	public boolean Save() {
		// The check loads into a throwaway instance so this object's fields stay intact. Before
		// the event table exists, load returns false, nothing is deleted, and insertInCache
		// creates the table.
		if ( ID != -1 && new EventDBEntry(context).load(ID) )
			deleteFromCache();
		
		return insertInCache();
	} // Save()

	
	public long getID() { return ID; }
	/**
	 * With no matching row the fields are left as they were and false is returned. Attributes are
	 * never read here.
	 */
	public boolean load(long id) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String[] selectionArgs  = {String.valueOf(id)};
			Cursor cur = db.rawQuery("SELECT * FROM event WHERE id = ?", selectionArgs);
			
			if ( cur != null && cur.getCount() != 0 ) {
				cur.moveToFirst();
				ID = cur.getInt( cur.getColumnIndex( "id" ) );
				startTime = cur.getString( cur.getColumnIndex( "startTime" ) );
				endTime = cur.getString( cur.getColumnIndex( "endTime" ) );
				label = cur.getString( cur.getColumnIndex( "label" ) );
				type = cur.getString( cur.getColumnIndex( "type" ) );
			}	else
				result = false;
			cur.close();
			db.close();
		} catch (Exception e) {
			if (db != null)
				db.close();
			Log.e("ERROR", "Could not read event Details from DB");
			Log.e("ERROR", e.getMessage() );
			result = false;
		}
		
		return result;
	} // load(long)
	
	//
	// PROTECTED
	//  
	protected boolean insertInCache() { 
		if ( ID != -1 ) {
			// Values are bound as text so that null fields are stored as "null", as before
			String sQuery = "INSERT INTO event VALUES(?, ?, ?, ?, ? )";
			try {			
				SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
				// VALUES binds by position, so the arguments below must follow this column order:
				// id, label, type, startTime, endTime.
				db.execSQL("CREATE TABLE IF NOT EXISTS event( id INTEGER, label TEXT, type TEXT, startTime  TEXT, endTime TEXT )" );
				db.execSQL(sQuery, new Object[] { ID, String.valueOf(label), String.valueOf(type), String.valueOf(startTime), String.valueOf(endTime) } );		
				Log.d("TEST", "Event Saved");
				
				for ( EventAttributeDBEntry item : attributes ) {
					// Every attribute is re-tied to this event's id. With an empty list the loop
					// never runs, so ev_attribute is not created here.
					item.eventID = ID;
					db.execSQL("CREATE TABLE IF NOT EXISTS ev_attribute( eventID INTEGER, key TEXT, value TEXT, descriptor TEXT,  FOREIGN KEY(eventID) REFERENCES event(id) )" );
					db.execSQL("INSERT INTO ev_attribute VALUES(?, ?, ?, ? )", new Object[] { ID, String.valueOf(item.key), String.valueOf(item.value), String.valueOf(item.descriptor) } );
				}
				
				db.close();
				return true;
			} catch (Exception e) {
				Log.e("ERROR", "LOGIN: Could not write Event on DB SQL: " + sQuery);
				Log.e("ERROR", e.getMessage() );
			}
		}
		
		return false;  
	} // insertInCache()

	/**
	 * Appends without clearing, so calling it twice on one instance saves each attribute twice. An
	 * Event without attributes adds none.
	 */
	public void fillUp(Event ev) {
		ID = ev.getId();
		startTime = String.valueOf(ev.getStartTime());
		endTime = String.valueOf(ev.getEndTime());
		label = ev.getLabel();
		type = ev.getType();
		
		if ( ev.getAttributes() != null ) {	
			for ( AttributeMap.Entry item : ev.getAttributes().getEntry() ) {
				EventAttributeDBEntry att = new EventAttributeDBEntry();
				
				att.eventID = ID;
				att.key = item.getKey();
				att.value = item.getValue().getValue();
				att.descriptor = item.getValue().getDescriptor();
				
				attributes.add(att);
			}
		}
	} // fillUp(Event)
	
	public Event getEvent() {
		Event ev = new Event();
		
		ev.setId(ID);
		ev.setStartTime(startTime);
		ev.setEndTime(endTime);
		ev.setLabel(label);
		ev.setType(type);
    	
		if ( attributes != null ) {
			ev.setAttributes(new AttributeMap());
			for ( EventAttributeDBEntry item : attributes ) { 
				AttributeMap.Entry entry = new AttributeMap.Entry();
				EntryValue evalue = new EntryValue();

				evalue.setValue(item.value);
				evalue.setDescriptor(item.descriptor);
				
				entry.setKey(item.key);
				entry.setValue(evalue);
				ev.getAttributes().getEntry().add(entry);
			}
		}
		
		return ev;
	}
	
	/**
	 * The event row goes first. If ev_attribute does not exist, the second DELETE throws after the
	 * first has run, so false is returned although the event row is gone. Save ignores this
	 * result.
	 */
	public boolean deleteFromCache() {
		boolean result = false;
    	SQLiteDatabase db = null;
    	try {
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
 	    	
			db.execSQL("DELETE FROM event WHERE id=" + String.valueOf(ID) );
			db.execSQL("DELETE FROM ev_attribute WHERE eventID=" + String.valueOf(ID) );
 	    	
 	    	Log.d("TEST", "CACHE: Event erased from cache.");
 	    	
 	    	db.close();
 	    	result = true;
		} catch (Exception e) { 
			if (db != null)
				db.close();
			Log.e("ERROR", "Could not delete event from DB");
			Log.e("ERROR", e.getMessage() ); 
		} 
    	
    	return result;
	}
} // EventDBEntry
