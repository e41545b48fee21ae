/*
 * Holds the app's process-wide state as public static fields and turns it into server endpoints.
 * getUserInfo loads the fields from the default shared preferences, and saveUserInfo writes most
 * of them back. A non-empty "server" preference rebases all three base URLs, so getUserInfo must
 * run before the path builders for that override to take effect. Each path method appends a script
 * name to iServiceUrlNormalPRO at call time, so it follows any later change to that field. The
 * remaining helpers normalise phone numbers, split on a literal delimiter and check connectivity.
 */
package com.valrotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局变量、用户信息与服务器地址
 */
public class Common {

	private static final String TAG = "Common";
	public static final String INTENT_COME_FROME = "come_from";

	// 服务器地址：偏好设置 "server" 可把所有地址指向另一台服务器
	public static String iServiceUrlNormalPRO = "http://203.0.113.10:8008/lyb/tel/";
	public static String iServiceUrlAdert = "http://203.0.113.10:8008/lyb/adert/";
	public static String iMobileSegmentUrl = "https://tcc.taobao.com/cc/json/mobile_tel_segment.htm?tel=";

	// 用户信息
	public static String iMyPhoneNumber = "";
	public static String iAccount = "";
	public static String iPassword = "";
	public static String iCertification = "";
	public static String iCarAccount = "";
	/**
	 * Sent as softid in the binding request and folded into that request's md5 field.
	 */
	public static String iAgentId = "6612";
	public static String iMultiAgent = "0";
	/**
	 * File name that DownLoadAPK writes the downloaded package to, in the external storage root.
	 */
	public static String iAPKName = "mimi6612.apk";
	/**
	 * Replaced by the installed package's versionCode in getUserInfo; it stays 1 if that lookup
	 * throws.
	 */
	public static int iVersionCode = 1;

	// 呼叫
	public static String iCallName = "";
	public static String iCallNumber = "";
	public static String iZone = "";
	public static int iShowOrHidePhone = 0;
	public static boolean iIsCalling = false;
	public static boolean iEndCallUIFlag = false;
	public static boolean iShowAutoAnswer = false;
	public static boolean iIsHasAD = false;
	public static double g_Singnal = 0;

	// 系统设置
	public static String serviceTel = "";
	public static String iWeiShopUrl = "";
	public static String iWeiShopName = "";
	public static String iOfficeWebUrl = "";
	public static String iSecondAgent = "";
	public static String iBycontent = "";
	public static String iQrcode = "";
	public static int iShowMin = 0;
	public static float iRate = 0;
	public static int iBaoyue = 0;
	public static int iSubTitle = 0;
	public static int iRechargSetting = 0;
	/**
	 * 0 when the desktopfloat preference is on and 1 when it is off. The missing key reads as
	 * true, so the default is 0.
	 */
	public static int iDesktopFloat = 0;
	public static int iCallbackNumberVer = 0;
	public static int iGridDataVes = 0;
	public static int iWidthPixels = 0;
	public static int iheightPixels = 0;

