/*
 * Caches reminders in the private SQLite database "CACHE", using a live table reminders and a
 * table deleted_reminders for reminders removed while offline. Each method that touches the
 * database opens it, runs its statements and closes it again, so no connection is shared between
 * calls and no two calls form one transaction. A row is identified by its local_id, which
 * newReminder issues and which the other methods carry inside ReminderStruct next to the Reminder.
 * Failures are logged and reported as -1, false or null instead of being thrown.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtazo.RESTLayer.marshalling.model.Reminder;

import java.util.ArrayList;
import java.util.List;

public class RemindersDB 
{
	public interface Names
	{
		public final static String UTILITY_NAME = "UTILITY_KEY";
	}

	Context context;

	public RemindersDB(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Stores rm as a new live row and returns its local ID, or -1 on any failure. Only this method
	 * and updateReminder create the reminders table. Before either has run, the reads and deletes
	 * fail and report that as null or false.
	 */
	public long newReminder(Reminder rm){
		long localID = -1;
		try {
			SQLiteDatabase storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String createTable = "CREATE TABLE IF NOT EXISTS reminders( local_id INTEGER, id INTEGER, name TEXT, startDate TEXT, endDate TEXT, description TEXT, frequency TEXT, urlOfContent TEXT, status TEXT, additionalInfo TEXT )";
			storedDB.execSQL(createTable);
			
			// local_id has no key or unique constraint, so distinct IDs rely on System.nanoTime()
			// giving a new value for each insert.
			localID = System.nanoTime();
			
			// status and additionalInfo are always written as the literal 'EMPTY'. Each text field
			// goes through String.valueOf, so a null getter result is stored as the text "null"
			// and read back as that text, not as null.
			String SQL = "INSERT INTO reminders VALUES(?, ?, ?, ?, ?, ?, ?, ?, 'EMPTY', 'EMPTY' )";
			storedDB.execSQL(SQL, new Object[]{localID, rm.getId(), String.valueOf(rm.getText()), String.valueOf(rm.getStartDate()), String.valueOf(rm.getEndDate()), String.valueOf(rm.getDescription()), String.valueOf(rm.getFrequency()), String.valueOf(rm.getUrlOfContent())});

			Log.d("TEST", "New reminder Saved");
			storedDB.close();
		}
		catch (Exception e) {
			Log.d("TEST", e.getMessage());
			// Reset here because localID may already hold the nanoTime value when the insert
			// throws.
			localID = -1;
		}
		return localID;
	}
	
	/**
	 * Replaces the live row for rs.localID by deleting it and inserting rs.rm again under the same
	 * local ID, so holders of that ID keep a valid handle. The delete and the insert use separate
	 * connections and are not one transaction: if the insert fails, the old row is already gone
	 * and false is returned. The delete's result is ignored, so updating an ID that was never
	 * stored simply inserts a new row with that ID.
	 */
	public boolean updateReminder(ReminderStruct rs){
		boolean ret = false;
		try {
			Reminder rm = rs.rm;
			long localID = rs.localID;
			deleteReminderWithLocalId(localID);
			SQLiteDatabase storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String createTable = "CREATE TABLE IF NOT EXISTS reminders( local_id INTEGER, id INTEGER, name TEXT, startDate TEXT, endDate TEXT, description TEXT, frequency TEXT, urlOfContent TEXT, status TEXT, additionalInfo TEXT )";
			storedDB.execSQL(createTable);
			String SQL = "INSERT INTO reminders VALUES(?, ?, ?, ?, ?, ?, ?, ?, 'EMPTY', 'EMPTY' )";
			storedDB.execSQL(SQL, new Object[]{localID, rm.getId(), String.valueOf(rm.getText()), String.valueOf(rm.getStartDate()), String.valueOf(rm.getEndDate()), String.valueOf(rm.getDescription()), String.valueOf(rm.getFrequency()), String.valueOf(rm.getUrlOfContent())});

			Log.d("TEST", "New reminder Saved");
			storedDB.close();
			ret = true;
		}
		catch (Exception e) {
			Log.d("TEST", e.getMessage());
		}
		return ret;
	}
	
	/**
	 * The copy keeps the live row's local ID, so the queued DELETE that names it finds it.
	 */
	private boolean addReminderToDeletedList(ReminderStruct rs){
		Reminder rm = rs.rm;
		boolean ret = false;
		try {
			SQLiteDatabase storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			// deleted_reminders has the same columns as reminders, so getDeletedReminderByLocalID
			// maps its rows exactly as the live reads do.
			String createTable = "CREATE TABLE IF NOT EXISTS deleted_reminders( local_id INTEGER, id INTEGER, name TEXT, startDate TEXT, endDate TEXT, description TEXT, frequency TEXT, urlOfContent TEXT, status TEXT, additionalInfo TEXT )";
			storedDB.execSQL(createTable);
			long localID = rs.localID;
			String SQL = "INSERT INTO deleted_reminders VALUES(?, ?, ?, ?, ?, ?, ?, ?, 'EMPTY', 'EMPTY' )";
			storedDB.execSQL(SQL, new Object[]{localID, rm.getId(), String.valueOf(rm.getText()), String.valueOf(rm.getStartDate()), String.valueOf(rm.getEndDate()), String.valueOf(rm.getDescription()), String.valueOf(rm.getFrequency()), String.valueOf(rm.getUrlOfContent())});
			Log.d("TEST", "New reminder Saved");
			storedDB.close();
			ret = true;
		}
		catch (Exception e) {
			Log.d("TEST", e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Moves a reminder to deleted_reminders by removing the live row first, then copying from rs
	 * rather than from the stored row. The result is the copy's result only, and a failed live
	 * delete is not reported. If the delete succeeds but the copy fails, the reminder is in
	 * neither table.
	 */
	public boolean deleteReminderOffline(ReminderStruct rs){
		deleteReminderWithLocalId(rs.localID);
		return addReminderToDeletedList(rs);
	}
	
	/**
	 * Removes every live row whose local_id equals id and returns true even when none matched. It
	 * returns false only when the statement throws, as it does when the reminders table was never
	 * created.
	 */
	public boolean deleteReminderWithLocalId(long id)
	{
		boolean ret = false;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			storedDB.execSQL("DELETE FROM reminders WHERE local_id=" + id);
			Log.d("TEST", "Remider erased from cache.");
			storedDB.close();
			ret = true;
		}
		catch (Exception e) {
			Log.e("ERROR", "Could not delete reminder from DB");
			Log.e("ERROR", e.getMessage());
			if (storedDB != null) storedDB.close();
		}
		return ret;
	}
	
	/**
	 * Same as deleteReminderWithLocalId but on deleted_reminders, where a reminder keeps the
	 * local_id it had while live.
	 */
	public boolean deleteReminderFromDeletedListWithID(long id)
	{
		boolean ret = false;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			storedDB.execSQL("DELETE FROM deleted_reminders WHERE local_id=" + id);
			Log.d("TEST", "Remider erased from cache.");
			storedDB.close();
			ret = true;
		}
		catch (Exception e) {
			Log.e("ERROR", "Could not delete reminder from DB");
			Log.e("ERROR", e.getMessage());
			if (storedDB != null) storedDB.close();
		}
		return ret;
	}
	
	/**
	 * Returns all live rows as ReminderStructs, in no set order. An empty table yields null rather
	 * than an empty list, just as a failed query does (for example before the table exists), so
	 * null here means nothing is cached. status and additionalInfo are not read, and condition is
	 * always null because it is not stored.
	 */
	public List<ReminderStruct> getAllReminders(){
		List<ReminderStruct> list = null;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			list = new ArrayList<ReminderStruct>();
			Cursor cur = storedDB.rawQuery("SELECT * FROM reminders ", null);
			if(null == cur || cur.getCount() == 0) {
				if (cur != null) cur.close();
				storedDB.close();
				return null;
			}

			while (cur.moveToNext()) {
				Reminder rm = new Reminder();
				// getColumnIndex returns -1 for an unknown column name, which makes the getter
				// throw and sends the whole call to the catch, returning null.
				rm.setId(cur.getLong(cur.getColumnIndex("id")));
				rm.setText(cur.getString(cur.getColumnIndex("name")));
				rm.setStartDate(cur.getString(cur.getColumnIndex("startDate")));
				rm.setEndDate(cur.getString(cur.getColumnIndex("endDate")));
				rm.setDescription(cur.getString(cur.getColumnIndex("description")));
				rm.setFrequency(cur.getString(cur.getColumnIndex("frequency")));
				rm.setUrlOfContent(cur.getString(cur.getColumnIndex("urlOfContent")));
				rm.setCondition(null);
				ReminderStruct rmStruct = new ReminderStruct();
				rmStruct.rm = rm;
				rmStruct.localID = cur.getLong(cur.getColumnIndex("local_id"));
				list.add(rmStruct);
			}
			cur.close();
			storedDB.close();
		}
		catch (Exception e){
			Log.d("REMINDERSDB_EX", e.getMessage());
			if (storedDB != null) storedDB.close();
			list = null;
		}	
		return list;
	}

	
	/**
	 * Binds the ID as text. SQLite applies the INTEGER affinity of local_id to the bound value, so
	 * "123" matches a stored 123.
	 */
	public ReminderStruct getReminderByLocalID(long local_id)
	{
		return getReminderByLocalID(String.valueOf(local_id));
	}
	
	/**
	 * Returns the first live row with this local_id, or null when none matches or the query fails.
	 * Any further rows with the same ID are ignored.
	 */
	public ReminderStruct getReminderByLocalID(String local_id)
	{
		ReminderStruct ret = null;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String[] args = {local_id};
			Cursor cur = storedDB.rawQuery("SELECT * FROM reminders WHERE local_id = ?", args);
			if(null == cur || cur.getCount() == 0) {
				ret = null;
				if (cur != null) cur.close();
				storedDB.close();
			}
			else {
				cur.moveToFirst();
				Reminder rm = new Reminder();
				rm.setId(cur.getLong(cur.getColumnIndex("id")));
				rm.setText(cur.getString(cur.getColumnIndex("name")));
				rm.setStartDate(cur.getString(cur.getColumnIndex("startDate")));
				rm.setEndDate(cur.getString(cur.getColumnIndex("endDate")));
				rm.setDescription(cur.getString(cur.getColumnIndex("description")));
				rm.setFrequency(cur.getString(cur.getColumnIndex("frequency")));
				rm.setUrlOfContent(cur.getString(cur.getColumnIndex("urlOfContent")));
				rm.setCondition(null);
				ret = new ReminderStruct();
				ret.rm = rm;
				ret.localID = cur.getLong(cur.getColumnIndex("local_id"));
				cur.close();
				storedDB.close();
			}

		}
		catch (Exception e) {
			Log.d("TEST", e.getMessage());
			if (storedDB != null) storedDB.close();
			ret = null;
		}
		return ret;	
	}
	
	public ReminderStruct getDeletedReminderByLocalID(long local_id)
	{
		return getDeletedReminderByLocalID(String.valueOf(local_id));
	}
	
	/**
	 * Reads deleted_reminders the same way getReminderByLocalID reads the live table, so it finds
	 * a reminder only after deleteReminderOffline has copied it there.
	 */
	public ReminderStruct getDeletedReminderByLocalID(String local_id)
	{
		ReminderStruct ret = null;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String[] args = {local_id};
			Cursor cur = storedDB.rawQuery("SELECT * FROM deleted_reminders WHERE local_id = ?", args);
			if(null == cur || cur.getCount() == 0) {
				ret = null;
				if (cur != null) cur.close();
				storedDB.close();
			}
			else {
				cur.moveToFirst();
				Reminder rm = new Reminder();
				rm.setId(cur.getLong(cur.getColumnIndex("id")));
				rm.setText(cur.getString(cur.getColumnIndex("name")));
				rm.setStartDate(cur.getString(cur.getColumnIndex("startDate")));
				rm.setEndDate(cur.getString(cur.getColumnIndex("endDate")));
				rm.setDescription(cur.getString(cur.getColumnIndex("description")));
				rm.setFrequency(cur.getString(cur.getColumnIndex("frequency")));
				rm.setUrlOfContent(cur.getString(cur.getColumnIndex("urlOfContent")));
				rm.setCondition(null);
				ret = new ReminderStruct();
				ret.rm = rm;
				ret.localID = cur.getLong(cur.getColumnIndex("local_id"));
				cur.close();
				storedDB.close();
			}

		}
		catch (Exception e) {
			Log.d("TEST", e.getMessage());
			if (storedDB != null) storedDB.close();
			ret = null;
		}
		return ret;	
	}
	
	
	/**
	 * Empties only the live reminders table and logs how many rows went; deleted_reminders is left
	 * as it is. Returns false if the table does not exist yet.
	 */
	public boolean deleteAllReminders()
	{
		boolean ret = false;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			// A null whereClause makes SQLiteDatabase.delete remove every row and return the
			// number removed.
			int count = storedDB.delete("reminders", null, null);
			Log.d("TEST", "Reminders erased from cache rows:" + count);
			storedDB.close();
			ret = true;
		}

		catch (Exception e) 
		{
			Log.e("ERROR", "Could not access Reminders from DB");
			Log.e("ERROR", e.getMessage());
			if (storedDB != null) storedDB.close();
			ret = false;
		}
		return ret;
	}
}
