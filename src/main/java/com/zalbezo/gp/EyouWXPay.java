/*
 * Starts a WeChat in-app payment for one order. wxpay first checks that the installed WeChat
 * supports payment, then posts the order fields to the wxAppPaySing endpoint. If the JSON reply
 * has Status "1", it copies the reply's fields into a PayReq and hands that to WeChat. The amount
 * is saved to shared preferences beforehand so that WXBasePayActivity can report it once WeChat
 * returns a result. Callers share one instance obtained through getInstance.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.widget.Toast;

import com.zalbezo.gp.utils.EyouCallBack;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.EyouHttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class EyouWXPay {

	IWXAPI iwxapi;
	
	public static String wxAppPaySing = "https://weixin.payhost.example/appPaySign.php";
	
	private static EyouWXPay instance = null;
	
	/**
	 * Double-checked locking: the first caller creates the instance inside the class lock, and
	 * later callers skip the lock once it is set.
	 */
	public static EyouWXPay getInstance() {
		// 如果instance没有初始化，那就初始化一个
        if (instance == null) {
            // 加个锁，如果有多个线程同时进入这个地方合法吗？
            synchronized(EyouWXPay.class) {
                // 再次判断，如果不等于null，证明第一个线程已经初始化过了，第二个及以上的线程就不用再初始化了。
                if (instance == null) {
                    instance = new EyouWXPay();
                }
            }
        }
        return instance;
	}
	
	private static Activity mActivity;
	public void wxpay(final Activity activity,String gmserverid,String gmroleid,String gmuid,
			String gmProductName,String gmAmount,String gmCallbackInfo,String sku,String Ctext) {
		
		final IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity, ZalbeZoUtil.WXAPPID);
		iwxapi.registerApp(ZalbeZoUtil.WXAPPID);
		// If WeChat is missing or too old for payment, the method returns without a message or a
		// request.
		boolean isPaySupported = iwxapi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
		if (isPaySupported) {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("gameid",ZalbeZoUtil.getInstance().GAME_ID);
			param.put("serverid",gmserverid);
			param.put("roleid",gmroleid);
			param.put("uid",gmuid);
			param.put("cp_orderid",gmCallbackInfo);
			param.put("amount",gmAmount);
			param.put("Ctext",Ctext);
			param.put("subject",gmProductName);
			param.put("sku",sku);
			param.put("Mode","");
			param.put("ctype", "");
			// Saved under "amount" because WXBasePayActivity.onResp reads this key when it records
			// a successful payment.
			SharedPreferencesUtils.setParam(activity, "amount", gmAmount);
			EyouHttpUtil.post(wxAppPaySing, param, new EyouCallBack() {

				@Override
				public void onError(Call call, Exception e, int id) {
					Toast.makeText(activity, MResource.getIdByName(activity, "string", "request_order_error"), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onResponse(String response, int id) {
					LogUtil.d("wxpay :"+response);
					JSONObject jo;
					try {
						jo = new JSONObject(response);
						// optString gives "" for a missing key, so a reply without Status does not
						// throw. Any status other than "1" ends the flow silently.
						if (jo.optString("Status").equals("1")) {
							PayReq req = new PayReq();
							req.appId = jo.optString("appid");
							req.partnerId = jo.optString("partnerid");
							req.prepayId = jo.optString("prepayid");
							req.nonceStr = jo.optString("noncestr");
							req.timeStamp = jo.optString("timestamp");
							req.packageValue = jo.optString("package");
							req.sign = jo.optString("sign");
							// Uses the local iwxapi registered above; the iwxapi field is never
							// assigned.
							iwxapi.sendReq(req);
						} 
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(activity, MResource.getIdByName(activity, "string", "request_order_error"), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
