/*
 * Base class for the stores: it wraps SQLiteOpenHelper, hands table creation and upgrades to
 * subclasses, and builds SQL from column-to-value maps. query and delete turn each map entry into
 * a bound "= ?" clause, or ISNULL for a null value, and join the entries with AND. save inserts or
 * updates by the _id primary key that createTable puts in every table. Subclasses pass
 * getReadableDatabase or getWritableDatabase to these helpers and convert the returned
 * ContentValues into their own record types.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class DatabaseHandler extends SQLiteOpenHelper
{
    protected DatabaseHandler(Context context, String name, int version)
    {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, name, null, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int aOldVersion, int aNewVersion)
    {
        ArmLogger.debug("DatabaseHandler", "onUpgrade(), aOldVersion=" + aOldVersion +
                ", aNewVersion=" + aNewVersion);
        // Only the old version is passed on; subclasses switch on it and fall through the cases
        // until they reach the current schema.
        upgradeTables(sqLiteDatabase, aOldVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        createTables(sqLiteDatabase);
    }

    /**
     * aColumn is the whole clause after the table name. For example, "ADD COLUMN uuid TEXT" on
     * table "deployment" runs "ALTER TABLE deployment ADD COLUMN uuid TEXT". A null database or an
     * empty name or clause makes the call do nothing.
     */
    protected void addColumn(SQLiteDatabase aSQLiteDatabase,
                             String aTableName,
                             String aColumn)
    {
        if (aSQLiteDatabase != null
                && !TextUtils.isEmpty(aTableName)
                && !TextUtils.isEmpty(aColumn))
            aSQLiteDatabase.execSQL("ALTER TABLE " + aTableName + " " + aColumn);
    }

    protected void createTable(SQLiteDatabase aSQLiteDatabase,
                               String aTableName,
                               Map<String, String> aColumns)
    {
        // An empty column map creates no table at all, and a null map throws here.
        if (aSQLiteDatabase != null && !aColumns.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            // Every table gets this autoincrement _id, which save, queryFirst and the newest-first
            // order in query all rely on.
            sb.append("_id")
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
            for (Map.Entry<String, String> entry : aColumns.entrySet())
                sb.append(", ")
                        .append(entry.getKey())
                        .append(" ")
                        .append(entry.getValue());
            // For example, {"guid": "TEXT"} on table "contact" yields "CREATE TABLE contact (_id
            // INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, guid TEXT)".
            String sql = "CREATE TABLE " + aTableName + " (" + sb.toString() + ")";
            aSQLiteDatabase.execSQL(sql);
        }
    }

    protected ContentValues queryFirst(SQLiteDatabase aDatabase,
                                       String aTableName,
                                       Map<String, String> aEqualFields)
    {
        // Limit 1 combined with query's _id DESC order makes this the newest matching row, or null
        // when no row matches.
        List<ContentValues> result = query(aDatabase, aTableName, aEqualFields, 1);
        if (result.isEmpty())
            return null;
        else
            return result.get(0);
    }

    protected List<ContentValues> query(SQLiteDatabase aDatabase,
                                        String aTableName,
                                        Map<String, String> aEqualFields,
                                        int aLimit)
    {
        List<ContentValues> result = new ArrayList<>();
        // Newest rows first; the row limit is appended to the order clause
        StringBuilder sltSuffix = new StringBuilder();
        sltSuffix.append("_id DESC");
        // The limit travels in the orderBy string: aLimit 5 gives "_id DESC LIMIT 5", while 0 or a
        // negative value returns every matching row.
        if (aLimit > 0)
            sltSuffix.append(" LIMIT ").append(aLimit);

        Cursor cursor = null;
        if (aEqualFields != null && !aEqualFields.isEmpty())
        {
            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();
            for (Map.Entry<String, String> field : aEqualFields.entrySet())
            {
                if (selection.length() > 0)
                    selection.append(" AND ");
                // A null value adds "key ISNULL" without a bound argument, which keeps the
                // argument list aligned with the "?" markers.
                if (field.getValue() == null)
                {
                    selection.append(field.getKey()).append(" ISNULL");
                }
                else
                {
                    selection.append(field.getKey()).append(" = ?");
                    selectionArgs.add(field.getValue());
                }
            }
            cursor = aDatabase.query(aTableName, null, selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null, null, sltSuffix.toString());
        }
        else
        {
            // A null or empty map selects every row in the table, still newest first.
            cursor = aDatabase.query(aTableName, null, null, null, null, null, sltSuffix.toString());
        }

        if (cursor != null && cursor.getCount() > 0)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    ContentValues cv = new ContentValues();
                    // Each row is copied into its own ContentValues, so the returned list stays
                    // usable after the cursor is closed.
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    result.add(cv);
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return result;
    }

    protected boolean save(SQLiteDatabase aDatabase,
                           String aTableName,
                           ContentValues aContainer)
    {
        boolean result = false;
        if (aContainer.containsKey("_id"))
        {
            // Existing row: update it by id, then restore the id in the values
            String id = aContainer.getAsString("_id");
            // _id is taken out so the update does not write the key column, then put back as the
            // String that was read, so callers still find an id in the values.
            aContainer.remove("_id");
            String where = "_id = ?";
            String[] whereArgs = new String[]{ id };
            int updated = aDatabase.update(aTableName, aContainer, where, whereArgs);
            // True only when a row with that _id existed; an id that matches nothing neither
            // updates nor inserts.
            result = updated > 0;
            aContainer.put("_id", id);
        }
        else
        {
            // insert returns -1 on failure, which leaves the values without _id and the result
            // false; on success the new id is stored as a long.
            long newId = aDatabase.insert(aTableName, null, aContainer);
            if (newId != -1)
            {
                aContainer.put("_id", newId);
                result = true;
            }
        }
        return result;
    }

    protected boolean delete(SQLiteDatabase aDatabase,
                             String aTableName,
                             Map<String, String> aEqualFields)
    {
        boolean result = false;
        // The map-to-WHERE building matches query's, including ISNULL for null values.
        if (aEqualFields != null && !aEqualFields.isEmpty())
        {
            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();
            for (Map.Entry<String, String> field : aEqualFields.entrySet())
            {
                if (selection.length() > 0)
                    selection.append(" AND ");
                if (field.getValue() == null)
                {
                    selection.append(field.getKey()).append(" ISNULL");
                }
                else
                {
                    selection.append(field.getKey()).append(" = ?");
                    selectionArgs.add(field.getValue());
                }
            }
            int deleted = aDatabase.delete(aTableName, selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]));
            result = deleted > 0;
        }
        else
        {
            // A null or empty map deletes every row in the table; the result is true when at least
            // one row was removed.
            int deleted = aDatabase.delete(aTableName, null, null);
            result = deleted > 0;
        }
        return result;
    }

    protected abstract void createTables(SQLiteDatabase aDatabase);

    protected abstract void upgradeTables(SQLiteDatabase aDatabase, int aOldVersion);
}
