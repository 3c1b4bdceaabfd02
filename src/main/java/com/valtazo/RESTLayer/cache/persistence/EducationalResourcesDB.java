/*
 * Caches educational resources, each tagged with a type such as factoid, article or video, in an
 * educationals table of the CACHE database, along with a viewed flag and a view count per
 * resource. Writes go through newEducational, which starts the counters at zero, or
 * updateEducational, which carries them over. Both delete any row with the same id first, so each
 * id maps to one row. updateEducationals reconciles the table with a fresh list, and the two
 * readers rebuild EducationalResourceStruct objects from the rows.
 */
package com.valtazo.RESTLayer.cache.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valtazo.RESTLayer.marshalling.model.Educational;

import java.util.ArrayList;
import java.util.List;

public class EducationalResourcesDB {
    Context context;

    /**
     * Type tags that can be passed to getAllEducationalsofType to filter on the type column.
     */
    public interface Types {
        public static final String FACTOIDS = "factoid";
        public static final String ARTICLES = "article";
        public static final String VIDEOS = "video";
    }

    public EducationalResourcesDB(Context ctx) {
        context = ctx;
    }

    public boolean newEducational(Educational edu) {
        SQLiteDatabase db = null;

        boolean result = false;

        try {
            // Removes any earlier row with this id before inserting. On first use the table does
            // not exist yet, so this delete fails and logs, but the insert below still runs.
            deleteEducationalWithID(edu.getId());

            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS educationals( id INTEGER, name TEXT, txt TEXT, description TEXT, data BLOB, url TEXT, type TEXT, viewed TEXT, visualizations INTEGER )");

            byte[] emptyData = new byte[] {};

            // bindBlob does not accept null
            if(edu.getData() == null){
                // This replaces the data on the caller's Educational object itself.
                edu.setData(emptyData);
            }

            String sql = "INSERT INTO educationals (id,name,txt,description,data,url,type,viewed,visualizations) VALUES(?,?,?,?,?,?,?,?,?)";
            SQLiteStatement insertStmt = db.compileStatement(sql);
            insertStmt.clearBindings();
            // Null text fields are stored as empty strings, so a reader cannot tell a missing name
            // from an empty one. A new resource always starts with viewed "false" and zero
            // visualizations.
            insertStmt.bindLong(1, edu.getId());
            insertStmt.bindString(2, edu.getName() != null ? edu.getName() : "");
            insertStmt.bindString(3, edu.getText() != null ? edu.getText() : "");
            insertStmt.bindString(4, edu.getDescription() != null ? edu.getDescription() : "");
            insertStmt.bindBlob(5, edu.getData());
            insertStmt.bindString(6, edu.getUrlOfContent() != null ? edu.getUrlOfContent() : "");
            insertStmt.bindString(7, edu.getType() != null ? edu.getType() : "");
            insertStmt.bindString(8, "false");
            insertStmt.bindLong(9, 0);
            insertStmt.executeInsert();
            insertStmt.close();
            db.close();


            Log.d("TEST", "New educational Saved");

            db.close();

            result = true;
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (db != null) db.close();
        }

        return result;
    }

    /**
     * Same write path as newEducational, except that the viewed flag and visualization count come
     * from the struct, so a refreshed resource keeps its view history.
     */
    public boolean updateEducational(EducationalResourceStruct es) {
        SQLiteDatabase db = null;

        boolean result = false;

        try {
            deleteEducationalWithID(es.educational.getId());
            Educational edu = es.educational;

            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS educationals( id INTEGER, name TEXT, txt TEXT, description TEXT, data BLOB, url TEXT, type TEXT, viewed TEXT, visualizations INTEGER )");

            byte[] emptyData = new byte[] {};

            // bindBlob does not accept null
            if(edu.getData() == null){
                edu.setData(emptyData);
            }

            String sql = "INSERT INTO educationals (id,name,txt,description,data,url,type,viewed,visualizations) VALUES(?,?,?,?,?,?,?,?,?)";
            SQLiteStatement insertStmt = db.compileStatement(sql);
            insertStmt.clearBindings();
            insertStmt.bindLong(1, edu.getId());
            insertStmt.bindString(2, edu.getName() != null ? edu.getName() : "");
            insertStmt.bindString(3, edu.getText() != null ? edu.getText() : "");
            insertStmt.bindString(4, edu.getDescription() != null ? edu.getDescription() : "");
            insertStmt.bindBlob(5, edu.getData());
            insertStmt.bindString(6, edu.getUrlOfContent() != null ? edu.getUrlOfContent() : "");
            insertStmt.bindString(7, edu.getType() != null ? edu.getType() : "");
            // viewed must be non-null, because bindString throws on null, which lands in the catch
            // and returns false.
            insertStmt.bindString(8, es.viewed);
            insertStmt.bindLong(9, es.nVisualizations);
            insertStmt.executeInsert();
            insertStmt.close();
            db.close();


            Log.d("TEST", "New educational Saved");

            db.close();

            result = true;
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (db != null) db.close();
        }

        return result;
    }

    /**
     * The numeric id is written into the statement as text. Deleting an id that has no row still
     * returns true, and false means the table could not be reached.
     */
    public boolean deleteEducationalWithID(long id) {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            String sid = String.valueOf(id);
            db.execSQL("DELETE FROM educationals WHERE id=" + sid);

            Log.d("TEST", "educational erased from cache.");
            db.close();
            result = true;
        } catch(Exception e) {
            Log.e("ERROR","Could not delete educational from DB");
            Log.e("ERROR",e.getMessage());
            if (db != null) db.close();
        }

