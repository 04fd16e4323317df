/*
 * Lazily created singleton that wraps DBHelper and offers per-table load, save and delete-all
 * methods. Each method opens the database, runs its statements and closes it again. Bulk saves use
 * one transaction, and a full refresh is a delAll call followed by a save. Elevator rows are
 * stored flat and grouped back into ElevatorCell objects when read. House lookups filter on the
 * login ID from the unlock package's Config.
 */
package com.torroto.citylife.unlock2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.bean.Device;
import com.torroto.citylife.unlock.bean.House;
import com.torroto.citylife.unlock2.bean.DeviceRemote;
import com.torroto.citylife.unlock2.bean.DeviceSIP;
import com.torroto.citylife.unlock2.bean.Elevator;
import com.torroto.citylife.unlock2.bean.ElevatorCell;

import java.util.ArrayList;
import java.util.List;

public class DataManager {
    private Context mContext;
    private DBHelper dbHelper;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DataManager instance;

    /**
     * Only the first caller's context is kept; context arguments in later calls are ignored.
     */
    public static DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    private DataManager(Context context) {
        mContext = context;
        dbHelper = new DBHelper(context);
    }

    /**
     * COUNT(*) always returns exactly one row, so the value read is the table's row count, and 0
     * for an empty table.
     */
    public int getHouseCount() {
        int houseCount = 0;
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.rawQuery("SELECT COUNT(*) FROM house", null);
        if (cursor.moveToNext()) {
            houseCount = cursor.getInt(0);
        }
        rdb.close();
        return houseCount;
    }

    /**
     * Counts only the houses whose phone equals the current login ID.
     */
    public int getMyHouseCount() {
        int houseCount = 0;
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("house", new String[]{"COUNT(*)"}, "phone = ?",
                new String[]{Config.getLoginID(mContext)}, null, null, null);
        if (cursor.moveToNext()) {
            houseCount = cursor.getInt(0);
        }
        rdb.close();
        return houseCount;
    }

    public List<House> getMyHouseList() {
        List<House> houseList = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        // The projection order fixes the getInt and getString indexes 0 to 4 used below.
        Cursor cursor = rdb.query("house", new String[]{"community", "building", "unit",
                        "roomNumber", "name"}, "phone = ?",
                new String[]{Config.getLoginID(mContext)}, null, null, null);
        while (cursor.moveToNext()) {
            House house = new House();
            house.setCommunity(cursor.getInt(0));
            house.setBuilding(cursor.getInt(1));
            house.setUnit(cursor.getInt(2));
            house.setRoomNumber(cursor.getInt(3));
            house.setName(cursor.getString(4));
            houseList.add(house);
        }
        rdb.close();
        return houseList;
    }


    /**
     * Removes every house row; saveHouses can then store a fresh list.
     */
    public void delAllHouse() {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.delete("house", null, null);
        wdb.close();
    }

    public void delAllDevice() {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.delete("devices", null, null);
        wdb.close();
    }

