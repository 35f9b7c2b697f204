/*
 * payStatusListener reads, on a worker thread, the role's rows whose isPayment is "isPaying", and
 * releases the shared connection before any network call. resend rebuilds each order's report from
 * its row and posts it. A row is deleted, by its encoded order id, only when the answer has Status
 * "1"; an unconfirmed or failed resend leaves the row for the next call.
 */
package com.zalbezo.gp.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalbezo.gp.db.DBDao;
import com.zalbezo.gp.db.DatabaseManager;
import com.zalbezo.gp.utils.AESEncode;
import com.zalbezo.gp.utils.EyouCallBack;
import com.zalbezo.gp.utils.EyouHttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends again the role's orders that Google Play paid but the server has not confirmed, and deletes
 * each that the server confirms.
 */
public class PayListener {
	private final Context context;

	public PayListener(Context context) {
		this.context = context;
		// DatabaseManager is prepared here, before any thread below calls getInstance, which
		// throws if this step has not run.
		DatabaseManager.initializeInstance(context);
	}

	public void payStatusListener(final String roleId, final String sdkUid, final String serverId, final String Ctext) {
		new Thread() {
			public void run() {
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// queryPay matches uid against roleId and lnid against sdkUid, the same pairing
				// that resend sends as Uid and Lnid.
				List<ContentValues> rows = DBDao.queryPay(db, roleId, sdkUid, "isPaying");
				// The rows have already been copied into ContentValues, so the connection can be
				// released before the slow resends begin.
				DatabaseManager.getInstance().closeDatabase();
				for (ContentValues row : rows) {
					try {
						// A failure on one row, such as a decrypt error, is logged and the loop
						// continues with the next row.
						resend(row, roleId, sdkUid);
					} catch (Exception e) {
						LogUtil.e("PayListener: " + e);
					}
				}
			}
		}.start();
	}

	private void resend(ContentValues row, String roleId, String sdkUid) throws Exception {
		AESEncode aes = new AESEncode();
		final String encodeCoorderid = row.getAsString("encode_coorderid");
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("Success", "1");
		dataMap.put("Mode", row.getAsString("mode"));
		dataMap.put("Coin", row.getAsString("coin"));
		dataMap.put("Product", row.getAsString("product"));
		dataMap.put("Uid", roleId);
		// Amount, order id and transaction id are read back encrypted and decrypted with
		// AESEncode; the other fields are sent as stored.
		dataMap.put("Amount", aes.decrypt(row.getAsString("amount")));
		dataMap.put("Coorderid", aes.decrypt(row.getAsString("coorderid")));
		dataMap.put("Sku", row.getAsString("sku"));
		dataMap.put("Lnid", sdkUid);
		dataMap.put("Client_id", row.getAsString("clientid"));
		// Isfix and Success are always sent as 1 on a resend.
		dataMap.put("Isfix", "1");
		dataMap.put("Gorid", aes.decrypt(row.getAsString("transaction_id")));
		dataMap.put("ServerId", row.getAsString("serverid"));
		dataMap.put("Ctext", row.getAsString("Ctext"));
		HashMap<String, String> params = new HashMap<String, String>();
		// The whole order is sent as a single Orderinfo field, built from the map by
		// ZalbeZoUtil.spliceParam.
		params.put("Orderinfo", ZalbeZoUtil.spliceParam(dataMap));
		EyouHttpUtil.post(ZalbeZoUtil.getInstance().SECOND_REQUEST, params, new EyouCallBack() {
			@Override
			public void onResponse(String response, int id) {
				try {
					if ("1".equals(new JSONObject(response).optString("Status"))) {
						// This callback runs on the main thread and opens the shared connection
						// there; the open count keeps it from closing a file that a worker is
						// still using.
						SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
						DBDao.delPay(db, encodeCoorderid);
						DatabaseManager.getInstance().closeDatabase();
						LogUtil.i("PayListener: resent order confirmed");
					}
				} catch (JSONException e) {
					LogUtil.e("PayListener: " + e);
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				// A network error keeps the row, so the order is sent again on a later
				// payStatusListener call.
				LogUtil.i("PayListener: resend failed " + e);
			}
		});
	}
}
