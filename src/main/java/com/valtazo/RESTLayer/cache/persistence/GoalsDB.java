/*
 * Caches goals in two tables of the app-private SQLite database "CACHE": goals holds live entries
 * and deleted_goals holds goals removed while offline. Each database method opens the database
 * itself, so no connection is held between calls, and the only state kept is the Context. Rows are
 * keyed by local_id, a System.nanoTime() value chosen in newGoal and carried in GoalStruct.
 * updateGoal and the deleted_goals copy reuse that key. checkProgress reads goals by measurement
 * unit, recomputes their progress from an event value and writes each one back through updateGoal.
 * Failures are logged and turned into false, -1 or null rather than thrown.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtazo.RESTLayer.marshalling.model.Goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoalsDB {


	/**
	 * Used only to open the "CACHE" database on each call; no database handle is kept between
	 * calls.
	 */
	Context context;
	public GoalsDB(Context ctx) {
		context = ctx;
	}

	public interface Names {
		public static final String UTILITY_NAME = "UTILITY_KEY";
	}

	/**
	 * Replaces a cached goal by deleting any row with gs.localID and inserting gs.goal afresh
	 * under the same local_id, so the key survives the update. The delete runs before the table is
	 * created, so on a fresh database it fails and returns false. That result is ignored, and the
	 * insert below still creates the table. Returns true only if the insert succeeded.
	 */
	public boolean updateGoal(GoalStruct gs)
	{
		boolean result = false;

		try
		{
			deleteGoalWithLocalID(gs.localID);
			Goal g = gs.goal;
			SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			// The INSERTs name no columns, so this column order must match the VALUES lists;
			// newGoal and the deleted_goals table use the same layout.
			db.execSQL("CREATE TABLE IF NOT EXISTS goals(" +
					" local_id INTEGER," +
					" id INTEGER," +
					" name TEXT," +
					" startDate TEXT," +
					" endDate TEXT," +
					" description TEXT," +
					" notificationFrequency TEXT," +
					" importance TEXT," +
					" status TEXT," +
					" additionalInfo TEXT," +
					"initialMeasurement TEXT," +
					" targetMeasurement TEXT," +
					" measurementUnit TEXT," +
					" goalType TEXT," +
					"progress TEXT," +
					" reminderCategory TEXT," +
					"  operator TEXT," +
					" type TEXT," +
					" parent TEXT )");
			long localID = gs.localID;

			// Eighteen placeholders fill local_id through type, and the parent column always
			// receives the literal 'TO_DO'.
			String sql= "INSERT INTO goals VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, 'TO_DO' )";
			// Every field except the two ids goes through String.valueOf, so a null getter result
			// is stored as the text null, not as SQL NULL.
			Object[] values = {localID, g.getId(), String.valueOf(g.getName()),
					String.valueOf(g.getStartDate()), String.valueOf(g.getEndDate()),
					String.valueOf(g.getDescription()), String.valueOf(g.getNotificationFrequency()),
					String.valueOf(g.getImportance()), String.valueOf(g.getStatus()), String.valueOf(g.getAdditionalInfo()),
					String.valueOf(g.getInitialMeasurement()), String.valueOf(g.getTargetMeasurement()), String.valueOf(g.getMeasurementUnit()),
					String.valueOf(g.getGoalType()), String.valueOf(g.getProgress()), String.valueOf(g.getReminderCategory()),
					String.valueOf(g.getOperator()), String.valueOf(g.getType())};

			db.execSQL(sql, values);
			Log.d("TEST", "New goal Saved");

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
		}

		return result;
	}

	//Add Operations

	public long newGoal(Goal g)
	{
		// Inserts g under a new local_id taken from System.nanoTime() and returns that id, or -1
		// if anything fails; g.getId() is stored as given.
		long result = -1;

		try
		{

			SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			db.execSQL("CREATE TABLE IF NOT EXISTS goals(" +
                    " local_id INTEGER," +
                    " id INTEGER," +
                    " name TEXT," +
                    " startDate TEXT," +
                    " endDate TEXT," +
                    " description TEXT," +
                    " notificationFrequency TEXT," +
                    " importance TEXT," +
                    " status TEXT," +
                    " additionalInfo TEXT," +
                    "initialMeasurement TEXT," +
                    " targetMeasurement TEXT," +
                    " measurementUnit TEXT," +
                    " goalType TEXT," +
                    "progress TEXT," +
                    " reminderCategory TEXT," +
                    "  operator TEXT," +
                    " type TEXT," +
                    " parent TEXT )");

			// System.nanoTime() serves only as a key value and bears no relation to calendar time.
			long localID = System.nanoTime();

			String sql= "INSERT INTO goals VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, 'TO_DO' )";
			Object[] values = {localID, g.getId(), String.valueOf(g.getName()),
					String.valueOf(g.getStartDate()), String.valueOf(g.getEndDate()),
					String.valueOf(g.getDescription()), String.valueOf(g.getNotificationFrequency()),
					String.valueOf(g.getImportance()), String.valueOf(g.getStatus()), String.valueOf(g.getAdditionalInfo()),
					String.valueOf(g.getInitialMeasurement()), String.valueOf(g.getTargetMeasurement()), String.valueOf(g.getMeasurementUnit()),
					String.valueOf(g.getGoalType()), String.valueOf(g.getProgress()), String.valueOf(g.getReminderCategory()),
					String.valueOf(g.getOperator()), String.valueOf(g.getType())};

			db.execSQL(sql, values);
			Log.d("TEST", "New goal Saved");

			db.close();

			result = localID;
		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
		}
		return result;
	}

	/**
	 * Copies gs into deleted_goals under its existing local_id, so getDeletedGoalByID and
	 * removeGoalFromDeletedGoals can find it by the same key. The table is created here on first
	 * use.
	 */
	private boolean addGoalToDeletedGoals(GoalStruct gs){
		boolean result = false;

		try
		{
			Goal g = gs.goal;
			SQLiteDatabase db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			db.execSQL("CREATE TABLE IF NOT EXISTS deleted_goals(" +
                    " local_id INTEGER," +
                    " id INTEGER," +
                    " name TEXT," +
                    " startDate TEXT," +
                    " endDate TEXT," +
                    " description TEXT," +
                    " notificationFrequency TEXT," +
                    " importance TEXT," +
                    " status TEXT," +
                    " additionalInfo TEXT," +
                    "initialMeasurement TEXT," +
                    " targetMeasurement TEXT," +
                    " measurementUnit TEXT," +
                    " goalType TEXT," +
                    "progress TEXT," +
                    " reminderCategory TEXT," +
                    "  operator TEXT," +
                    " type TEXT," +
                    " parent TEXT )");

			String sql= "INSERT INTO deleted_goals VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, 'TO_DO' )";
			Object[] values = {gs.localID, g.getId(), String.valueOf(g.getName()),
					String.valueOf(g.getStartDate()), String.valueOf(g.getEndDate()),
					String.valueOf(g.getDescription()), String.valueOf(g.getNotificationFrequency()),
					String.valueOf(g.getImportance()), String.valueOf(g.getStatus()), String.valueOf(g.getAdditionalInfo()),
					String.valueOf(g.getInitialMeasurement()), String.valueOf(g.getTargetMeasurement()), String.valueOf(g.getMeasurementUnit()),
					String.valueOf(g.getGoalType()), String.valueOf(g.getProgress()), String.valueOf(g.getReminderCategory()),
					String.valueOf(g.getOperator()), String.valueOf(g.getType())};

			db.execSQL(sql, values);
			Log.d("TEST", "New goal Saved");

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
		}

		return result;
	}

	/**
	 * Moves a goal from goals into deleted_goals. The result reflects only the insert: a failed
	 * delete is logged inside deleteGoalWithLocalID, and the copy still goes ahead.
	 */
	public boolean deleteGoalOffline(GoalStruct gs){

		deleteGoalWithLocalID(gs.localID);

		return addGoalToDeletedGoals(gs);
	}

	//Delete Operations

	public boolean deleteGoalWithLocalID(long locaID)
	{
		// Delegates with the number converted to its decimal string, e.g. 42 becomes "42".
		return deleteGoalWithLocalID(String.valueOf(locaID));
	}

	/**
	 * Binds sid as text, and SQLite applies the INTEGER affinity of local_id, so "42" still
	 * matches a stored 42. Returns true even when no row matched, and false when the goals table
	 * does not exist yet.
	 */
	public boolean deleteGoalWithLocalID(String sid)
	{
		boolean result = false;
		SQLiteDatabase db = null;

		try
		{

			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);



			db.execSQL("DELETE FROM goals WHERE local_id=?", new Object[]{sid});
			Log.d("TEST", "Goal erased from cache.");

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			Log.e("ERROR", "Could not delete goal from DB");
			Log.e("ERROR", e.getMessage());
			if (db != null) db.close();
		}

		return result;
	}

	/**
	 * Works like deleteGoalWithLocalID but on deleted_goals, and likewise returns true when no row
	 * matched.
	 */
	public boolean removeGoalFromDeletedGoals(String sid)
	{
		boolean result = false;
		SQLiteDatabase db = null;

		try
		{

			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);



			db.execSQL("DELETE FROM deleted_goals WHERE local_id=?", new Object[]{sid});
			Log.d("TEST", "Goal erased from cache.");

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			Log.e("ERROR", "Could not delete goal from DB");
			Log.e("ERROR", e.getMessage());
			if (db != null) db.close();
		}

		return result;
	}

	/**
	 * Returns the deleted_goals row whose local_id equals id. Returns null when nothing matches,
	 * when the table is missing or when reading fails. The parent column is not read back.
	 */
	public GoalStruct getDeletedGoalByID(String id)
	{
		GoalStruct gs = null;
		SQLiteDatabase db = null;

		try
		{
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			Cursor c = null;

			String[] args = {id};
			c = db.rawQuery("SELECT * FROM deleted_goals WHERE local_id = ?", args);



			if ((c != null) && (c.getCount() != 0))
			{
				// If several rows share the local_id, only the first is returned.
				c.moveToFirst();


				Goal g = new Goal();
				// Columns are looked up by name, so reading does not depend on the column order
				// used by the INSERTs.
				g.setId(c.getLong(c.getColumnIndex("id")));
				g.setName(c.getString(c.getColumnIndex("name")));
				g.setStartDate(c.getString(c.getColumnIndex("startDate")));
				g.setEndDate(c.getString(c.getColumnIndex("endDate")));
				g.setDescription(c.getString(c.getColumnIndex("description")));
				g.setNotificationFrequency(c.getString(c.getColumnIndex("notificationFrequency")));
				g.setImportance(c.getString(c.getColumnIndex("importance")));
				g.setStatus (c.getString(c.getColumnIndex("status")));
                g.setAdditionalInfo(c.getString(c.getColumnIndex("additionalInfo")));
                g.setInitialMeasurement(c.getString(c.getColumnIndex("initialMeasurement")));
				g.setTargetMeasurement(c.getString(c.getColumnIndex("targetMeasurement")));
                g.setMeasurementUnit(c.getString(c.getColumnIndex("measurementUnit")));
                g.setGoalType(c.getString(c.getColumnIndex("goalType")));
                g.setProgress(c.getString(c.getColumnIndex("progress")));
                g.setReminderCategory(c.getString(c.getColumnIndex("reminderCategory")));
                g.setOperator(c.getString(c.getColumnIndex("operator")));
                g.setType(c.getString(c.getColumnIndex("type")));


				gs = new GoalStruct();
				gs.goal = g;
				gs.localID = c.getLong(c.getColumnIndex("local_id"));



				// Close the cursor
				c.close();
				db.close();
			}
			else
			{
				if (c != null) c.close();
				db.close();
			}

		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
			if (db != null) db.close();
		}

		return gs;
	}

	//Get operations

	public GoalStruct getGoalByID(String id)
	{
		// Same lookup as getDeletedGoalByID, but in goals. The argument is a local_id, not the
		// goal's own id column.
		GoalStruct gs = null;
		SQLiteDatabase db = null;

		try
		{
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			Cursor c = null;

			String[] args = {id};
			c = db.rawQuery("SELECT * FROM goals WHERE local_id = ?", args);



			if ((c != null) && (c.getCount() != 0))
			{
				c.moveToFirst();


				Goal g = new Goal();
				g.setId(c.getLong(c.getColumnIndex("id")));
                g.setName(c.getString(c.getColumnIndex("name")));
                g.setStartDate(c.getString(c.getColumnIndex("startDate")));
                g.setEndDate(c.getString(c.getColumnIndex("endDate")));
                g.setDescription(c.getString(c.getColumnIndex("description")));
                g.setNotificationFrequency(c.getString(c.getColumnIndex("notificationFrequency")));
                g.setImportance(c.getString(c.getColumnIndex("importance")));
                g.setStatus (c.getString(c.getColumnIndex("status")));
                g.setAdditionalInfo(c.getString(c.getColumnIndex("additionalInfo")));
                g.setInitialMeasurement(c.getString(c.getColumnIndex("initialMeasurement")));
                g.setTargetMeasurement(c.getString(c.getColumnIndex("targetMeasurement")));
                g.setMeasurementUnit(c.getString(c.getColumnIndex("measurementUnit")));
                g.setGoalType(c.getString(c.getColumnIndex("goalType")));
                g.setProgress(c.getString(c.getColumnIndex("progress")));
                g.setReminderCategory(c.getString(c.getColumnIndex("reminderCategory")));
                g.setOperator(c.getString(c.getColumnIndex("operator")));
                g.setType(c.getString(c.getColumnIndex("type")));


				gs = new GoalStruct();
				gs.goal = g;
				gs.localID = c.getLong(c.getColumnIndex("local_id"));



				// Close the cursor
				c.close();
				db.close();
			}
			else
			{
				if (c != null) c.close();
				db.close();
			}

		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
			if (db != null) db.close();
		}

		return gs;
	}

	/**
	 * Returns every goal whose measurementUnit equals mType. Unlike getAllGoals, it returns null
	 * rather than an empty list when no rows match, and also on any failure. checkProgress tests
	 * for that null.
	 */
	public List<GoalStruct> getAllGoalsByMeasurementType(String mType)
	{
		List<GoalStruct> lglist = null;
		SQLiteDatabase db = null;

		try
		{
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			lglist = new ArrayList<GoalStruct>();


			Cursor c = null;

			String[] args = {mType};
			c = db.rawQuery("SELECT * FROM goals WHERE measurementUnit = ?", args);



			if ((c != null) && (c.getCount() != 0))
			{

				// The cursor starts before the first row, so moveToNext alone visits every row.
				while (c.moveToNext())
				{


                    Goal g = new Goal();
                    g.setId(c.getLong(c.getColumnIndex("id")));
                    g.setName(c.getString(c.getColumnIndex("name")));
                    g.setStartDate(c.getString(c.getColumnIndex("startDate")));
                    g.setEndDate(c.getString(c.getColumnIndex("endDate")));
                    g.setDescription(c.getString(c.getColumnIndex("description")));
                    g.setNotificationFrequency(c.getString(c.getColumnIndex("notificationFrequency")));
                    g.setImportance(c.getString(c.getColumnIndex("importance")));
                    g.setStatus(c.getString(c.getColumnIndex("status")));
                    g.setAdditionalInfo(c.getString(c.getColumnIndex("additionalInfo")));
                    g.setInitialMeasurement(c.getString(c.getColumnIndex("initialMeasurement")));
                    g.setTargetMeasurement(c.getString(c.getColumnIndex("targetMeasurement")));
                    g.setMeasurementUnit(c.getString(c.getColumnIndex("measurementUnit")));
                    g.setGoalType(c.getString(c.getColumnIndex("goalType")));
                    g.setProgress(c.getString(c.getColumnIndex("progress")));
                    g.setReminderCategory(c.getString(c.getColumnIndex("reminderCategory")));
                    g.setOperator(c.getString(c.getColumnIndex("operator")));
                    g.setType(c.getString(c.getColumnIndex("type")));

					GoalStruct gl = new GoalStruct();
					gl.goal = g;
					gl.localID = c.getLong(c.getColumnIndex("local_id"));

					lglist.add(gl);
				}



				// Close the cursor
				c.close();
				db.close();
			}
			else
			{
				lglist = null;
				if (c != null) c.close();
				db.close();
			}

		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
			if (db != null) db.close();
			lglist = null;
		}

		return lglist;
	}

	/**
	 * Returns all rows of goals in storage order. An empty table gives an empty list, and a failed
	 * query, for example before the table exists, gives null.
	 */
	public List<GoalStruct> getAllGoals()
	{
		List<GoalStruct> lgList = null;
		SQLiteDatabase db = null;

		try
		{
			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);

			lgList = new ArrayList<GoalStruct>();

			Cursor c = null;

			c = db.rawQuery("SELECT * FROM goals ", null);



			if ((c != null) && (c.getCount() != 0))
			{

				while(c.moveToNext())
				{


                    Goal g = new Goal();
                    g.setId(c.getLong(c.getColumnIndex("id")));
                    g.setName(c.getString(c.getColumnIndex("name")));
                    g.setStartDate(c.getString(c.getColumnIndex("startDate")));
                    g.setEndDate(c.getString(c.getColumnIndex("endDate")));
                    g.setDescription(c.getString(c.getColumnIndex("description")));
                    g.setNotificationFrequency(c.getString(c.getColumnIndex("notificationFrequency")));
                    g.setImportance(c.getString(c.getColumnIndex("importance")));
                    g.setStatus(c.getString(c.getColumnIndex("status")));
                    g.setAdditionalInfo(c.getString(c.getColumnIndex("additionalInfo")));
                    g.setInitialMeasurement(c.getString(c.getColumnIndex("initialMeasurement")));
                    g.setTargetMeasurement(c.getString(c.getColumnIndex("targetMeasurement")));
                    g.setMeasurementUnit(c.getString(c.getColumnIndex("measurementUnit")));
                    g.setGoalType(c.getString(c.getColumnIndex("goalType")));
                    g.setProgress(c.getString(c.getColumnIndex("progress")));
                    g.setReminderCategory(c.getString(c.getColumnIndex("reminderCategory")));
                    g.setOperator(c.getString(c.getColumnIndex("operator")));
                    g.setType(c.getString(c.getColumnIndex("type")));

					GoalStruct gl = new GoalStruct();
					gl.goal = g;
					gl.localID = c.getLong(c.getColumnIndex("local_id"));

					lgList.add(gl);
				}

				// Close the cursor
				c.close();
				db.close();
			}
			else
			{
				if (c != null) c.close();
				db.close();
			}

		}
		catch (Exception e)
		{
			Log.d("TEST", e.getMessage());
			if (db != null) db.close();
			lgList = null;
		}

		return lgList;
	}


    /**
     * Sorts the given list in place by importance, ascending, and returns the same list object.
     * Each importance must parse as a long, or parseLong throws NumberFormatException. For
     * example, importances "3", "1", "2" give the order 1, 2, 3. Equal importances keep their
     * input order because Collections.sort is stable.
     */
    protected List<GoalStruct> orderedGoalList(List<GoalStruct> unordered){
        List<GoalStruct> ordered = unordered;

        Collections.sort(ordered, new Comparator<GoalStruct>() {

            @Override
            public int compare(GoalStruct lhs, GoalStruct rhs) {

                Long lhsImportance =  Long.parseLong(lhs.goal.getImportance());
                Long rhsImportance = Long.parseLong(rhs.goal.getImportance());
                int difference =(int)(lhsImportance - rhsImportance);
                return difference;
            }
        });
        return ordered;
    }

	/**
	 * When the event label contains mType, recomputes progress for every active goal with that
	 * measurement unit and saves each one through updateGoal. Returns the progress of the last
	 * goal processed. Returns -1 when the label does not match, when no goal matches, or when all
	 * matches are CANCELLED or INACTIVE. Returns 0 on any exception, such as an unparsable number
	 * or a null event.
	 */
	public float checkProgress(EventStruct ev, String mType){
		float  dProgress = -1;
try{
		if(ev.label.contains(mType))
		{

				List<GoalStruct> glist = getAllGoalsByMeasurementType(mType);
			if(glist != null){
				for(GoalStruct g:glist){
					// CANCELLED and INACTIVE goals are skipped and keep their stored progress.
					if("CANCELLED".equals(g.goal.getStatus()) || "INACTIVE".equals(g.goal.getStatus()))
					{

					}
					else {
						double dTargetValue = Double.parseDouble(g.goal.getTargetMeasurement());
						double dCurrentValue = Double.parseDouble(ev.value);
						double dInitialMeasurement;
						// A missing or empty initial measurement counts as 0; the cache stores a missing one as "null".
						if(g.goal.getInitialMeasurement() != null && !g.goal.getInitialMeasurement().equals("") && !g.goal.getInitialMeasurement().equals("null"))
						dInitialMeasurement = Double.parseDouble(g.goal.getInitialMeasurement());
						else
							dInitialMeasurement = 0;

						// Progress is the share of the distance from the initial value to the
						// target that has been covered, as a percentage. With initial 0, target 10
						// and event value 7: |(10 - 3) / 10| * 100 = 70. With initial 100, target
						// 80 and value 90: |(-20 + 10) / -20| * 100 = 50, so falling targets work
						// too. Values past the target give more than 100.
						dProgress = (float) Math.abs(((dTargetValue - dInitialMeasurement) - (dTargetValue-dCurrentValue))/(dTargetValue - dInitialMeasurement)) * 100;

						// Above 100 marks the goal COMPLETED unless its notification frequency is
						// DAILY; exactly 100 does not.
						if(dProgress>100 ){
							if (!("DAILY".equals(g.goal.getNotificationFrequency()))){
								if(!g.goal.getStatus().equals("COMPLETED")){
									g.goal.setStatus("COMPLETED");

								}
							}
						}
						// The stored progress is rounded to a whole number, e.g. 66.6 becomes
						// "67", while the returned value keeps the fraction.
						int nProgress = Math.round(dProgress);
						g.goal.setProgress(String.valueOf(nProgress));
						// updateGoal deletes the row and reinserts it under the same local_id, so
						// the new progress and status replace the old ones.
						updateGoal(g);

					}
				}

			}
			else
			{
				dProgress = -1;
			}
		}
		else{
			dProgress = -1;
		}
}
catch(Exception e){
	// Any failure reports 0, including one after some goals have already been saved.
	dProgress = 0;

}
		return dProgress;
	}

	/**
	 * Loads the event stored under eventKey from EventsDB and runs the check above on it.
	 */
	public float checkProgress(String eventKey, String mType){
		EventsDB cache = new EventsDB(context);
		EventStruct es = cache.getEventFromKey(eventKey);
		return checkProgress(es, mType);
	}

	/**
	 * Empties goals but leaves deleted_goals untouched; returns false if goals does not exist yet.
	 */
	public boolean deleteAllGoals()
	{
		boolean result = false;
		SQLiteDatabase db = null;

		try
		{

			db = context.openOrCreateDatabase("CACHE", Context.MODE_PRIVATE, null);



			int nRet = db.delete("goals", null,null);
			Log.d("TEST", "Goals erased from cache rows:" + nRet);

			db.close();

			result = true;
		}
		catch (Exception e)
		{
			Log.e("ERROR", "Could not access Goals from DB");
			Log.e("ERROR", e.getMessage());
			if (db != null) db.close();
		}

		return result;
	}


}