        return result;
    }

    /**
     * Reconciles the table with eduList, matching entries by id. For example, with stored ids 1
     * and 2 and incoming ids 2 and 3, the first loop rewrites 2 and inserts 3. The second loop
     * deletes 1 and rewrites 2 again. Id 3 is not revisited, because currentList was read before
     * any insert.
     */
    public void updateEducationals(List<Educational> eduList) {
        List<EducationalResourceStruct> currentList = getAllEducationals();
        for(Educational e : eduList) {
            boolean bFound = false;
            for (EducationalResourceStruct ersc : currentList) {
                if (ersc.educational.getId() == e.getId()) {
                    // Replacing only the educational part keeps the stored viewed flag and count,
                    // which updateEducational writes back.
                    ersc.educational = e;
                    updateEducational(ersc);
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                newEducational(e);
            }
        }

        // The second pass walks the stored snapshot: entries still present in eduList are written
        // again with the incoming content, and those missing from it are deleted.
        for(EducationalResourceStruct ersc : currentList) {
            boolean bFound = false;
            for (Educational e : eduList) {
                if (ersc.educational.getId() == e.getId()) {
                    ersc.educational = e;
                    updateEducational(ersc);
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                deleteEducationalWithID(ersc.educational.getId());
            }
        }
    }

    /**
     * Returns every row as a struct holding the content, view count and viewed flag. An empty
     * table or any failure gives an empty list, never null.
     */
    public List<EducationalResourceStruct> getAllEducationals() {
        SQLiteDatabase db = null;
        List<EducationalResourceStruct> educationalsList = new ArrayList<EducationalResourceStruct>();

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            Cursor c = db.rawQuery("SELECT * FROM educationals ", null);
            if ((c != null) && (c.getCount() != 0)) {
                while (c.moveToNext()) {
                    Educational edu = new Educational();
                    edu.setId(c.getLong(c.getColumnIndex("id")));
                    edu.setName(c.getString(c.getColumnIndex("name")));
                    edu.setUrlOfContent(c.getString(c.getColumnIndex("url")));
                    edu.setDescription(c.getString(c.getColumnIndex("description")));
                    // For rows written by this class, the blob is an empty array rather than null
                    // when the resource had no data.
                    edu.setData(c.getBlob(c.getColumnIndex("data")));
                    edu.setType(c.getString(c.getColumnIndex("type")));
                    edu.setText(c.getString(c.getColumnIndex("txt")));

                    EducationalResourceStruct es = new EducationalResourceStruct();
                    es.educational = edu;
                    es.nVisualizations = c.getInt(c.getColumnIndex("visualizations"));
                    es.viewed = c.getString(c.getColumnIndex("viewed"));

                    educationalsList.add(es);
                }
                c.close();
                db.close();
            } else {
                if (c != null) c.close();
                db.close();
            }
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (db != null) db.close();
        }

        return educationalsList;
    }

    public List<EducationalResourceStruct> getAllEducationalsofType(String type) {
        SQLiteDatabase db = null;
        List<EducationalResourceStruct> educationalsList = new ArrayList<EducationalResourceStruct>();

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            String args[] = {type};
            // Rows are ordered by visualizations ascending, so the least viewed resources of the
            // type come first. Rows with equal counts have no defined order.
            Cursor c = db.rawQuery("SELECT * FROM educationals WHERE type = ? ORDER BY visualizations ASC", args);
            if ((c != null) && (c.getCount() != 0)) {
                while (c.moveToNext()) {
                    Educational edu = new Educational();
                    edu.setId(c.getLong(c.getColumnIndex("id")));
                    edu.setName(c.getString(c.getColumnIndex("name")));
                    edu.setUrlOfContent(c.getString(c.getColumnIndex("url")));
                    edu.setDescription(c.getString(c.getColumnIndex("description")));
                    edu.setData(c.getBlob(c.getColumnIndex("data")));
                    edu.setType(c.getString(c.getColumnIndex("type")));
                    edu.setText(c.getString(c.getColumnIndex("txt")));

                    EducationalResourceStruct es = new EducationalResourceStruct();
                    es.educational = edu;
                    es.nVisualizations = c.getInt(c.getColumnIndex("visualizations"));
                    es.viewed = c.getString(c.getColumnIndex("viewed"));

                    educationalsList.add(es);
                }
                c.close();
                db.close();
            } else {
                if (c != null) c.close();
                db.close();
            }
        } catch(Exception e) {
            Log.d("TEST", e.getMessage());
            if (db != null) db.close();
        }

        return educationalsList;
    }

    public boolean deleteAllEducationals() {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = context.openOrCreateDatabase("CACHE", SQLiteDatabase.OPEN_READWRITE, null);
            // Removes every row but keeps the table. The count is only logged, and true is
            // returned even if the table was already empty.
            int nRet = db.delete("educationals", null, null);
            Log.d("TEST","educationals erased from cache rows:" + nRet);
            db.close();
            result = true;
        } catch(Exception e) {
            Log.e("ERROR","Could not access educationals from DB");
            Log.e("ERROR",e.getMessage());
            if (db != null) db.close();
        }

        return result;
    }
}
