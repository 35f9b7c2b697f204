/*
 * Offers a choice of payment method for one order and starts the chosen method with the order
 * fields given to the constructor. Building the dialog with those fields shows it at once. A
 * Google Play tap leaves the dialog open until EyouGmPay calls onclose. A WeChat or Alipay tap
 * closes it right after the payment is started. The Alipay outcome goes to whatever listener
 * setOnAliPayListener stored before the tap.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalbezo.gp.EyouAliPay;
import com.zalbezo.gp.EyouGmPay;
import com.zalbezo.gp.EyouWXPay;
import com.zalbezo.gp.listener.OnAliPayListener;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

public class PayDialog implements View.OnClickListener{
	private Activity mActivity;
	private String googlesku;
	private String sdkUid;
	private String coOrderId;
	private String roleId;
	private String product;
	private String amount;
	private String gameId;
	private String coin;
	private String ctext;
	private String serverId;
	private Dialog mDialog;
	private OnAliPayListener onAliPayListener;
	
	private TextView tvGooglePay;
	private TextView tvWxPay;
	private TextView tvAlipay;
	private EyouGmPay googlePay;
	
	private OnPayDialogListener onPayDialogListener;
	/**
	 * Read at click time, so it must be set before the Alipay option is tapped; otherwise null is
	 * passed on to EyouAliPay.
	 */
	public void setOnAliPayListener(OnAliPayListener onAliPayListener) {
		this.onAliPayListener = onAliPayListener;
	}
	/**
	 * Leaves every field null and creates no dialog; dialogClose is then a no-op.
	 */
	public PayDialog() {
		
	}
	public PayDialog(Activity activity,String serverid,String roleid,String sdkuid,String gmproduct,String gmAmount
			,String gmCallbackinfo,String sku,String Ctext,EyouGmPay googlePay) {
		mActivity = activity;
		googlesku = sku;
		product = gmproduct;
		roleId = roleid;
		sdkUid = sdkuid;
		amount = gmAmount;
		coOrderId = gmCallbackinfo;
		ctext = Ctext;
		serverId = serverid;
		// gameId and coin are read once here and used only in the log line below.
		gameId = ZalbeZoUtil.getInstance().GAME_ID;
		coin = ZalbeZoUtil.getInstance().CURRENCY_CODE;
		this.googlePay = googlePay;
		LogUtil.d("PayDialog "+" Gameid: "+gameId+"roleId:"+roleId+" sdkUid:"+sdkUid+" serverId:"+serverId
				+" coOrderId:"+coOrderId+" amount:"+amount+" product:"+gmproduct+"coin"+coin+"Ctext"+ctext);
		// The dialog is shown from inside the constructor, so creating a PayDialog is enough to
		// display it.
		initUI();
	}
	
	public void initUI() {
		mDialog = new Dialog(mActivity, MResource.getIdByName(mActivity, "style", "pay_dialog"));
		mDialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(mActivity, "style", "dialogAnim");
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above the next one.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(MResource.getIdByName(mActivity, "layout", "dialog_pay_layout"));
        
        // Views are found by resource name; if the layout lacks one of these ids, findViewById
        // returns null and setOnClickListener throws.
        tvGooglePay = mDialog.findViewById(MResource.getIdByName(mActivity, "id", "tv_googlepay"));
        tvWxPay = mDialog.findViewById(MResource.getIdByName(mActivity, "id", "tv_wxpay"));
        tvAlipay = mDialog.findViewById(MResource.getIdByName(mActivity, "id", "tv_alipay"));
        tvGooglePay.setOnClickListener(this);
        tvWxPay.setOnClickListener(this);
        tvAlipay.setOnClickListener(this);
        mDialog.show();
	}

	@Override
	public void onClick(View v) {
		// The tapped view is matched by looking up each resource id by name on every click.
		if (v.getId() == MResource.getIdByName(mActivity, "id", "tv_googlepay")) {
			googlePay.googlePlay(mActivity,serverId,roleId,sdkUid,product,amount,coOrderId,googlesku,ctext);
			// The dialog stays open here and closes only when EyouGmPay invokes onclose on this
			// listener.
			googlePay.setOnPayDialogListener(new OnPayDialogListener() {
				@Override
				public void onclose() {
					dialogClose();
				}
			});
	    }else if (v.getId() == MResource.getIdByName(mActivity, "id", "tv_wxpay")) {
	    	EyouWXPay.getInstance().wxpay(mActivity,serverId,roleId,sdkUid,product,amount,coOrderId,googlesku,ctext);
	    	// wxpay returns before its HTTP reply arrives, so the dialog closes even if the order
	    	// request later fails.
	    	dialogClose();
	    }else if (v.getId() == MResource.getIdByName(mActivity, "id", "tv_alipay")) {
	    	// A fresh EyouAliPay is built for each tap, carrying the same order fields as the
	    	// other two methods.
	    	EyouAliPay eyouAliPay = new EyouAliPay(mActivity,serverId,roleId,sdkUid,product,amount,coOrderId,googlesku,ctext);
	    	eyouAliPay.setOnAliPayListener(onAliPayListener);
	    	eyouAliPay.payV2();
	    	dialogClose();
	    }
	}
	
	public void dialogClose() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	/**
	 * Implemented here for EyouGmPay, so it can tell the dialog when to close.
	 */
	public interface OnPayDialogListener {
		public void onclose();
	}

}
