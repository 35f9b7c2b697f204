/*
 * EyouSDK.initEyouServiceInfo starts this service with the server, role and uid as extras, which
 * it posts to the service-info endpoint. Each SWITCHES key is stored as a boolean preference that
 * is true only when the answer's field is "1". Each start calls stopSelf with its own startId once
 * the answer or the error arrives.
 */
package com.zalbezo.gp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalbezo.gp.utils.EyouCallBack;
import com.zalbezo.gp.utils.EyouHttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.SharedPreferencesUtils;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Fetches the role's server switches (Facebook button, its effect, TWD currency, more-pay), keeps
 * them for EyouSDK and stops itself.
 */
public class EYOUService extends Service {
	/**
	 * The order matters, because EyouSDK reads these by index 0 to 3.
	 */
	public static final String[] SWITCHES = { "fb_button", "fb_effect", "twd_currency", "more_pay" };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gameid", ZalbeZoUtil.getInstance().GAME_ID);
		params.put("serverid", intent.getStringExtra("server_id"));
		params.put("roleid", intent.getStringExtra("role_id"));
		params.put("uid", intent.getStringExtra("uid"));
		EyouHttpUtil.post(ZalbeZoUtil.getInstance().SERVICE_INFO, params, new EyouCallBack() {
			@Override
			public void onResponse(String response, int id) {
				try {
					JSONObject jo = new JSONObject(response);
					for (String key : SWITCHES) {
						// A field that is absent or holds anything other than "1" stores false,
						// overwriting an earlier true.
						SharedPreferencesUtils.setParam(EYOUService.this, key, "1".equals(jo.optString(key)));
					}
				} catch (Exception e) {
					LogUtil.e("EYOUService: " + e);
				}
				// stopSelf with this startId stops the service only if no later start has arrived
				// since, so overlapping requests each get to finish.
				stopSelf(startId);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtil.e("EYOUService: " + e);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}
}
