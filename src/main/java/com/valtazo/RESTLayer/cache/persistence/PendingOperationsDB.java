/*
 * Keeps a queue of operations in the pending_operations table of the app-private "CACHE" database.
 * Each row names an entity, the operation applied to it and the entity's id. Operations are added
 * in batches, read back all together, and removed one at a time by row id or all at once. Each
 * method opens and closes the database itself and logs failures instead of throwing them.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PendingOperationsDB {
	
	/**
	 * addPendingOperations stores whatever operation string it receives and does not check it
	 * against these values.
	 */
	public interface OperationType
	{
		static final String ADD 	 = "ADD";
		static final String DELETE  = "DELETE";
		static final String MODIFY  = "MODIFY";
	}

	Context context;
	public PendingOperationsDB(Context ctx) {
		context = ctx;
	}

	//Add Pending operations

	public boolean addPendingOperations(List<PendingOperation> poList)
	{
		// Inserts one row per element, each with a fresh System.nanoTime() id and status
		// 'PENDING'. An empty list still creates the table and returns true. A failure partway
		// leaves the earlier rows saved and returns false.
		boolean result = false;

		try
		{
			SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			db.execSQL("CREATE TABLE IF NOT EXISTS pending_operations(" +
					" id INTEGER," +
					" entity_name TEXT," +
					" operation TEXT," +
					" entity_id TEXT," +
					" status TEXT )");
			for(PendingOperation po: poList){
				long id = System.nanoTime();
				String sql= "INSERT INTO pending_operations VALUES(?,?,?,?, 'PENDING' )";
						db.execSQL(sql, new Object[]{id, String.valueOf(po.entity_name),
								String.valueOf(po.operation), String.valueOf(po.entity_ID)});
			}

			Log.d("TEST", "New Pending Operation Saved");

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
		}

		return result;
	}
	
	//Get Operations
	public List<PendingOperation> getAllPendingOperations()
	{
		  // Never returns null: no rows and failures, such as a missing table, both give an empty
		  // list. The status column is not read.
		  List<PendingOperation> poList = new ArrayList<PendingOperation>();

		SQLiteDatabase db = null;
		try
		{
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			
			Cursor c = null;

			c = db.rawQuery("SELECT * FROM pending_operations ", null);

			if ((c != null) && (c.getCount() != 0))
			{

				while (c.moveToNext())
				{
				
                    PendingOperation po = new PendingOperation();
                    po.setID(c.getLong(c.getColumnIndex("id")));
                    po.entity_ID = c.getString(c.getColumnIndex("entity_id"));
					po.entity_name = c.getString(c.getColumnIndex("entity_name"));
					po.operation = c.getString(c.getColumnIndex("operation"));
					poList.add(po);
				}
			}

			// Close the cursor
			c.close();
			db.close();

		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
			Log.d("TEST", e.getMessage());
		}

		return poList;
	}
	
	//Delete operations
	public boolean deletPendingOperationWithID(long id)
	{
		boolean result = false;

		SQLiteDatabase db = null;
		try
		{

			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);



			// id is a long, so concatenating it into the SQL yields only a number. Returns true
			// even when no row had that id.
			db.execSQL("DELETE FROM pending_operations WHERE id="+id);
			Log.d("TEST", "Remider erased from cache.");

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
			Log.e("ERROR", "Could not delete reminder from DB");
			Log.e("ERROR", e.getMessage());
		}

		return result;
	}
	
	//DELETEALL
	
	public boolean deleteAllPendingOperations()
	{
		boolean result = false;

		SQLiteDatabase db = null;
		try
		{

			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);



			// With a null where clause, delete removes every row and returns the count removed.
			int nRet = db.delete("pending_operations", null,null);
			Log.d("TEST", "Pending operations erased from cache rows:" + nRet);

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
			Log.d("ERROR", "Could not access Pending Operations from DB");
			Log.d("ERROR", e.getMessage());
		}

		return result;
	}

}
