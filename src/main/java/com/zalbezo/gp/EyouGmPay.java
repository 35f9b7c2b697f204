/*
 * Runs Google Play in-app purchases for a game and keeps a local SQLite record of each order until
 * its goods are delivered. googlePlay stores the order fields and queries the inventory. If no
 * owned product is found, a pending row is written on a worker thread, and MyHandler launches the
 * purchase flow once that insert succeeds. A finished purchase has its signed receipt checked by a
 * server, then a delivery request is posted, and finally the purchase is consumed and its row
 * deleted. The host must forward onActivityResult and call onDestroy, and worker threads report
 * back only through MyHandler's message codes.
 */
package com.zalbezo.gp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zalbezo.gp.db.DBDao;
import com.zalbezo.gp.db.DatabaseManager;
import com.zalbezo.gp.listener.OnGooglePayListener;
import com.zalbezo.gp.service.PayListener;
import com.zalbezo.gp.ui.PayDialog;
import com.zalbezo.gp.utils.AESEncode;
import com.zalbezo.gp.utils.EyouCallBack;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.EyouHttpUtil;
import com.zalbezo.gp.utils.IabHelper;
import com.zalbezo.gp.utils.IabResult;
import com.zalbezo.gp.utils.Inventory;
import com.zalbezo.gp.utils.JSONParseUtil;
import com.zalbezo.gp.utils.LanucherMonitor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MD5Utils;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.Purchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌支付入口类
 */
