/*
 * Caches symptoms as rows of four text columns in a symptoms table of the shared "CACHE" database,
 * which newSymptom creates on demand. Rows are only appended or cleared all at once. There is no
 * key and no per-row update or delete, so saving the same symptom twice stores it twice.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtazo.RESTLayer.marshalling.model.Symptom;

import java.util.ArrayList;
import java.util.List;

public class SymptomsDB {

	Context context;

	public SymptomsDB(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Appends one row. Each field goes through String.valueOf, so a null field is stored and later
	 * read back as the text "null".
	 */
	public boolean newSymptom(Symptom symptom)
	{
		boolean ret = false;
		try 
		{
			SQLiteDatabase storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String createTable = "CREATE TABLE IF NOT EXISTS symptoms(  name TEXT, txt TEXT, description TEXT, type TEXT )";
			storedDB.execSQL(createTable);
			String SQL = "INSERT INTO symptoms VALUES(?, ?, ?, ? )";
			storedDB.execSQL(SQL, new Object[]{String.valueOf(symptom.getName()), String.valueOf(symptom.getText()), String.valueOf(symptom.getDescription()), String.valueOf(symptom.getType())});
			Log.d("TEST", "New symptom Saved");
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
	 * Returns all rows, or an empty list when the table is empty. It returns null when the query
	 * fails, for example before newSymptom has created the table.
	 */
	public List<Symptom> getAllSymptoms()
	{
		List<Symptom> list = null;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			list = new ArrayList<Symptom>();
			Cursor cur = storedDB.rawQuery("SELECT * FROM symptoms ", null);
			if(null == cur || cur.getCount() == 0) {
				if (cur != null) cur.close();
				storedDB.close();
				return list;
			}

			while (cur.moveToNext()) {
				Symptom symptom = new Symptom();
				symptom.setName(cur.getString(cur.getColumnIndex("name")));
				symptom.setText(cur.getString(cur.getColumnIndex("txt")));
				symptom.setDescription(cur.getString(cur.getColumnIndex("description")));
				symptom.setType(cur.getString(cur.getColumnIndex("type")));

				list.add(symptom);
			}
			cur.close();
			storedDB.close();

		}

		catch (Exception e) 
		{
			Log.d("TEST", e.getMessage());
			if (storedDB != null) storedDB.close();
			list = null;
		}	
		return list;
	}




	/**
	 * Deletes every row and logs the count. False means the call threw, as it does when the table
	 * does not exist.
	 */
	public boolean deleteAllSymptoms()
	{
		boolean ret = false;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			int count = storedDB.delete("symptoms", null, null);
			Log.d("TEST", "symptoms erased from cache rows:" + count);
			storedDB.close();
			ret = true;
		}

		catch (Exception e) 
		{
			Log.e("ERROR", "Could not access symptoms from DB");
			Log.e("ERROR", e.getMessage());
			if (storedDB != null) storedDB.close();
			ret = false;
		}
		return ret;
	}

}
