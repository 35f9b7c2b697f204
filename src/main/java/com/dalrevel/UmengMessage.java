/*
 * Registers with the Umeng push service: init stores the activity, enables the push agent, reports
 * app start, and logs the device registration id it reads back.
 */
package com.dalrevel;

import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import org.cocos2dx.lib.Cocos2dxActivity;

public class UmengMessage {
	private static Cocos2dxActivity activity = null;
	
	public static void init(Cocos2dxActivity ac) {
		activity = ac;
		PushAgent mPushAgent = PushAgent.getInstance(activity);
		mPushAgent.enable();
		mPushAgent.onAppStart();
        String device_token = UmengRegistrar.getRegistrationId(activity);
        Log.d("UmengMessage", "device token: " + device_token);
	}
}