@SuppressLint({"NewApi","ShowToast","HandlerLeak","SimpleDateFormat"})
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class EyouGmPay {
	// Used for toasts, string resources, database setup, the package manager and the package name
	// sent in price queries.
	private Context context;
	// Counts consecutive failed price queries across getPrice's recursive retries and is reset to
	// 0 only on a successful query.
	private int reNum;
	// Notified by onPaySuccess or onBack when a purchase flow ends; either listener may be left
	// null.
	private OnGooglePayListener  onGooglePayListener;
	private PayDialog.OnPayDialogListener onPayDialogListener;
	
	// Becomes true only inside the IabHelper setup callback on success, and googlePlay will not
	// query the inventory until then.
	private boolean iap_is_ok = false;
	// Single slot holding the product id that the PAY_INSERT handler passes to launchPurchaseFlow.
	private String[] skus = new String[1];
	private  IInAppBillingService billingservice;
	
	// Order fields overwritten by each googlePlay call; listeners and database threads read them
	// later, at the time they run.
	private String gameId,coin,sku,  roleId,  sdkUid,  amount, coOrderId,  serverId, product,Ctext;
	
	private Activity activity;
	private Dialog dialog;
	/**@var RC_REQUEST 发起支付*/	
	static final int RC_REQUEST = 10001;	
	/**@var GOOGLE_CHECK_ORDER 查询订单*/
	static final int GOOGLE_CHECK_ORDER = 2000;
	// Unlike the three codes below, this value is not sent to MyHandler anywhere in this class.
	static final int PAYACTIVITY_ALIREQUEST = 1000;
	// PAY_DEL, PAY_UPDATE and PAY_INSERT are posted by database worker threads; the first two end
	// the flow through onBack, and PAY_INSERT launches billing.
	static final int PAY_DEL=10002;
	static final int PAY_UPDATE=10003;
	static final int PAY_INSERT=10004;
	/**@var mHelper 谷歌支付IabHelper对象*/
	IabHelper mHelper;
	
	//谷歌返回参数  回调使用
	/**@var transactionId 谷歌支付订单*/
	private String transactionId="";
	
	/**@var encodeTransactionId 谷歌支付订单加密*/
	private String encodeTransactionId="";
	
	/**@var signture 谷歌支付签名*/
	private String signture="";
	
	/**@var originalJson 谷歌支付原始数据*/
	private String originalJson="";
	
	// Last purchase delivered to mPurchaseFinishedListener; requestResult and the verification
	// callback consume this object, not the local purchase.
	private Purchase mPurchase;
	
	boolean mIsPremium = false;
	boolean mSubscribedToInfiniteGas = false;
	
	// Holds a text label for the latest outcome (bad receipt, delivered, already delivered,
	// blacklist).
	private String googleReason = "";
	
	private MyHandler handler;
	
	//缓存数据库需要参数
	private int payCount;
	// Set to 1 by the constructor and by each purchase result. A value of 1 selects
	// consume-then-delete over a direct delete, and makes updates store encrypted receipt fields.
	private int payStyle;
		
	// Sets up the database singleton before any worker thread asks for it, and marks a payment as
	// in progress through PAY_STATE.
	public EyouGmPay(Context context) {
		this.context=context;
		DatabaseManager.initializeInstance(this.context);
		ZalbeZoUtil.getInstance().PAY_STATE=1;
		payStyle=1;
		init(this.context);
	}

	public void setOnGooglePayListener(OnGooglePayListener onGooglePayListener) {
		this.onGooglePayListener = onGooglePayListener;
	}
	public void setOnPayDialogListener(PayDialog.OnPayDialogListener onPayDialogListener) {
		this.onPayDialogListener = onPayDialogListener;
	}
	
	public interface OnQueryPricesListener{
		public void querySuccess(ArrayList<String> itemPrices);
		public void queryFaile();
	}
	/**
	 * 谷歌支付初始化
	 */
	@SuppressWarnings("deprecation")
	public void init(Context context) {
		// Handler() with no Looper binds to the thread that calls init, so worker-thread messages
		// and the purchase launch run on that thread.
		handler=new MyHandler();
		LogUtil.i("base64EncodedPublicKey=  "+ZalbeZoUtil.getInstance().base64EncodedPublicKey);
		//判断是否安装谷歌商店
		if(isInstallGoogleStore()){
			 mHelper = new IabHelper(context, ZalbeZoUtil.getInstance().base64EncodedPublicKey);
		       //开启支付api的异步设值。  
		     mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		          @Override
					public void onIabSetupFinished(IabResult result) {
		        	  if (result.isSuccess()) {  
		        		     //服务连接成功
		        		  	iap_is_ok=true;
		        	  }
		     }
		});
		}
	}
	/**
	 * 通过批量获取商品价格的方法，失败时最多重试3次
	 * @param sku
	 * @param queryprice
	 */
	public void getPrice(final ArrayList<String> sku, final OnQueryPricesListener queryprice) {
		 // Synchronous binder query in the version-3 API for "inapp" items; on success,
		 // DETAILS_LIST holds one JSON string per known sku.
		 Bundle query = new Bundle();
		 query.putStringArrayList("ITEM_ID_LIST", sku);
		 billingservice=mHelper.getService();
		if (billingservice != null) {
			try {
				Bundle skuDetails = billingservice.getSkuDetails(3, context.getPackageName(), "inapp", query);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
					reNum = 0;
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					queryprice.querySuccess(responseList);
				} else {
					LogUtil.d ("reNum========" + reNum);
					reNum++;
					// Trace: failures raise reNum to 1, 2 and 3, each followed by a retry; the
					// fourth failure makes it 4, and queryFaile is called instead of retrying.
					if (reNum > 3) {
						queryprice.queryFaile();
					} else {
						getPrice(sku,queryprice);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		 }
	}
	
	/**
	 * 查询有多少个未消耗的商品
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					return;
				}
				if (result.isFailure()) {
					LogUtil.v("查询失败 " + result.getMessage());
					Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				// Counts every owned product, not only the requested sku, so any unconsumed item
				// blocks a new purchase.
				List<String> lists = inventory.getAllOwnedSkus();
				int unComsumeSize = lists.size();
				LogUtil.d ("未消耗商品数量：" + unComsumeSize);
				if (unComsumeSize > 0) {
					//有未消耗的订单
					ZalbeZoUtil.getInstance().PAY_STATE=0;
					Toast.makeText(context,context.getResources().getString(MResource.getIdByName(context, "string", "you_have_noconsume_order")), Toast.LENGTH_LONG).show();
					PayListener pUnsend=new PayListener(context);
					pUnsend.payStatusListener(roleId,sdkUid,serverId,Ctext);
				} else if (unComsumeSize == 0) {
					// Writes the pending row with mode "1" and requestStatus "1"; a successful
					// insert posts PAY_INSERT, which opens the billing screen.
					insertDb("1", "before Paying","1","before pay");
				}
			}
	};
	
	/**
	 * 判断当前手机是否安装谷歌商店
	 */
	private boolean isInstallGoogleStore() {
		// Looks for the Play Store package name among all installed packages, and shows a toast
		// when it is absent.
		boolean flag = false;
		List<String> packages = new ArrayList<>();
		List<PackageInfo> appList = getAllApps(context);
		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pinfo = appList.get(i);
			// 获取应用程序的AndroidManifest.xml中的<manifest>标签中的package值。
			packages.add(pinfo.packageName);
		}
		if (!packages.contains("com.android.vending")) {
			try {
				// The makeText overload taking an int uses the resource id found by MResource as
				// the text.
				Toast.makeText(context, MResource.getIdByName(context, "string", "the_device_is_not_installed_google_play_store"), Toast.LENGTH_SHORT).show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			flag= true;
		}
		return flag;
	}
	
	/**
	 * 谷歌支付
	 * @param activity
	 * @param serverId
	 * @param roleid
	 * @param sdkuid 用户渠道Id
	 * @param product  计费点
	 * @param amount
	 * @param coOrderId
	 * @param sku
	 * @param Ctext 
	 */
	public void googlePlay(Activity activity,String serverId,String roleid,String sdkuid,String product,String amount, String coOrderId, String sku,String Ctext){
		LogUtil.d("mHelper" + mHelper);
		this.sku=sku;
		LogUtil.i("sku: "+sku);
		// A null sku leaves skus[0] as it was, so an id from an earlier call can still pass the
		// check below.
		if(sku!=null){
			skus[0]=sku;
		}
		// Game id and currency code are read from the ZalbeZoUtil singleton on each call, not
		// fixed at construction.
		this.gameId=ZalbeZoUtil.getInstance().GAME_ID;
		this.coin=ZalbeZoUtil.getInstance().CURRENCY_CODE;
		this. product=product;
		this.roleId=roleid;
		this.sdkUid=sdkuid;
		this.amount=amount;
		this.coOrderId=coOrderId;
		this.serverId=serverId;
		this.Ctext=Ctext;
		this.activity=activity;
		LogUtil.d("Gameid: "+gameId+ "roleId:"+ roleId+ " sdkUid:"+ sdkUid+ " serverId:"+ serverId+ " coOrderId:"+ coOrderId +" amount:"+ amount+ " product:"+product+  "coin"+coin+"Ctext"+Ctext);
		if (TextUtils.isEmpty(roleId)|| TextUtils.isEmpty(sdkUid) ||TextUtils.isEmpty(serverId)||TextUtils.isEmpty(coOrderId)||TextUtils.isEmpty(amount)) {
			Toast.makeText(context, "请检查参数类型是否正确", Toast.LENGTH_SHORT).show();
		}
		//检查商品
		if(skus[0] == null || "".equals(skus[0])){
			Toast.makeText(context, MResource.getIdByName(context, "string", "params_is_error"), Toast.LENGTH_SHORT).show();
			return;
		}else{
			if (iap_is_ok) {
				// The flow continues asynchronously in mGotInventoryListener.
				mHelper.queryInventoryAsync(mGotInventoryListener); // 调用 查询 方法
				LogUtil.i("调用查询方法");
			} else{
				Toast.makeText(context, MResource.getIdByName(context, "string", "google_play_initialization_failure"),Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 支付回调监听
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtil.i("谷歌支付结果: " + purchase);
			payStyle=1;
			if (purchase != null) {
				// Receipt values are cached for later database updates only when a purchase object
				// exists; otherwise the previous values remain.
				mPurchase = purchase;
				transactionId= purchase.getOrderId();
				signture=purchase.getSignature();
				originalJson=purchase.getOriginalJson();
			}
			if (result.isFailure()) {
				LogUtil.i("response: "+result.getResponse());
				// Only a user cancel with no purchase removes the pending row; paydelDb then posts
				// PAY_DEL, which ends the flow through onBack. Other failures keep the row.
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED && purchase == null) {
					paydelDb(aes(coOrderId));
				}
				if (purchase == null) {
					Toast.makeText(context,result.getMessage(), Toast.LENGTH_SHORT).show();
					LogUtil.i("支付失败 : " + result.getMessage());
					} else {
						int states = purchase.getPurchaseState();
						if (states == 0) {
							Toast.makeText(context,context.getString(MResource.getIdByName(context, "string", "pay_error")) + states, Toast.LENGTH_SHORT).show();
						}else{
							LogUtil.i("其他情况");
							Toast.makeText(context,context.getString(MResource.getIdByName(context, "string", "pay_error"))+ states, Toast.LENGTH_SHORT).show();
						}
					}
			}
			else {
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				// A purchase state of 0 means purchased in the Play billing API; other states are
				// only logged.
				int states = purchase.getPurchaseState();
				LogUtil.i("支付成功  " + states);
				if (states == 0) {
					// Snapshots the order fields so that delivery uses the values that belonged to
					// this purchase, even if googlePlay is called again before the server replies.
					purAmount=amount;
					purProduct=product;
					purSku=sku;
					purCoOrderId=coOrderId;
					purCtext=Ctext;
					googlePay(purchase);
				} else {
					LogUtil.i("其他情况");
				}
			}
		}
	};
	
	/**
	 * 谷歌订单消耗_回调
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	     @Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.v("PayActivity 消费结果 " + result.getMessage());
			LogUtil.i("正常支付：  消费是否成功 ： " + result.isSuccess());
	         if (result.isSuccess()){
	        	 delDb(aes(coOrderId));
	        	 LogUtil.v("PayActivity 消费成功");
	         }else{
	        	 LogUtil.v("PayActivity 消费失败");
	         }
	    }
	};
	
	// Order values captured at the moment of a successful purchase and sent by payCallback.
	private String  purAmount="",purProduct="",purSku="",purCoOrderId="",purCtext="";
	/**
	 * 谷歌_在线订单检测
	 * @param purchase
	 */
	private void googlePay(final Purchase purchase){
		if(purchase==null){
			LogUtil.i("正常支付： 查询谷歌订单是否正确，purchase为空 ");
		}else{
			LogUtil.v("检查谷歌订单是否正确");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("signture", purchase.getSignature());
			params.put("data", purchase.getOriginalJson());
			params.put("key", ZalbeZoUtil.getInstance().base64EncodedPublicKey);
			/**
			 * 服务器返回值：
			 * 1为成功
			 * 0为订单不正确
			 */
			EyouHttpUtil.post(ZalbeZoUtil.getInstance().GOOGLE_ORDER_CHECK, params, new EyouCallBack(){
				@Override
				public void onResponse(String response, int id) {
					try {
						String status = new JSONObject(response).optString("status");
						if ("0".equals(status)) {
							Toast.makeText(context,MResource.getIdByName(context, "string", "link_error"),Toast.LENGTH_SHORT).show();
							LogUtil.d ("谷歌订单不正确");
							googleReason="链接错误(刷单原因)";
							if (mHelper != null && mPurchase != null) {
								LogUtil.d ("states 0 执行消耗之前 ");
								mHelper.consumeAsync(mPurchase,mConsumeFinishedListener);
								LogUtil.d ("states 0 执行消耗之后 ");
							}
						} else if("1".equals(status)){
							LogUtil.d ("谷歌订单正确");
							if (purchase != null) {
								// requestStatus "2" marks the row as paid but not yet delivered;
								// updateDb encrypts coOrderId itself to find the row.
								updateDb(coOrderId,roleId,sdkUid,"1","isPaying","2","谷歌支付完成，准备请求服务器发送元宝");
							}
							// Starts the retry budget that payCallback's onError counts against.
							payCount=1;
							payCallback(1,purchase);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					LogUtil.i("检查谷歌订单网络连接错误");
					if (mPurchase != null) {
						// requestStatus "3" keeps the row with its receipt fields, leaving the
						// purchase unconsumed; this update also posts PAY_UPDATE, which calls
						// onBack.
						exceptionupdateDb(coOrderId, roleId,
								sdkUid, "1", "isPaying","3","检查订单网络异常");
					}
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					Toast.makeText(context,
							MResource.getIdByName(context, "string", "network_error_and_you_have_unconsumed_order"), Toast.LENGTH_LONG).show();
				}
			});
		}
				
	}
	
	
	//支付回调
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	 if (mHelper == null){
	    		 return ;
	    	 }
		     if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {  
		         //谷歌支付结果回调，是否处理成功
		     }
	 }

	// Afterwards mHelper is null, so onActivityResult and the inventory listener return early.
	public void onDestroy() {
		ZalbeZoUtil.getInstance().PAY_STATE=0;
		if (mHelper != null) 
			mHelper.dispose();
		mHelper = null;
	}
	
	/**
	 * 获取手机上已安装的全部应用
	 */
	public static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		List<PackageInfo> paklist = context.getPackageManager()
				.getInstalledPackages(0);

		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			apps.add(pak);
		}
		return apps;
	}
	
	/**
	 * 谷歌_回调，通知服务器发货，网络失败时重试
	 * @param payMode  支付方式
	 * @param purchase  谷歌订单
	 */
	private void payCallback(int payMode,final Purchase purchase){
		if(purSku==null&&purSku.equals("")){
			purSku=sku;
			purProduct=product;
			purAmount= amount;
			purCoOrderId=coOrderId;
			purCtext=Ctext;
			LogUtil.d("purSku:"+purSku);
		}
		LogUtil.d("purSku====================sku:"+purSku);
		LogUtil.d("purchase ==================sku:"+purchase.getSku());
		
		HashMap<String, String> dataMap = new HashMap<String, String>();

		// Success is always "1" and Isfix is always "0"; Sku and Gorid come from the Play
		// purchase, Uid carries roleId, and Lnid carries sdkUid.
		dataMap.put("Success", "1");
		dataMap.put("Mode", String.valueOf(payMode));
		dataMap.put("Coin", coin);
		dataMap.put("Product",purProduct);
		dataMap.put("Uid", roleId);
		dataMap.put("Amount", purAmount);
		dataMap.put("Coorderid", purCoOrderId);
		dataMap.put("Sku", purchase.getSku());
		dataMap.put("Lnid", sdkUid);
		dataMap.put("Client_id", gameId);
		dataMap.put("Isfix", "0");
		dataMap.put("Gorid", purchase.getOrderId());
		dataMap.put("ServerId", serverId);
		// Ctext uses the current field, unlike Product, Amount and Coorderid, which use the
		// snapshot.
		dataMap.put("Ctext", Ctext);
		LogUtil.v("ServerId: "+serverId);
		String Orderinfo=ZalbeZoUtil.spliceParam(dataMap);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Orderinfo", Orderinfo);
		EyouHttpUtil.post(ZalbeZoUtil.getInstance().SECOND_REQUEST, params, new EyouCallBack() {
			
			@Override
			public void onResponse(String response, int id) {
				requestResult(response);
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtil.d("SECOND_REQUEST"+ " Call" + call+ "Exception "+e.toString()+ "id "+id);
				
				LogUtil.d("支付成功，提交服务器失败,尝试补单");
				Toast.makeText(context,MResource.getIdByName(context, "string", "network_error_request_again"),Toast.LENGTH_LONG).show();
				// Trace with payCount starting at 1: the first and second errors each repost and
				// raise it to 2 and then 3, and the third error only shows the final network
				// toast.
				if (payCount < 3) {
					if (purchase != null) {
						payCallback(payStyle,purchase);
					}
					payCount++;
				}else{
					Toast.makeText(context,MResource.getIdByName(context, "string", "request_network_error"),Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * 	https支付请求结果回调
	 */
	private void requestResult(String res){
		
		// An empty reply counts as a failed delivery; the row and the purchase are both kept.
		if (res == null || "".equals(res.trim())) {
			Toast.makeText(context, MResource.getIdByName(context, "string", "request_order_error"), Toast.LENGTH_LONG).show();
			onBack();
			return;
		}
		LogUtil.v("payStyle: "+payStyle);
		LogUtil.v("服务器返回数据 : " + res);
		try {
			JSONObject jo = new JSONObject(res);
			HashMap<String, String> payStatus = JSONParseUtil.requestParse(jo);
			// On delivery success, payStyle 1 consumes the purchase, and the row is then deleted
			// in mConsumeFinishedListener; any other payStyle deletes the row and calls onBack
			// right away.
			if (payStatus.get("Status").equals("1")) {
				Toast.makeText(context,
						MResource.getIdByName(context, "string", "successful_recharge"), Toast.LENGTH_SHORT).show();
				googleReason = "充值发货成功";
				LanucherMonitor.getInstance().payTrack(context, roleId+"_" +serverId+"_"+ sdkUid, amount, "googlePay");
				if(payStyle==1){
					LogUtil.v("请求成功    mPurchase是否为空: "+(mPurchase==null));
					LogUtil.v("请求成功    mHelper是否为空: "+(mHelper==null));
					if (mHelper != null && mPurchase != null) {	
						// Consumption needs a developer payload; with none, the purchase stays
						// owned and the row stays.
						if (verifyDeveloperPayload(mPurchase)) {
							mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
						}
					}	
				}else{
					delDb(aes(coOrderId));
					onBack();
				}
				
				// Reported as success whether or not the consume above was started.
				onPaySuccess();
			}  else if (payStatus.get("Code").equals("401")) {
				Toast.makeText(context, "" + payStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("参数缺失");
				onBack();
			} else if (payStatus.get("Code").equals("402")) {
				Toast.makeText(context, "" + payStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("解密失败");
				onBack();
			} else if (payStatus.get("Code").equals("403")) {
				Toast.makeText(context, "" + payStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("推送失败 (服务器端)");
				onBack();
			} else if (payStatus.get("Code").equals("406")) {
				Toast.makeText(context, "" + payStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("解密失败 (缺少参数)");
				onBack();
			} else if (payStatus.get("Code").equals("407")) {
				Toast.makeText(context, "" + payStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("订单产生失败");
				onBack();
			} else if (payStatus.get("Code").equals("409")) {
				// 409 means the goods were already delivered, so the purchase is consumed as on
				// success, but onPaySuccess is not called.
				Toast.makeText(context, "" + payStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("服务端已加过元宝");
				googleReason = "服务端已加过元宝";
				if(payStyle==1){
					if (mHelper != null && mPurchase != null) {	
						LogUtil.i("执行consumeAsync 之前");
						mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
						LogUtil.i("执行consumeAsync 之后");
					}
				}else{
					delDb(aes(coOrderId));
					onBack();
				}
				
			} else if (payStatus.get("Code").equals("466")) {
				Toast.makeText(context, "" + payStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("黑名单支付失败");
				googleReason="黑名单";	
				if(payStyle==1){
					if (mHelper != null && mPurchase != null) {	
						LogUtil.i("执行consumeAsync 之前");
						mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
						LogUtil.i("执行consumeAsync 之后");
					}
				}else{
					delDb(aes(coOrderId));
					onBack();
				}
			} else {
				onBack();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs for every outcome, including parse exceptions, so the progress dialog never
			// stays open after a reply.
			if (dialog != null) {
				 if(dialog.isShowing()){  
	                 dialog.dismiss();  
	             }  
				 }
		}
	}
	
	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if(payload!=null){
        	return true;
        }
        return false;
    }
	
    /**
     * 异步插入订单数据
     */
    private void insertDb(final String mode,final String ispay,final String requestStatus,final String reason) {
		new Thread() {
			public void run() {
				super.run();
				ContentValues contentValues = new ContentValues();
				contentValues.put("uid", roleId);
				contentValues.put("lnid", sdkUid);
				String aescoOrderId = aes(coOrderId);
				contentValues.put("coorderid",aescoOrderId);
				// encode_coorderid, the MD5 of the AES-encrypted order id, is the key that delDb,
				// paydelDb and the update methods use to find this row.
				contentValues.put("encode_coorderid", MD5Utils.md5Sign(aescoOrderId));
				contentValues.put("mode",mode);
				contentValues.put("coin",coin);
				contentValues.put("product",product);
				// Amount is encrypted, but the transaction fields are stored as they are: the
				// cached values from the previous purchase, or "" before any purchase.
				contentValues.put("amount", aes(amount));
				contentValues.put("sku",sku);
				contentValues.put("clientid",gameId);
				contentValues.put("serverid",serverId);
				contentValues.put("isPayment",ispay);
				contentValues.put("requestStatus", requestStatus);
				contentValues.put("reason",reason);	
				contentValues.put("transaction_id", transactionId);
				contentValues.put("encode_transaction_id",encodeTransactionId);
				contentValues.put("originaljson", originalJson);
				contentValues.put("signture", signture);
				contentValues.put("Ctext", Ctext);
				Calendar c = Calendar.getInstance();
		        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String date = df.format(c.getTime());
				contentValues.put("current_time", date);
				// Each worker opens and then closes the database through DatabaseManager, so opens
				// and closes stay paired per thread.
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				long insert = DBDao.insertPay(db, contentValues);
				if (insert > 0) {
					LogUtil.i("插入数据库成功: " + insert);
					// Only a successful insert launches billing; a failed insert ends silently,
					// with no purchase started.
					handler.sendEmptyMessage(PAY_INSERT);
				} else {
					LogUtil.i("插入数据库失败");
				}
				DatabaseManager.getInstance().closeDatabase();
			};
		}.start();
	}
    /**
     * 异步删除数据
     * @param coorderid
     */
    private void delDb(final String coorderid) {
    	
		new Thread() {
			public void run() {
				super.run();
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				int del = DBDao.delPay(db, MD5Utils.md5Sign(coorderid));
				if (del > 0) {
					LogUtil.i("删除数据成功: " + del);
				} else {
					LogUtil.i("删除数据库失败: ");
				}
				DatabaseManager.getInstance().closeDatabase();
			};
		}.start();
	}
    /**
     * 异步删除数据，完成后通知关闭支付
     * @param coorderid
     */
    private void paydelDb(final String coorderid) {
    	
		new Thread() {
			public void run() {
				super.run();
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				int del = DBDao.delPay(db, MD5Utils.md5Sign(coorderid));
				if (del > 0) {
					LogUtil.i("删除数据成功: " + del);
				} else {
					LogUtil.i("删除数据库失败: ");
				}
				DatabaseManager.getInstance().closeDatabase();
					handler.sendEmptyMessage(PAY_DEL);
			};
		}.start();
	}
    
    /**
     * 异步修改数据
     * @param coorderid
     */
    private void updateDb(final String coorderid,final String uid,final String lnid,final String mode,final String ispay,final String requestStatus,final String reason) {
    	
		new Thread() {
			public void run() {
				super.run();
				ContentValues updateValues = new ContentValues();
				updateValues.put("mode",mode);
				updateValues.put("isPayment",ispay);
				updateValues.put("requestStatus", requestStatus);
				updateValues.put("reason",reason);	
				// For payStyle 1, the receipt fields are stored encrypted, together with the MD5
				// of the encrypted transaction id.
				if(payStyle==1){
					String aes_transactionId=aes(transactionId);
					updateValues.put("transaction_id", aes_transactionId);
					updateValues.put("encode_transaction_id",MD5Utils.md5Sign(aes_transactionId));
					updateValues.put("originaljson", aes(originalJson));
					updateValues.put("signture", aes(signture));
				}
				Calendar c = Calendar.getInstance();
		        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String date = df.format(c.getTime());
				updateValues.put("current_time", date);
				
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				int update = DBDao.updataPayResult(db, updateValues,new String[] { uid, lnid, MD5Utils.md5Sign(aes(coorderid)) });
				if (update > 0) {
					LogUtil.i("修改数据成功: " + update);
				} else {
					LogUtil.i("修改数据库失败: ");
				}
				DatabaseManager.getInstance().closeDatabase();
			};
		}.start();
	}
			
    /**
     * 异步修改数据，完成后通知关闭支付
     * @param coorderid
     */
    private void exceptionupdateDb(final String coorderid,final String uid,final String lnid,final String mode,final String ispay,final String requestStatus,final String reason) {
    	
		new Thread() {
			public void run() {
				super.run();
				ContentValues updateValues = new ContentValues();
				updateValues.put("mode",mode);
				updateValues.put("isPayment",ispay);
				updateValues.put("requestStatus", requestStatus);
				updateValues.put("reason",reason);	
				
				if(payStyle==1){
					String aes_transactionId=aes(transactionId);
					updateValues.put("transaction_id", aes_transactionId);
					updateValues.put("encode_transaction_id",MD5Utils.md5Sign(aes_transactionId));
					updateValues.put("originaljson", aes(originalJson));
					updateValues.put("signture", aes(signture));
				}
				Calendar c = Calendar.getInstance();
		        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String date = df.format(c.getTime());
				updateValues.put("current_time", date);
				
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				int update = DBDao.updataPayResult(db, updateValues,new String[] { uid, lnid, MD5Utils.md5Sign(aes(coorderid)) });
				if (update > 0) {
					LogUtil.i("修改数据成功: " + update);
				} else {
					LogUtil.i("修改数据库失败: ");
				}
				DatabaseManager.getInstance().closeDatabase();
					handler.sendEmptyMessage(PAY_UPDATE);
			};
			
		}.start();
	}
    
    // Returns "" when encryption throws, so callers then hash or store an empty value.
    private String aes(String coorderid){
    	String enc="";
    	try {
    		AESEncode aes=new AESEncode();
			enc= aes.encrypt(coorderid);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return enc;
    }
    
	// Reports success to both listeners if they are set.
	private void onPaySuccess() {
		if(onGooglePayListener!=null) onGooglePayListener.onSuccess();
		if(onPayDialogListener!=null) onPayDialogListener.onclose();
	}
	
	// Dismisses the dialog first, then reports failure and closes the pay dialog through the
	// listeners.
	private void onBack() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if(onGooglePayListener!=null) onGooglePayListener.onFaile();
		if(onPayDialogListener!=null) onPayDialogListener.onclose();
	}
	
    // Runs on the thread where init ran; the codes it handles are listed below.
    class MyHandler extends Handler{
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Code 0 treats the receipt as invalid and consumes the cached purchase without
			// delivery, as verification status "0" does.
			case 0:
				LogUtil.i("链接错误 ");
				Toast.makeText(context,MResource.getIdByName(context, "string", "link_error"), Toast.LENGTH_SHORT).show();
				LogUtil.i("正常支付:链接错误  ");

				googleReason="链接错误(刷单原因)";
				if (mHelper != null && mPurchase != null) {
					LogUtil.e("states 0 执行消耗之前 ");
					mHelper.consumeAsync(mPurchase,mConsumeFinishedListener);
					LogUtil.e("states 0 执行消耗之后 ");
				}
				break;
			// Marks the row as a network failure during the receipt check when msg.obj carries a
			// purchase, then closes the dialog.
			case GOOGLE_CHECK_ORDER:
				LogUtil.i("检查谷歌订单网络连接错误");
				Purchase purchase=(Purchase) msg.obj;
				if (purchase != null) {
					exceptionupdateDb(coOrderId, roleId,
							sdkUid , "1", "isPaying","3","检查订单网络异常");
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(context,
						MResource.getIdByName(context, "string", "network_error_and_you_have_unconsumed_order"), Toast.LENGTH_LONG).show();
				
				break;
			// Code 1 does the same as verification status "1": it marks the row as paid and starts
			// delivery with a fresh retry budget.
			case 1:
				Purchase checkedPurchase=(Purchase) msg.obj;
				if (checkedPurchase != null) {
					updateDb(coOrderId,roleId,sdkUid,"1","isPaying","2","谷歌支付完成，准备请求服务器发送元宝");
				}
				payCount=1;
				payCallback(1,checkedPurchase);
				break;
			// Code 2 shows the string in msg.obj and closes the dialog.
			case 2:
				String code=(String)msg.obj;
				Toast.makeText(context, code, Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case 4://请求结果回调
				requestResult((String)msg.obj);
				break;
			// Code 5 retries delivery while payCount is below 3; after that, the row is marked
			// requestStatus "3" with mode payStyle, which also posts PAY_UPDATE.
			case 5:
				LogUtil.i("提交数据网络连接错误，正在重新请求");
				Toast.makeText(context,MResource.getIdByName(context, "string", "network_error_request_again"),Toast.LENGTH_LONG).show();
				if (payCount < 3) {
					payCallback(payStyle,(Purchase) msg.obj);
					payCount++;
				}else{
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();  
		             }  
					LogUtil.i("已经支付成功，但由于网络连接不成功，导致没有加元宝");
					Toast.makeText(context,MResource.getIdByName(context, "string", "request_network_error"),Toast.LENGTH_LONG).show();
					exceptionupdateDb(coOrderId, roleId,
							sdkUid, String.valueOf(payStyle), "isPaying","3","提交服务器请求发货网络连接异常");
				}
				break;
			case PAY_DEL:
			case PAY_UPDATE:
				onBack();
				break;	
			// Opens the Play purchase screen for skus[0] once the pending row exists; an exception
			// during launch shows the checking-unconsumed-order toast instead.
			case PAY_INSERT:
				if (payStyle == 1) {
					try {
						mHelper.launchPurchaseFlow(activity, skus[0], RC_REQUEST,mPurchaseFinishedListener);
					} catch (Exception e) {
						try {
							Toast.makeText(context,MResource.getIdByName(context, "string", "checking_unconsume_order"),Toast.LENGTH_LONG).show();
						} catch (Resources.NotFoundException e1) {
							e1.printStackTrace();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						e.printStackTrace();
					}
				}
			break;
			default:
				break;
			}
		}
    }
}
