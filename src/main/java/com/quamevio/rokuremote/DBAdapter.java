/*
 * Stores Roku device records in a single SQLite table, and wraps the insert, lookup, update and
 * delete calls on it. open() must be called before any other method, because every query goes
 * through the db it sets. The nested helper creates the table on first use and drops it whenever
 * the version changes. Apart from returning cursors, the insert and lookup methods copy a row into
 * the public Device_* fields, which callers read as the current device. A failed lookup sets
 * Device_DBID to 0 and returns null instead of a cursor.
 */
package com.quamevio.rokuremote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {

	/**
	 * These are the values stored in the integer vibrate column.
	 */
	public static final int VIBRATE_FALSE=0;
	public static final int VIBRATE_TRUE=1;
	
    private static final String TAG = "DBAdapter";
    
    private static final String DATABASE_NAME = "RokuRemote";
    private static final String DATABASE_TABLE_DEVICE = "Device";
   
    private static final String DEVICE_CREATE = 
    	"create table "+DATABASE_TABLE_DEVICE+" (_id integer primary key autoincrement, "
        + "name text, rokuid text, ipaddress text, vibrate integer, skin text, keyboard text);";
    
    /**
     * Raising this makes onUpgrade drop and recreate the table, and every row is lost.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context context; 
    private DatabaseHelper DBHelper;
    /**
     * This stays null until open() runs, so any query made before then throws a
     * NullPointerException.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
        
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	db.execSQL(DEVICE_CREATE);
        }

        /**
         * There is no migration: the table is dropped and recreated empty, whatever the old and
         * new versions are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_DEVICE);
            onCreate(db);
        }
    }    

     public DBAdapter open() throws SQLException 
     {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() 
    {
        // db still holds the closed database afterwards, so open() must be called again before
        // further queries.
        DBHelper.close();
    }
    
    /**
     * These mirror the row most recently inserted or found. A lookup miss resets only Device_DBID
     * and Device_RokuID, and leaves the other fields from the previous row.
     */
    public Long Device_DBID;
    public String Device_Name;
    public String Device_RokuID;
    public String Device_IPAddress;
    public int Device_Vibrate;
    public String Device_Skin;
    public String Device_Keyboard;
    
    public long insertDevice(String name, String rokuid, String ipaddress, int vibrate, String skin, String keyboard) 
    {
    	Device_Name=name;
    	Device_RokuID=rokuid;
    	Device_IPAddress=ipaddress;
    	Device_Vibrate=vibrate;
    	Device_Skin=skin;
    	Device_Keyboard=keyboard;
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("rokuid", rokuid);
        initialValues.put("ipaddress", ipaddress);
        initialValues.put("vibrate", vibrate);
        initialValues.put("skin", skin);
        initialValues.put("keyboard", keyboard);
        // insert returns the new _id, or -1 on failure, and that value is stored in Device_DBID
        // unchanged.
        long retval=db.insert(DATABASE_TABLE_DEVICE, null, initialValues);
        Device_DBID=retval;
        return retval;
    }

    // Delete a row from the database, by rowId (primary key)
    public boolean deleteDevice(long rowId) 
    {
        // rowId is a long, so the concatenated where clause can only hold a number. The result is
        // true only if at least one row was removed.
        return db.delete(DATABASE_TABLE_DEVICE, "_id=" + rowId, null) > 0;
    }
    
    /**
     * Blanks the mirrored fields to empty strings and VIBRATE_FALSE, but leaves Device_DBID as it
     * was.
     */
    public void clearDBDeviceData() {
        Device_Name="";
    	Device_RokuID="";
    	Device_IPAddress="";
    	Device_Vibrate=VIBRATE_FALSE;
    	Device_Skin="";
    	Device_Keyboard="";
    }
    
    /**
     * There is no selection or order, so every row comes back in whatever order SQLite gives. The
     * caller owns the cursor and must close it.
     */
    public Cursor getAllDevices() 
    {
        return db.query(DATABASE_TABLE_DEVICE, new String[] {
                "_id",
                "name",
                "rokuid",
                "ipaddress",
                "vibrate",
                "skin",
                "keyboard",                
             },
            null,
            null,
            null,
            null,
            null);
    }

    /**
     * Counts by opening a full-table cursor, and closes it before returning.
     */
    public Integer DeviceCount() {
    	Cursor c=getAllDevices();
    	Integer i=c.getCount();
    	c.close();
    	return i;
    }
    
    /**
     * A distinct query on the primary key, so it matches at most one row. On a hit, the cursor is
     * left open on that row, and the fields are filled from columns 0 to 6 in projection order. On
     * a miss, the cursor is closed and null is returned. For example, getDevice(5) with no row 5
     * gives null and sets Device_DBID to 0, so callers must check for null.
     */
    public Cursor getDevice(long rowId) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_DEVICE, new String[] {
                		"_id",
                		"name",
                		"rokuid",
                		"ipaddress",
                		"vibrate",
                		"skin",
                		"keyboard",                
                      },
                      "_id=" + rowId,
                      null,
                      null,
                      null,
                      null,
                      null);
        if (mCursor.getCount()>0) {
        	mCursor.moveToFirst();
        	Device_DBID=mCursor.getLong(0);
            Device_Name=mCursor.getString(1);
            Device_RokuID=mCursor.getString(2);
            Device_IPAddress=mCursor.getString(3);
            Device_Vibrate=mCursor.getInt(4);
            Device_Skin=mCursor.getString(5);
            Device_Keyboard=mCursor.getString(6);
        }
        else {
        	Device_DBID=(long)0;
        	Device_RokuID="";
        	mCursor.close();
        	mCursor=null;
        }
        return mCursor;
    }
    
    public Cursor getDeviceByRokuID(String sRokuID) throws SQLException 
    {
        // The rokuid is bound as a parameter rather than concatenated. The column has no unique
        // constraint, so several rows can match; only the first is copied into the fields, and the
        // cursor still holds them all.
        String q="SELECT _id, name, rokuid, ipaddress, vibrate, skin, keyboard FROM Device WHERE rokuid=?";
        Cursor mCursor=db.rawQuery(q,new String[] {sRokuID});
        if (mCursor.getCount()>0) {
        	mCursor.moveToFirst();
        	Device_DBID=mCursor.getLong(0);
            Device_Name=mCursor.getString(1);
            Device_RokuID=mCursor.getString(2);
            Device_IPAddress=mCursor.getString(3);
            Device_Vibrate=mCursor.getInt(4);
            Device_Skin=mCursor.getString(5);
            Device_Keyboard=mCursor.getString(6);
        }
        else {
        	Device_DBID=(long)0;
        	Device_RokuID="";
        	mCursor.close();
        	mCursor=null;
        }
        return mCursor;
    }

    public Cursor getDeviceByName(String sName) throws SQLException 
    {
        // Same pattern as the rokuid lookup, matching on the name column; duplicate names are
        // possible and only the first row is copied.
        String q="SELECT _id, name, rokuid, ipaddress, vibrate, skin, keyboard FROM Device WHERE name=?";
        Cursor mCursor=db.rawQuery(q,new String[] {sName});
        if (mCursor.getCount()>0) {
        	mCursor.moveToFirst();
        	Device_DBID=mCursor.getLong(0);
            Device_Name=mCursor.getString(1);
            Device_RokuID=mCursor.getString(2);
            Device_IPAddress=mCursor.getString(3);
            Device_Vibrate=mCursor.getInt(4);
            Device_Skin=mCursor.getString(5);
            Device_Keyboard=mCursor.getString(6);
        }
        else {
        	Device_DBID=(long)0;
        	Device_RokuID="";
        	mCursor.close();
        	mCursor=null;
        }
        return mCursor;
    }
    
    /**
     * Replaces all six data columns of the row. Returns false when no row has that _id.
     */
    public boolean updateDevice(long rowId, String name, String rokuid, String ipaddress, int vibrate, String skin, String keyboard) 
    {
        ContentValues args = new ContentValues();
        args.put("name", name);
        args.put("rokuid", rokuid);
        args.put("ipaddress", ipaddress);
        args.put("vibrate", vibrate);
        args.put("skin", skin);
        args.put("keyboard", keyboard);
        return db.update(DATABASE_TABLE_DEVICE, args, "_id=" + rowId, null) > 0;
    }    

        /**
         * Changes only name, rokuid and ipaddress; vibrate, skin and keyboard keep their stored
         * values. Neither update method refreshes the Device_* fields.
         */
        public boolean updateDeviceName(long rowId, String name, String rokuid,String ipaddress) 
    {
        ContentValues args = new ContentValues();
        args.put("name", name);
        args.put("rokuid", rokuid);
        args.put("ipaddress", ipaddress);
        return db.update(DATABASE_TABLE_DEVICE, args, "_id=" + rowId, null) > 0;
    }    
}
