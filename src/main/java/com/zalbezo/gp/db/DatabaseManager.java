/*
 * initializeInstance must run before getInstance and builds the helper from the application
 * context, so the helper does not hold an activity. Each openDatabase must be paired with one
 * closeDatabase. The count and the connection are guarded by the instance lock, so threads sharing
 * the manager get the same SQLiteDatabase object.
 */
package com.zalbezo.gp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database connection shared by the threads that use the order table: opened on the first
 * openDatabase and closed when the last user calls closeDatabase.
 */
public class DatabaseManager {
	private static DatabaseManager instance;
	/**
	 * This is static but set only when the instance is first created, so the first context passed
	 * decides which file the helper uses.
	 */
	private static SQLiteOpenHelper helper;
	private int openCount;
	private SQLiteDatabase database;

	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager();
			helper = new DBHelper(context.getApplicationContext());
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("DatabaseManager.initializeInstance was not called");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Because of the post-increment, only the caller that finds the count at 0 opens the file;
		// later callers receive the same object.
		if (openCount++ == 0) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		// Only the close that brings the count back to 0 closes the file; earlier closes just
		// decrement it.
		if (--openCount == 0) {
			database.close();
		}
	}

	static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, "eyou_pay.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column except id is TEXT, so amounts, payment states and times are stored and
			// matched as strings.
			db.execSQL("CREATE TABLE " + DBDao.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, lnid TEXT,"
					+ " coorderid TEXT, encode_coorderid TEXT, mode TEXT, coin TEXT, product TEXT, amount TEXT,"
					+ " sku TEXT, clientid TEXT, serverid TEXT, isPayment TEXT, requestStatus TEXT, reason TEXT,"
					+ " transaction_id TEXT, encode_transaction_id TEXT, originaljson TEXT, signture TEXT,"
					+ " Ctext TEXT, current_time TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
