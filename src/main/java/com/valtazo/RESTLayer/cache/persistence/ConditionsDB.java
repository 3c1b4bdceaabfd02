/*
 * Stores clinical conditions in a conditions table of the CACHE database, looked up and removed by
 * label. newCondition removes any row with the same label before inserting, so repeated saves
 * through it leave one row per label. getConditions and getConditionFromLabel rebuild
 * ClinicalCondition objects from the id, label and description columns. The two delete methods
 * remove one label or every row. Each method opens and closes its own database handle.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtazo.RESTLayer.marshalling.model.ClinicalCondition;

import java.util.ArrayList;
import java.util.List;

public class ConditionsDB {
    Context context;

    /**
     * Label constants whose values can be compared against the label column by
     * getConditionFromLabel and deleteConditionWithLabel.
     */
    public interface Labels {
        public static final String LABEL_COPD = "COPD";
        public static final String LABEL_STROKE = "Stroke";
        public static final String LABEL_DEMENTIA = "Dementia";
    }

    public ConditionsDB(Context ctx) {
        context = ctx;
    }

    public boolean newCondition(ClinicalCondition cc, String value2) {
        SQLiteDatabase db;

        boolean result = false;

        try {
            // Runs before the table is created, so on first use this delete fails, logs an error
            // and returns false, and the insert below still proceeds.
            deleteConditionWithLabel(cc.getValue());

            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS conditions( id integer, label TEXT, description TEXT, value2 TEXT  )");

            String insertSql = "INSERT INTO conditions VALUES(?, ?, ?, ? )";

            // Bound parameters keep quotes in the description or value2 from breaking the
            // statement. value2 is stored, but none of the readers here copies it into the
            // returned object.
            db.execSQL(insertSql, new Object[] {
                    cc.getId(),
                    cc.getValue(),
                    cc.getDescription(),
                    value2 });
            Log.d("TEST", "New Condition Saved");

            db.close();

            result = true;
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
        }

        return result;
    }

    public List<ClinicalCondition> getConditions() {
        SQLiteDatabase db = null;
        List<ClinicalCondition> list;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            list = new ArrayList<ClinicalCondition>();

            Cursor c = db.rawQuery("SELECT * FROM conditions ", null);
            // An empty table, like any exception such as a missing table, yields null rather than
            // an empty list, so callers must check for null.
            if ((c == null) || (c.getCount() == 0)) {
                list = null;
                if (c != null) c.close();
                db.close();
            } else {
                while (c.moveToNext()) {
                    ClinicalCondition condition = new ClinicalCondition();
                    condition.setId(c.getLong(c.getColumnIndex("id")));
                    condition.setValue(c.getString(c.getColumnIndex("label")));
                    condition.setDescription(c.getString(c.getColumnIndex("description")));

                    list.add(condition);
                }
                c.close();
                db.close();
            }
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (db != null) db.close();
            list = null;
        }

        return list;
    }

    public ClinicalCondition getConditionFromLabel(String label) {
        SQLiteDatabase db = null;
        ClinicalCondition condition;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            String args[] = {label};
            // The label is bound as a parameter. If several rows share it, only the first row the
            // cursor returns is used.
            Cursor c = db.rawQuery("SELECT * FROM conditions WHERE label = ?", args);
            if ((c == null) || (c.getCount() == 0)) {
                condition = null;
                if (c != null) c.close();
                db.close();
            } else {
                condition = new ClinicalCondition();
                c.moveToFirst();

                condition.setId(c.getLong(c.getColumnIndex("id")));
                condition.setValue(c.getString(c.getColumnIndex("label")));
                condition.setDescription(c.getString(c.getColumnIndex("description")));

                c.close();
                db.close();
            }
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (db != null) db.close();
            condition = null;
        }

        return condition;
    }

    /**
     * Returns true even when no row matches. False means the database could not be opened or the
     * table does not exist.
     */
    public boolean deleteConditionWithLabel(String label) {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            db.execSQL("DELETE FROM conditions WHERE label=?", new Object[] { label });
            db.close();
            result = true;
        } catch(Exception e) {
            Log.e("ERROR","Could not delete condition from DB");
            Log.e("ERROR",e.getMessage());
            if (db != null) db.close();
        }

        return result;
    }

    public boolean deleteAllConditions() {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            // delete with a null where clause removes every row and returns the number removed,
            // which is only logged.
            int nRet = db.delete("conditions", null, null);
            Log.d("TEST","Conditions erased from cache rows:" + nRet);
            db.close();
            result = true;
        } catch(Exception e) {
            Log.e("ERROR","Could not read Conditions from DB");
            Log.e("ERROR",e.getMessage());
            if (db != null) db.close();
        }

        return result;
    }

}