	/** 3 表示网络已连接 */
	public static int isConnNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network, so the method returns 0 instead of
		// throwing; 3 is the only other result.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return 3;
		}
		return 0;
	}

	public static int isConnectingToInternet(Context context) {
		return isConnNetWork(context);
	}

	/** 读取用户信息与设置 */
	public static void getUserInfo(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String server = sp.getString("server", "");
		if (server.length() != 0) {
			iServiceUrlNormalPRO = server + "/lyb/tel/";
			iServiceUrlAdert = server + "/lyb/adert/";
			iMobileSegmentUrl = server + "/cc/json/mobile_tel_segment.htm?tel=";
		}
		iMyPhoneNumber = sp.getString("mobile", "");
		iAccount = sp.getString("account", "");
		iPassword = sp.getString("password", "");
		iCertification = sp.getString("cert", "");
		iCallbackNumberVer = sp.getInt("callbackNumberVer", 0);
		iGridDataVes = sp.getInt("gridDataVer", 0);
		serviceTel = sp.getString("phone", "");
		iWeiShopUrl = sp.getString("weishopUrl", "");
		iWeiShopName = sp.getString("weishopName", "");
		iOfficeWebUrl = sp.getString("officeweb", "");
		iSecondAgent = sp.getString("agentAd", "");
		iMultiAgent = sp.getString("multiAgent", "0");
		iBycontent = sp.getString("bycontent", "");
		iQrcode = sp.getString("qrcode", "");
		iShowMin = sp.getInt("showMin", 0);
		iRate = sp.getFloat("rate", 0);
		iBaoyue = sp.getInt("baoyue", 0);
		iSubTitle = sp.getInt("subtitle", 0);
		iRechargSetting = sp.getInt("recharge", 0);
		// 设置界面的选项
		iZone = sp.getString("zone", "");
		iShowOrHidePhone = Integer.parseInt(sp.getString("showorhidephone", "0"));
		iDesktopFloat = sp.getBoolean("desktopfloat", true) ? 0 : 1;
		// Any failure here only prints the trace and leaves iVersionCode at its previous value.
		try {
			iVersionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 保存用户信息 */
	public static void saveUserInfo(Context context) {
		// commit writes synchronously. zone, showorhidephone, desktopfloat and server are not
		// written here, so they keep whatever was stored elsewhere.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("mobile", iMyPhoneNumber)
				.putString("account", iAccount)
				.putString("password", iPassword)
				.putString("cert", iCertification)
				.putInt("callbackNumberVer", iCallbackNumberVer)
				.putInt("gridDataVer", iGridDataVes)
				.putString("phone", serviceTel)
				.putString("weishopUrl", iWeiShopUrl)
				.putString("weishopName", iWeiShopName)
				.putString("officeweb", iOfficeWebUrl)
				.putString("agentAd", iSecondAgent)
				.putString("multiAgent", iMultiAgent)
				.putString("bycontent", iBycontent)
				.putString("qrcode", iQrcode)
				.putInt("showMin", iShowMin)
				.putFloat("rate", iRate)
				.putInt("baoyue", iBaoyue)
				.putInt("subtitle", iSubTitle)
				.putInt("recharge", iRechargSetting)
				.commit();
	}

	public static void androidOsInfo() {
		Log.i(TAG, "model = " + Build.MODEL + ", sdk = " + Build.VERSION.SDK_INT);
	}

	/** 去掉号码中的空格、横线等字符及国家码 +86 */
	public static String analysePhoneNumber(String number) {
		// Keeps only digits and plus signs, so "+86 138-0000-0000" becomes "+8613800000000"; null
		// becomes empty. Only a leading +86 or 0086 is stripped, giving "13800000000". Any other
		// plus sign is then dropped, so the result holds only digits.
		String s = number == null ? "" : number.replaceAll("[^0-9+]", "");
		if (s.startsWith("+86")) {
			s = s.substring(3);
		} else if (s.startsWith("0086")) {
			s = s.substring(4);
		}
		return s.replace("+", "");
	}

	/** 按字面分隔符拆分，保留空字段 */
	public static String[] split(String str, String delimiter) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		int index;
		// The delimiter is matched literally, not as a regex, so "|" works as is. It must be
		// non-empty, otherwise start never advances.
		while ((index = str.indexOf(delimiter, start)) >= 0) {
			list.add(str.substring(start, index));
			start = index + delimiter.length();
		}
		// The tail after the last delimiter is always added, so "1|ok|" gives ["1","ok",""] and a
		// string without the delimiter gives one element.
		list.add(str.substring(start));
		return list.toArray(new String[list.size()]);
	}

	public static boolean isNumeric(String str) {
		// Null and empty both return false; signs, spaces or decimal points also fail.
		return str != null && str.matches("[0-9]+");
	}

	// 服务器接口地址
	public static String callPath() {
		// Reads iServiceUrlNormalPRO on every call, so the result reflects the server override
		// applied by getUserInfo.
		return iServiceUrlNormalPRO + "call.php";
	}

	public static String getMsgPathNew() {
		return iServiceUrlNormalPRO + "getmsg.php";
	}

	public static String chongZhiPathNew() {
		return iServiceUrlNormalPRO + "pay.php";
	}

	public static String flowChargePath() {
		return iServiceUrlNormalPRO + "cardpay.php";
	}

	public static String loginPath() {
		return iServiceUrlNormalPRO + "login.php";
	}

	public static String bangdingPath() {
		return iServiceUrlNormalPRO + "bangding.php";
	}

	public static String getSysSetting() {
		return iServiceUrlNormalPRO + "setting.php";
	}

	public static String updatePath() {
		return iServiceUrlNormalPRO + "update.php";
	}

	public static String getCallAdertPath() {
		return iServiceUrlNormalPRO + "adert.php";
	}

	public static String getGridDataPath() {
		return iServiceUrlNormalPRO + "grid.php";
	}

	public static String crashReportPath() {
		return iServiceUrlNormalPRO + "crash.php";
	}
}
