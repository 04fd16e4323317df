/*
 * Creates the SQLite schema with three tables, elevator, deviceRemote and deviceSIP, when the
 * database file named by Config is first created. The database version also comes from Config, and
 * onUpgrade runs no migration statements. A private helper reports whether a table has a given
 * column.
 */
package com.torroto.citylife.unlock2.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torroto.citylife.unlock2.Config;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Package-private, so only classes in this package, such as DataManager, can open the
     * database.
     */
    DBHelper(Context context) {
        super(context, Config.DB_NAME, null, Config.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Holds one row per callee, so unitName, position and roomCode repeat for every elevator
        // in a cell.
        db.execSQL("CREATE TABLE elevator (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "unitName Text NOT NULL,"
                + "position INTEGER NOT NULL,"
                + "roomCode TEXT NOT NULL,"
                + "callee TEXT NOT NULL,"
                + "name TEXT NOT NULL)"
        );

        // unitName is the only column that may be null in this table.
        db.execSQL("CREATE TABLE deviceRemote (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "devId Text NOT NULL,"
                + "name Text NOT NULL,"
                + "mac Text NOT NULL,"
                + "state INTEGER NOT NULL,"
                + "deviceType INTEGER NOT NULL,"
                + "headerId INTEGER NOT NULL,"
                + "communityCode TEXT NOT NULL,"
                + "unitName TEXT)"
        );

        // Uses the same columns as elevator, plus a headerId that DataManager sorts by.
        db.execSQL("CREATE TABLE deviceSIP (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "unitName Text NOT NULL,"
                + "position INTEGER NOT NULL,"
                + "roomCode TEXT NOT NULL,"
                + "callee TEXT NOT NULL,"
                + "name TEXT NOT NULL,"
                + "headerId INTEGER NOT NULL)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true only when the query succeeds and the column is in the result; any exception,
     * such as an unknown table, gives false.
     */
    private boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows, only the column layout
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            // getColumnIndex returns -1 for a column that is absent.
            result = null != cursor && -1 != cursor.getColumnIndex(columnName);
        } catch (Exception e) {
        } finally {
            // Closes the cursor on both the success and the exception path.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
