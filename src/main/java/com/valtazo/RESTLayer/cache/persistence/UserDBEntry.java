/*
 * Holds the signed-in user's details and mirrors them to a user table in the "CACHE" database. The
 * constructor loads the first row into the public fields and records whether that worked as the
 * logged-in flag. login writes the fields as a new row, logout deletes every row, and save
 * rewrites the row from the current fields.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserDBEntry 
{
	protected Context context;
	public String firstName;
	public String lastName;
	public String password;
	public String eMail;
	public String token;
	public String expire;
	public String aggregatorID;
	public String selfURI;
	public String condition;
	public String dateOfBirth;

	/**
	 * Set once in the constructor and changed by nothing else, so after login or logout on the
	 * same instance isLoggedIn still reports the state found at construction.
	 */
	private boolean bLoggedIn;

	public UserDBEntry(Context ctx)
	{
		context = ctx;
		if(readFromDBCache())
			bLoggedIn = true;
		else
			bLoggedIn = false;
	}

	public boolean isLoggedIn()
	{
			return bLoggedIn;
	}


	/**
	 * Fills the fields from the first row of user. An empty table makes moveToFirst return false
	 * and the first getString throw, and a missing table makes rawQuery throw; both end in the
	 * catch and return false. Fields saved from null come back as the string "null".
	 */
	private boolean readFromDBCache()
	{
		boolean ret = false;
		SQLiteDatabase storedDB = null;
		Cursor cur = null;
		try {
			storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			cur = storedDB.rawQuery("SELECT * FROM user", null);
			cur.moveToFirst();
			firstName = cur.getString(cur.getColumnIndex("name"));
			lastName = cur.getString(cur.getColumnIndex("surname"));
			eMail = cur.getString(cur.getColumnIndex("email"));
			password = cur.getString(cur.getColumnIndex("password"));
			token = cur.getString(cur.getColumnIndex("token"));
			expire = cur.getString(cur.getColumnIndex("expire"));
			aggregatorID = cur.getString(cur.getColumnIndex("id"));
			selfURI = cur.getString(cur.getColumnIndex("selfURI"));
			condition = cur.getString(cur.getColumnIndex("condition"));
			dateOfBirth = cur.getString(cur.getColumnIndex("dateOfBirth"));
			cur.close();
			storedDB.close();
			ret = true;
		}
		catch (Exception e) {
			Log.e("ERROR", "Could not read User Details from DB");
			Log.e("ERROR", e.getMessage());
			if (cur != null)
				cur.close();
			if (storedDB != null)
				storedDB.close();
		}
		return ret;
	}


	public boolean logout()
	{
		boolean ret = false;
		try {
			SQLiteDatabase storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			int count = storedDB.delete("user", null, null);
			Log.d("TEST", "Logout: User details erased from cache rows:" + count);
			storedDB.close();
			ret = true;
		}
		catch (Exception e) {
			Log.e("ERROR", "Could not read User Details from DB");
			Log.e("ERROR", e.getMessage());
		}
		return ret;
	}

	public boolean login()
	{
		boolean ret = false;
		if(bLoggedIn)
			logout();
		// Values follow the table's column order (name, surname, password, email, token, expire,
		// id, selfURI, condition, dateOfBirth), which is why password comes before eMail here.
		// Each null field is stored as the text "null".
		String sQuery = "INSERT INTO user VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
		Object[] values = {String.valueOf(firstName), String.valueOf(lastName), String.valueOf(password), String.valueOf(eMail), String.valueOf(token), String.valueOf(expire), String.valueOf(aggregatorID), String.valueOf(selfURI), String.valueOf(condition), String.valueOf(dateOfBirth)};
		try 
		{
			SQLiteDatabase storedDB = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);
			String createTable = "CREATE TABLE IF NOT EXISTS user( name text, surname text, password text, email text, token text, expire text, id text, selfURI text, condition text, dateOfBirth text );";
			storedDB.execSQL(createTable);
			storedDB.execSQL(sQuery, values);
			Log.d("TEST", "User Details Saved");
			storedDB.close();
			ret = true;
		}
		catch (Exception e) 
		{
			Log.e("ERROR", "LOGIN: Could not write User details on DB SQL: " + sQuery);
			Log.e("ERROR", e.getMessage());
		}
		return ret;
	}

	public boolean save()
	{
		// Only an instance that loaded a row at construction can save. login then calls logout a
		// second time, which finds the table already empty.
		if(bLoggedIn)
		{
			logout();
			return login();
		}
		else
			return false;
	}
}
