package com.zalbezo.gp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google Play order table: a row per order, found by the MD5 of its encrypted order id.
 */
public class DBDao {
	public static final String TABLE = "pay_order";

	public static long insertPay(SQLiteDatabase db, ContentValues values) {
		return db.insert(TABLE, null, values);
	}

	/**
	 * Deletes every row with this encode_coorderid and returns how many were removed.
	 */
	public static int delPay(SQLiteDatabase db, String encodeCoorderid) {
		return db.delete(TABLE, "encode_coorderid = ?", new String[] { encodeCoorderid });
	}

	/**
	 * whereArgs: uid, lnid and encode_coorderid.
	 */
	public static int updataPayResult(SQLiteDatabase db, ContentValues values, String[] whereArgs) {
		// The order of whereArgs must match the placeholders: uid, lnid, encode_coorderid.
		return db.update(TABLE, values, "uid = ? AND lnid = ? AND encode_coorderid = ?", whereArgs);
	}

	/**
	 * This role's orders in the given state of isPayment, each row as its column values.
	 */
	public static List<ContentValues> queryPay(SQLiteDatabase db, String uid, String lnid, String isPayment) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// Rows come back in id order, which with AUTOINCREMENT is insert order, oldest first.
		Cursor c = db.query(TABLE, null, "uid = ? AND lnid = ? AND isPayment = ?", new String[] { uid, lnid, isPayment },
				null, null, "id");
		try {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Every value is read as a string, whatever type the column stores.
					row.put(c.getColumnName(i), c.getString(i));
				}
				rows.add(row);
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			c.close();
		}
		return rows;
	}
}
