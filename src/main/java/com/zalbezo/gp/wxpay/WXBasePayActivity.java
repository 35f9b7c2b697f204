/*
 * Base activity that receives WeChat's result intents and turns payment responses into three
 * subclass hooks. On create and on each new intent, it passes the intent to the WeChat API, which
 * calls back onReq or onResp. For a pay response, success first records a payment event using the
 * amount saved by EyouWXPay, then calls onWXSuccess. Cancel and general error call their own
 * hooks. In each of these three cases the activity then finishes.
 */
package com.zalbezo.gp.wxpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LanucherMonitor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class WXBasePayActivity extends Activity implements IWXAPIEventHandler {


    private IWXAPI mWxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("WXBasePayActivity onCreat");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWxApi = WXAPIFactory.createWXAPI(this, ZalbeZoUtil.WXAPPID, false);
        mWxApi.registerApp(ZalbeZoUtil.WXAPPID);
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent returns the newest result rather
        // than the one the activity was created with.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    /**
     * Incoming requests from WeChat are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        LogUtil.d("onPayFinish, errCode = " + baseResp.errCode);

        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if(baseResp.errCode == BaseResp.ErrCode.ERR_OK){
            	// Reads the amount that EyouWXPay.wxpay saved, or "0" if none was ever stored.
            	LanucherMonitor.getInstance().payTrack(this, "", (String)SharedPreferencesUtils.getParam(this, "amount", "0"), "wxPay");
                onWXSuccess(baseResp.errStr);
                finish();
            }else if(baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
                onWXCancel(baseResp.errStr);
                finish();
            }else if(baseResp.errCode == BaseResp.ErrCode.ERR_COMM){
                onWXFail(baseResp.errStr,String.valueOf(baseResp.errCode));
                finish();
            }
            // Any error code other than the three above calls no hook and leaves the activity
            // open; it is only logged here.
            LogUtil.d(baseResp.errStr+"  tran:" + baseResp.transaction+" code:"+baseResp.errCode);
        }
    }

    protected abstract void onWXSuccess(String response);

    protected abstract void onWXFail(String response, String errorCode);

    protected abstract void onWXCancel(String response);
}
