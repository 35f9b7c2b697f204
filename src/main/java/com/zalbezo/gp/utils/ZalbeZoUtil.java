package com.zalbezo.gp.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's settings: game, currency, Play public key and the server URLs. The fields are plain
 * settings, so a run can point the URLs at another server.
 */
public class ZalbeZoUtil {
	public static String WXAPPID = "wx0000000000000000";

	private static ZalbeZoUtil instance;

	/** 1 while a Google Play payment may start, 0 while unconsumed orders are being sent again. */
	public int PAY_STATE = 0;
	public String base64EncodedPublicKey = "";
	public String GAME_ID = "1";
	public String CURRENCY_CODE = "USD";
	public String AES_KEY = "zanziil6pc9xui31";
	public String AES_IV = "zalbezo00gp0iv16";

	public String LOGIN_URL = "https://sdk.payhost.example/login.php";
	public String SERVICE_INFO = "https://sdk.payhost.example/serviceInfo.php";
	public String FB_QUANTITY = "https://sdk.payhost.example/fbQuantity.php";
	public String FB_GIFT = "https://sdk.payhost.example/fbGift.php";
	public String MORE_PAY = "https://sdk.payhost.example/morePay.php";
	public String GOOGLE_ORDER_CHECK = "https://sdk.payhost.example/googleOrderCheck.php";
	public String SECOND_REQUEST = "https://sdk.payhost.example/googleDeliver.php";
	public String ALIPAY_SIGN = "https://sdk.payhost.example/aliPaySign.php";
	public String PAY_TRACK = "https://sdk.payhost.example/payTrack.php";

	public static synchronized ZalbeZoUtil getInstance() {
		if (instance == null) {
			instance = new ZalbeZoUtil();
		}
		return instance;
	}

	/**
	 * The order map as one Orderinfo text for the server: "key=value" pairs joined with "&" in key
	 * order, then encrypted with AESEncode.
	 */
	public static String spliceParam(Map<String, String> map) {
		StringBuilder b = new StringBuilder();
		// TreeMap sorts keys in String order, so the text is the same whatever the map's order:
		// {Sku=gem60, Amount=6} gives "Amount=6&Sku=gem60". A null key makes TreeMap throw.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(map).entrySet()) {
			if (b.length() > 0) {
				b.append('&');
			}
			// A null value is sent empty, as "Ctext=".
			b.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
		}
		try {
			return new AESEncode().encrypt(b.toString());
		} catch (Exception e) {
			LogUtil.e("spliceParam: " + e);
			return "";
		}
	}
}
