/*
 * SQLite helper for the beacon.db file, which holds beacon records and activity records, plus
 * static helpers for cursor column lookup and date formatting. Each table array keeps the table
 * name at index 0 and its CREATE statement at index 1, and onCreate and onUpgrade index into them.
 */
package com.briletro.ebn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class Database extends SQLiteOpenHelper {
	
	/**
	 * Both formats use the device's default time zone and locale, so the same millis can format
	 * differently across devices.
	 */
	private static final SimpleDateFormat DATETIME_FORMAT =
	    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private static final SimpleDateFormat DATE_FORMAT = 
	    new SimpleDateFormat("yyyy-MM-dd");
	
	private Context context;
	
	public static final String NAME = "beacon.db";	
	public static final int VERSION = 3;
		
	public static String[] TABLE_BEACON = {
		"t_beacon",
		"CREATE TABLE IF NOT EXISTS t_beacon (" +
		"beacon_id TEXT PRIMARY KEY," +
		"beacon_token TEXT, " +
		"beacon_serial TEXT, " +
		"beacon_hac TEXT, " +
		"beacon_uuid TEXT, " +
		"beacon_major TEXT, " +
		"beacon_minor TEXT, " +
		"beacon_proximity TEXT, " +
		"beacon_daily_limit TEXT, " +
		"beacon_created TEXT, " +
		"beacon_updated TEXT " +		
		")"
	};			
	
	public static String[] TABLE_ACTIVITY = {
		"t_activity",
		"CREATE TABLE IF NOT EXISTS t_activity (" +
	    "activity_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"activity_token TEXT, " +
		"activity_type TEXT, " +
		"activity_value TEXT, " +
		"activity_timestamp TEXT " +		
		")"
	};
		
	
	public Database(Context context) {
		super(context, NAME, null, VERSION);
		this.context = context;
	}
	
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_BEACON[1]);
		db.execSQL(TABLE_ACTIVITY[1]);
	}
	
	/**
	 * Any version change drops both tables with all their rows and recreates them empty.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACON[0]);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY[0]);		
		this.onCreate(db);
    }
	
	/**
	 * Opening the database runs onCreate or onUpgrade as needed, so this call only brings the file
	 * to VERSION.
	 */
	public static void sync(Context context) {
		Database helper = new Database(context);		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		db.close();
		helper.close();
	}	
	
	/**
	 * Exact, case-sensitive match on column names; -1 when none matches.
	 */
	public static int getColumnIndex(Cursor cursor, String columnName) {
	    for (int i = 0; i < cursor.getColumnCount(); i++) {
	    	if(cursor.getColumnName(i).equals(columnName)) {
	            return i;
	        }
	    }
	    
	    return -1;
	}		
	
	public static String getDate(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return DATE_FORMAT.format(c.getTime());
	}	
	
	public static String getDateTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return DATETIME_FORMAT.format(c.getTime());		
	}
}
