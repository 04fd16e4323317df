/*
 * Keeps a local SQLite copy of the user's houses and of the door devices, behind one shared
 * instance that wraps DBHelper. The save methods only insert and the del methods empty a whole
 * table, so replacing a table's contents takes a delete followed by a save. Each reader opens the
 * database, maps cursor rows to House or Device beans by column position, and closes the database
 * before returning. House reads are filtered by the login ID from Config, and getDeviceId turns a
 * scanned MAC into the device ID that BlePlugin needs for an unlock.
 */
package com.torroto.citylife.unlock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.bean.Device;
import com.torroto.citylife.unlock.bean.House;

import java.util.ArrayList;
import java.util.List;

public class DataManager {
    private static DataManager instance;
    private DBHelper dbHelper;
    private Context mContext;

    /**
     * Built on the first call and reused afterwards, so later calls ignore their context argument
     * and get the instance built with the first one, whose Context it keeps.
     */
    public static DataManager getInstance(Context context){
        if (instance==null){
            instance= new DataManager(context);
        }
        return instance;
    }

    private DataManager(Context context){
        this.mContext = context;
        this.dbHelper = new DBHelper(context);
    }

    /**
     * Counts every row in house, whatever its phone, unlike getMyHouseCount; COUNT(*) yields one
     * row even for an empty table, so the result is 0 there.
     */
    public int getHouseCount(){
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM house",null);
        if (cursor.moveToNext()){
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Counts only rows whose phone equals the current login ID, which is passed as a bound
     * argument for the placeholder.
     */
    public int getMyHouseCount(){
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("house",new String[]{"COUNT(*)"},"phone = ?",
                new String[]{Config.getLoginID(mContext)},null,null,null);
        if (cursor.moveToNext()){
            count = cursor.getInt(0);
        }
        db.close();
        return count;
    }

    /**
     * Returns one House per row owned by the login ID, or an empty list. Columns are read by
     * index, so the getInt and getString positions must follow the projection array's order; phone
     * is not selected and is left unset on each House.
     */
    public List<House> getMyHouseList(){
        List<House> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("house",new String[]{"community","building","unit","roomNumber","name"},"phone = ?",
                new String[]{Config.getLoginID(mContext)},null,null,null);
        while (cursor.moveToNext()){
            House house = new House();
            house.setCommunity(cursor.getInt(0));
            house.setBuilding(cursor.getInt(1));
            house.setUnit(cursor.getInt(2));
            house.setRoomNumber(cursor.getInt(3));
            house.setName(cursor.getString(4));
            list.add(house);
        }
        db.close();
        return list;
    }

    public void delAllHouse(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("house",null,null);
        db.close();
    }

    public void delAllDevice(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("devices",null,null);
        db.close();
    }

    /**
     * Inserts every house in one transaction, so the batch is committed together. The phone stored
     * is whatever each House carries, and that is the value the getMy methods later filter on.
     */
    public void saveHouses(List<House> list){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        for (House house : list){
            ContentValues values = new ContentValues();
            values.put("phone",house.getPhone());
            values.put("name",house.getName());
            values.put("community",house.getCommunity());
            values.put("building",house.getBuilding());
            values.put("unit",house.getUnit());
            values.put("roomNumber",house.getRoomNumber());
            db.insert("house",null,values);
        }
        //设置事务处理成功，不设置会自动回滚不提交
        db.setTransactionSuccessful();
        //结束事务处理
        db.endTransaction();
        db.close();
    }

    public void saveDevice(List<Device> list){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        for (Device device : list){
            ContentValues values = new ContentValues();
            values.put("devId",device.getId());
            values.put("headerId",device.getHeaderId());
            values.put("houseName",device.getHouseName());
            values.put("name",device.getName());
            // Stored upper-cased so that a lookup by the upper-case, colon-free address from a
            // scan can match; a device with a null MAC throws here.
            values.put("devMac",device.getMac().toUpperCase());
            values.put("communityCode",device.getCommunityCode());
            db.insert("devices",null,values);
        }
        //设置事务处理成功，不设置会自动回滚不提交
        db.setTransactionSuccessful();
        //结束事务处理
        db.endTransaction();
        db.close();
    }

    /**
     * Returns every stored device. headerId is read as an int, the other five columns as strings,
     * each by its position in the projection.
     */
    public List<Device> getDeviceList(){
        List<Device> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("devices",new String[]{"devId","headerId","houseName","name","devMac","communityCode"},
                null,null,null,null,null);
        while (cursor.moveToNext()){
            Device device = new Device();
            device.setId(cursor.getString(0));
            device.setHeaderId(cursor.getInt(1));
            device.setHouseName(cursor.getString(2));
            device.setName(cursor.getString(3));
            device.setMac(cursor.getString(4));
            device.setCommunityCode(cursor.getString(5));
            list.add(device);
        }
        db.close();
        return list;
    }

    /**
     * Maps rows the same way as getDeviceList(), but keeps only devices whose communityCode equals
     * the argument.
     */
    public List<Device> getDeviceList(String communityCode){
        List<Device> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("devices",new String[]{"devId","headerId","houseName","name","devMac","communityCode"},
                "communityCode = ?",new String[]{communityCode},null,null,null);
        while (cursor.moveToNext()){
            Device device = new Device();
            device.setId(cursor.getString(0));
            device.setHeaderId(cursor.getInt(1));
            device.setHouseName(cursor.getString(2));
            device.setName(cursor.getString(3));
            device.setMac(cursor.getString(4));
            device.setCommunityCode(cursor.getString(5));
            list.add(device);
        }
        db.close();
        return list;
    }

    /**
     * Looks for an exact devMac match and returns the first row's devId, or null when none
     * matches. For example, a scan address "00:11:22:AA:BB:CC" arrives here as "001122AABBCC" and
     * finds a device only if devMac was stored in that form.
     */
    public String getDeviceId(String mac){
        String devId = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("devices",new String[]{"devId"},"devMac = ?",
                new String[]{mac},null,null,null);
        if (cursor.moveToNext()){
            devId = cursor.getString(0);
        }
        db.close();
        return devId;
    }
}
