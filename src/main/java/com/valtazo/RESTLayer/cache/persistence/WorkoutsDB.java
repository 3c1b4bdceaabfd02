/*
 * Caches workouts in a workouts table of the shared "CACHE" database, which newWorkout creates on
 * demand. Rows carry no key: they are appended one by one and only removed all at once, so
 * duplicates stay duplicates.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtazo.RESTLayer.marshalling.model.Workout;

import java.util.ArrayList;
import java.util.List;

public class WorkoutsDB {

	Context context;

	public WorkoutsDB(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Appends one row, storing the instructional content URL in the url column. Each null field
	 * becomes the text "null".
	 */
	public boolean newWorkout(Workout workout)
	{
		boolean ret = false;
		try 
		{
			SQLiteDatabase storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String createTable = "CREATE TABLE IF NOT EXISTS workouts(  name TEXT, txt TEXT, description TEXT, type TEXT, url TEXT )";
			storedDB.execSQL(createTable);
			String SQL = "INSERT INTO workouts VALUES(?, ?, ?, ?, ? )";
			storedDB.execSQL(SQL, new Object[]{String.valueOf(workout.getName()), String.valueOf(workout.getText()), String.valueOf(workout.getDescription()), String.valueOf(workout.getType()), String.valueOf(workout.getUrlOfInstructionalContent())});
			Log.d("TEST", "New workout Saved");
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
	 * Returns every row, or an empty list when the table is empty, unlike
	 * RemindersDB.getAllReminders, which returns null in that case. It returns null when the query
	 * fails, as it does before any workout was saved.
	 */
	public List<Workout> getAllWorkouts()
	{
		List<Workout> list = null;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			list = new ArrayList<Workout>();
			Cursor cur = storedDB.rawQuery("SELECT * FROM workouts ", null);
			if(null == cur || cur.getCount() == 0) {
				if (cur != null) cur.close();
				storedDB.close();
				return list;
			}

			while (cur.moveToNext()) {
				Workout workout = new Workout();
				workout.setName(cur.getString(cur.getColumnIndex("name")));
				workout.setText(cur.getString(cur.getColumnIndex("txt")));
				workout.setDescription(cur.getString(cur.getColumnIndex("description")));
				workout.setUrlOfInstructionalContent(cur.getString(cur.getColumnIndex("url")));
				workout.setType(cur.getString(cur.getColumnIndex("type")));

				list.add(workout);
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
	 * Removes all rows and logs the count. A missing table makes this return false.
	 */
	public boolean deleteAllWorkouts()
	{
		boolean ret = false;
		SQLiteDatabase storedDB = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			int count = storedDB.delete("workouts", null, null);
			Log.d("TEST", "workouts erased from cache rows:" + count);
			storedDB.close();
			ret = true;
		}

		catch (Exception e) 
		{
			Log.e("ERROR", "Could not access workouts from DB");
			Log.e("ERROR", e.getMessage());
			if (storedDB != null) storedDB.close();
			ret = false;
		}
		return ret;
	}

}