    /**
     * All inserts share one transaction and commit only once setTransactionSuccessful is reached
     * before endTransaction. insert returns -1 for a rejected row instead of throwing, so the
     * other rows still commit.
     */
    public void saveHouses(List<House> houses) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.beginTransaction();
        for (House model : houses) {
            ContentValues cv = new ContentValues();
            cv.put("phone", model.getPhone());
            cv.put("name", model.getName());
            cv.put("community", model.getCommunity());
            cv.put("building", model.getBuilding());
            cv.put("unit", model.getUnit());
            cv.put("roomNumber", model.getRoomNumber());
            wdb.insert("house", null, cv);
        }
        wdb.setTransactionSuccessful();
        wdb.endTransaction();
        wdb.close();
    }

    public void saveDevice(List<Device> devices) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.beginTransaction();
        for (Device model : devices) {
            ContentValues cv = new ContentValues();
            cv.put("devId", model.getId());
            cv.put("headerId", model.getHeaderId());
            cv.put("houseName", model.getHouseName());
            cv.put("name", model.getName());
            // The MAC is upper-cased on save, so getDeviceId only matches an upper-case argument;
            // for example, "aa:bb" is stored as "AA:BB". getMac must not return null here.
            cv.put("devMac", model.getMac().toUpperCase());
            cv.put("communityCode", model.getCommunityCode());
            wdb.insert("devices", null, cv);
        }
        wdb.setTransactionSuccessful();
        wdb.endTransaction();
        wdb.close();
    }

    public List<Device> getDeviceList() {
        List<Device> mData = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("devices", new String[]{"devId", "headerId", "houseName",
                "name", "devMac", "communityCode"}, null, null, null, null, null);
        Device device;
        while (cursor.moveToNext()) {
            device = new Device();
            device.setId(cursor.getString(0));
            device.setHeaderId(cursor.getInt(1));
            device.setHouseName(cursor.getString(2));
            device.setName(cursor.getString(3));
            device.setMac(cursor.getString(4));
            device.setCommunityCode(cursor.getString(5));
            mData.add(device);
        }
        rdb.close();
        return mData;
    }

    /**
     * Same mapping as the unfiltered version, limited to rows whose communityCode equals the
     * argument.
     */
    public List<Device> getDeviceList(String communityCode) {
        List<Device> mData = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("devices", new String[]{"devId", "headerId", "houseName",
                "name", "devMac", "communityCode"}, "communityCode = ?",
                new String[]{communityCode}, null, null, null);
        Device device;
        while (cursor.moveToNext()) {
            device = new Device();
            device.setId(cursor.getString(0));
            device.setHeaderId(cursor.getInt(1));
            device.setHouseName(cursor.getString(2));
            device.setName(cursor.getString(3));
            device.setMac(cursor.getString(4));
            device.setCommunityCode(cursor.getString(5));
            mData.add(device);
        }
        rdb.close();
        return mData;
    }

    /**
     * Returns the devId of the first row whose MAC matches exactly, or null when none does.
     */
    public String getDeviceId(String mac) {
        String id = null;
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("devices", new String[]{"devId"}, "devMac = ?", new String[]{mac}, null, null, null);
        if (cursor.moveToNext()) {
            id = cursor.getString(0);
        }
        rdb.close();
        return id;
    }

    public void delAllElevator() {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.delete("elevator", null, null);
        wdb.close();
    }

    /**
     * Flattens each cell into one row per elevator, repeating the cell's unitName, position and
     * roomCode. For example, cell (A, 1, "0101") with two elevators gives two rows. A cell with an
     * empty elevator list writes nothing and is not read back.
     */
    public void saveElevator(List<ElevatorCell> elevatorCells) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.beginTransaction();
        for (ElevatorCell model : elevatorCells) {
            // One ContentValues object serves all elevators of a cell; all five keys are set again
            // on each pass, so no value is left over from the previous elevator.
            ContentValues cv = new ContentValues();
            List<Elevator> data = model.getElevatorList();
            for (Elevator subModel : data) {
                cv.put("unitName", model.getUnitName());
                cv.put("position", model.getPosition());
                cv.put("roomCode", model.getRoomCode());
                cv.put("callee", subModel.getCallee());
                cv.put("name", subModel.getName());
                wdb.insert("elevator", null, cv);
            }

        }
        wdb.setTransactionSuccessful();
        wdb.endTransaction();
        wdb.close();
    }

    /**
     * distinct=true returns each unit name once, and the empty selection means no WHERE clause. No
     * orderBy is given, so the order is whatever SQLite returns.
     */
    public List<String> getUnitList() {
        List<String> unitList = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query(true, "elevator", new String[]{"unitName"}, "",
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            String unitName = cursor.getString(0);
            unitList.add(unitName);
        }
        rdb.close();
        return unitList;
    }

    /**
     * Rebuilds cells in two steps: a distinct query gives each (unitName, position, roomCode)
     * triple for the unit, then a sub-query per triple collects its callee and name rows. The two
     * rows from the saveElevator example become one cell holding two Elevator objects.
     */
    public List<ElevatorCell> getElevatorList(String unitName) {
        List<ElevatorCell> elevatorList = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query(true, "elevator", new String[]{"unitName", "position",
                        "roomCode"}, "unitName = ?",
                new String[]{unitName}, null, null, null, null);
        while (cursor.moveToNext()) {
            String strUnitName = cursor.getString(0);
            int intPosition = cursor.getInt(1);
            String strRoomCode = cursor.getString(2);

            ElevatorCell elevatorCell = new ElevatorCell();
            elevatorCell.setUnitName(strUnitName);
            elevatorCell.setPosition(intPosition);
            elevatorCell.setRoomCode(strRoomCode);

            List<Elevator> subList = new ArrayList<>();
            // The position is bound as a string, since selection arguments are strings; the
            // INTEGER column's affinity makes "1" match 1. distinct merges repeated callee and
            // name pairs within a cell.
            Cursor subCursor = rdb.query(true, "elevator", new String[]{"callee", "name"},
                    "unitName = ? and position = ? and roomCode = ?",
                    new String[]{unitName, String.valueOf(intPosition), strRoomCode},
                    null, null, null, null);
            while (subCursor.moveToNext()) {
                Elevator elevator = new Elevator();
                elevator.setCallee(subCursor.getString(0));
                elevator.setName(subCursor.getString(1));
                subList.add(elevator);
            }
            // Each sub-cursor is closed before the next triple is read.
            subCursor.close();
            elevatorCell.setElevatorList(subList);
            elevatorList.add(elevatorCell);
        }

        // The database is closed only after all sub-queries, because they share this connection.
        rdb.close();
        return elevatorList;
    }

    public void delAllDeviceRemote() {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.delete("deviceRemote", null, null);
        wdb.close();
    }

    /**
     * Uses the same transaction pattern as saveHouses; the MAC is upper-cased so getDeviceIdByMac
     * must be given an upper-case value.
     */
    public void saveDeviceRemote(List<DeviceRemote> deviceRemoteList) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.beginTransaction();
        for (DeviceRemote deviceRemote : deviceRemoteList) {
            ContentValues cv = new ContentValues();
            cv.put("devId", deviceRemote.getDevId());
            cv.put("name", deviceRemote.getName());
            cv.put("mac", deviceRemote.getMac().toUpperCase());
            cv.put("state", deviceRemote.getState());
            cv.put("deviceType", deviceRemote.getDeviceType());
            cv.put("headerId", deviceRemote.getHeaderId());
            cv.put("communityCode", deviceRemote.getCommunityCode());
            cv.put("unitName", deviceRemote.getUnitName());
            wdb.insert("deviceRemote", null, cv);
        }
        wdb.setTransactionSuccessful();
        wdb.endTransaction();
        wdb.close();
    }

    /**
     * Returns every remote device ordered by headerId ascending, with columns mapped by index 0 to
     * 8 in projection order.
     */
    public List<DeviceRemote> getDeviceRemoteList() {
        List<DeviceRemote> deviceRemoteList = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query(true, "deviceRemote", new String[]{"id", "devId", "name",
                "mac", "state", "deviceType", "headerId", "communityCode", "unitName"}, "",
                null, null, null, "headerId", null);
        while (cursor.moveToNext()) {
            DeviceRemote deviceRemote = new DeviceRemote();
            deviceRemote.setId(cursor.getInt(0));
            deviceRemote.setDevId(cursor.getString(1));
            deviceRemote.setName(cursor.getString(2));
            deviceRemote.setMac(cursor.getString(3));
            deviceRemote.setState(cursor.getInt(4));
            deviceRemote.setDeviceType(cursor.getInt(5));
            deviceRemote.setHeaderId(cursor.getInt(6));
            deviceRemote.setCommunityCode(cursor.getString(7));
            deviceRemote.setUnitName(cursor.getString(8));
            deviceRemoteList.add(deviceRemote);
        }
        rdb.close();
        return deviceRemoteList;
    }

    /**
     * deviceType is bound as text and compared with the INTEGER column through its affinity, so
     * "2" selects type 2.
     */
    public List<DeviceRemote> getDeviceRemoteList(String deviceType) {
        List<DeviceRemote> deviceRemoteList = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query(true, "deviceRemote", new String[]{"id", "devId", "name",
                "mac", "state", "deviceType", "headerId", "communityCode", "unitName"}, "deviceType = ?",
                new String[]{deviceType}, null, null, "headerId", null);
        while (cursor.moveToNext()) {
            DeviceRemote deviceRemote = new DeviceRemote();
            deviceRemote.setId(cursor.getInt(0));
            deviceRemote.setDevId(cursor.getString(1));
            deviceRemote.setName(cursor.getString(2));
            deviceRemote.setMac(cursor.getString(3));
            deviceRemote.setState(cursor.getInt(4));
            deviceRemote.setDeviceType(cursor.getInt(5));
            deviceRemote.setHeaderId(cursor.getInt(6));
            deviceRemote.setCommunityCode(cursor.getString(7));
            deviceRemote.setUnitName(cursor.getString(8));
            deviceRemoteList.add(deviceRemote);
        }
        rdb.close();
        return deviceRemoteList;
    }

    /**
     * Returns the devId of the first row whose mac matches exactly, or null when none does.
     */
    public String getDeviceIdByMac(String mac) {
        String id = null;
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("deviceRemote", new String[]{"devId"}, "mac = ?",
                new String[]{mac}, null, null, null);
        if (cursor.moveToNext()) {
            id = cursor.getString(0);
        }
        rdb.close();
        return id;
    }


    /**
     * Clears deviceSIP so that saveDeviceSIP can store a fresh list.
     */
    public void delAllDeviceSIP() {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.delete("deviceSIP", null, null);
        wdb.close();
    }

    /**
     * Inserts one row per entry in a single transaction, committed only when the loop finishes.
     */
    public void saveDeviceSIP(List<DeviceSIP> deviceSIPList) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        wdb.beginTransaction();
        for (DeviceSIP deviceSIP : deviceSIPList) {
            ContentValues cv = new ContentValues();
            cv.put("unitName", deviceSIP.getUnitName());
            cv.put("position", deviceSIP.getPosition());
            cv.put("roomCode", deviceSIP.getRoomCode());
            cv.put("callee", deviceSIP.getCallee());
            cv.put("name", deviceSIP.getName());
            cv.put("headerId", deviceSIP.getHeaderId());
            wdb.insert("deviceSIP", null, cv);
        }
        wdb.setTransactionSuccessful();
        wdb.endTransaction();
        wdb.close();
    }

    /**
     * Returns every SIP device ordered by headerId ascending, with indexes 0 to 6 following the
     * projection.
     */
    public List<DeviceSIP> getDeviceSIPList() {
        List<DeviceSIP> deviceSIPList = new ArrayList<>();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query(true, "deviceSIP", new String[]{"id", "unitName", "position",
                "roomCode", "callee", "name", "headerId"}, "",
                null, null, null, "headerId", null);
        while (cursor.moveToNext()) {
            DeviceSIP deviceSIP = new DeviceSIP();
            deviceSIP.setId(cursor.getInt(0));
            deviceSIP.setUnitName(cursor.getString(1));
            deviceSIP.setPosition(cursor.getInt(2));
            deviceSIP.setRoomCode(cursor.getString(3));
            deviceSIP.setCallee(cursor.getString(4));
            deviceSIP.setName(cursor.getString(5));
            deviceSIP.setHeaderId(cursor.getInt(6));
            deviceSIPList.add(deviceSIP);
        }
        rdb.close();
        return deviceSIPList;
    }
}
