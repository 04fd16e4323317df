package com.torroto.citylife.unlock.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torroto.citylife.unlock.Config;

/**
 * unlock.db: the user's houses and their doors as the door service last listed them (DataManager).
 */
class DBHelper extends SQLiteOpenHelper {

    DBHelper(Context context) {
        super(context, Config.DB_NAME, null, Config.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE house (phone TEXT, name TEXT, community INTEGER, building INTEGER,"
                + " unit INTEGER, roomNumber INTEGER)");
        db.execSQL("CREATE TABLE devices (devId TEXT, headerId INTEGER, houseName TEXT, name TEXT,"
                + " devMac TEXT, communityCode TEXT)");
    }

    /**
     * Both tables are a cache that every device list replaces, so an older one is made again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS house");
        db.execSQL("DROP TABLE IF EXISTS devices");
        onCreate(db);
    }
}
