/*
 * Collects device and app facts plus app events into a local SQLite store through a binder stub,
 * leaving the upload to SqlReader. onCreate puts the running service in the static mainLogService
 * and reads the channel and the app key from the service's manifest meta-data. WriteData and
 * SqlReader's constructor both dereference that static, so the service must be created before
 * either stub method runs. InitServiceSqlData writes a BASEEQUI row and queues an upload, and
 * AddNewEvent writes an EVENTLIST row. Both share the static sql, channel and AppKey.
 */
package com.example.WriteLogLib;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogService extends Service {

	private static final String TAG = "MyService";

	/**
	 * Nothing here checks it for null; WriteData and SqlTool's context both come from it.
	 */
	public static LogService mainLogService = null;// 保存本服务对象
	// 静态公共变量
	public static SqlReader sql = null;
	public static String channel = "";
	/**
	 * Text form of the integer meta-data value; it becomes a segment of every upload URL path.
	 */
	public static String AppKey = "";

	public static LogService getMainLogService() {
		return mainLogService;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, so O'Brien becomes O''Brien inside a quoted SQL literal;
		// String.valueOf turns null into the text "null" instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}

	
	/**
	 * Builds and returns the BASEEQUI INSERT text without executing it, reading every value fresh
	 * on each call; the device ID and SIM country come from TelephonyManager.
	 */
	public static String WriteData(){
		// 获取系统硬件信息
		// 设备型号
		String model = Build.MODEL;
		// 系统版本
		String Release = Build.VERSION.RELEASE;
		Locale locale = mainLogService.getResources().getConfiguration().locale; // 获取设置的配置信息
		String language = locale.getLanguage(); // 获取语言

		PackageInfo info = null;
		PackageManager manager = mainLogService.getPackageManager();
		try {
			// Flags 0 is enough here, since only packageName, versionName and versionCode are
			// read.
			info = manager.getPackageInfo(mainLogService.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} // getPackageName()是你当前类的包名

		TelephonyManager tm = (TelephonyManager) mainLogService.getSystemService(Context.TELEPHONY_SERVICE);
		// 设备型号
		String s1 = "\n设备型号MODEL = " + model;
		// 唯一的设备ID
		String s2 = "\n唯一的设备ID DeviceId(IMEI) = " + tm.getDeviceId();
		
		// 系统版本
		String s3 = "\n系统版本号 = " + Release;
		
		// 渠道来源
		String s5 = "\n渠道来源 = " + channel;
		// app应用名称
		String s6 = "\nApp应用名称 = " + info.packageName;
		// app版本
		String s7 = "\nApp版本 = " + info.versionName;
		// app编译版本
		String s8 = "\nAppBuild版本 = " + info.versionCode;
		// 语言
		String s9 = "\n语言 = " + language;
		// 国家
		String s10 = "\n国家 = " + tm.getSimCountryIso();
		// 获取当前时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Local time to the second, in the same format AddNewEvent uses, so updatedate text sorts
		// alike in both tables.
		String date = sDateFormat.format(new Date());
		
		// name ( 设备型号 ),adid ( 设备ID ),sysname ( 系统名称 ),sysver ( 系统版本 )
		// , sysmode ( 网络类型 ),chanelname ( 渠道来源名称 ), appname ( App名称 ),
		// appver
		// ( App版本 ),appbuildver ( App编译版本 ),language ( 语言
		Log.e("info", s1+ s2+ "\n系统名称 = Android"+ s3
				+ "\n设备模式 = 无\n本地设备模式 = 无" + s5+ s6+ s7+ s8
				+ s9+ s10);
		// sysname is fixed to Android and both mode columns to 无; versionCode is an int and the
		// date holds no quotes, so neither goes through escapeSql.
		return "INSERT INTO 'BASEEQUI' ('name', 'adid', 'sysname', 'sysver', 'sysmode', 'localsysmode', 'chanelname', 'appname', 'appver', 'appbuildver', 'language', 'country','updatedate') VALUES ('" + escapeSql(model)
				+ "', '" + escapeSql(tm.getDeviceId()) + "', 'Android', '" + escapeSql(Release) + "', '无', '无" + "', '" + escapeSql(channel) + "', '"
				+ escapeSql(info.packageName) + "', '" + escapeSql(info.versionName) + "', '" + info.versionCode + "', '" + escapeSql(language) + "', '"
				+ escapeSql(tm.getSimCountryIso())+ "', '"
				+ date + "')";
	}
	
	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		super.onCreate();
		// Must be set before any SqlReader exists, because SqlTool takes its context from
		// getMainLogService.
		mainLogService = this;// 获取服务本身
		
		ComponentName cn = new ComponentName(mainLogService, LogService.class);
		ServiceInfo info = null;
		try {
			// GET_META_DATA is needed, otherwise info.metaData is not filled.
			info = mainLogService.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		channel = info.metaData.getString("WISPORTS_CHANNEL");
		// Bundle.getInt yields 0 for a missing or non-int key, making AppKey "0".
		AppKey = info.metaData.getInt("WISPORTS_APPKEY")+"";
		Log.e(TAG, "myMsg:" + channel);
		Log.e(TAG, "AppKey:" + AppKey);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.e(TAG, "onBind");
		// A new stub per bind, but every stub works on the same static sql.
		return new MyServiceImpl();// 返回实现了IBind接口的类的实例
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "Release MyService");
		super.onDestroy();
	}

	// 实现了IBind接口的类
	private class MyServiceImpl extends IStockQuoteService.Stub {

		

		@Override
		public synchronized void InitServiceSqlData() throws RemoteException {
			// The SqlReader is created lazily and shared statically. Its constructor clears
			// BASEEQUI and starts the crash-file upload, so that happens only on the first call in
			// the process. Both calls are synchronized, so two binder threads cannot both create it.
			if (sql==null) {
				sql = new SqlReader();
			}
			// WriteBase executes the insert and then always queues an upload, which sends only the
			// first BASEEQUI row.
			sql.WriteBase(WriteData());
		}

		@Override
		public synchronized void AddNewEvent(String eventname, String eventdata, String uid)
				throws RemoteException {
			if (sql==null) {
				// If this runs before InitServiceSqlData, BASEEQUI is empty and an upload sends no
				// Device object.
				sql = new SqlReader();
			}
			// 获取当前时间
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = sDateFormat.format(new Date());
			String sSql = "INSERT INTO 'EVENTLIST' ('eventname', 'eventdata', 'uid', 'updatedate') VALUES ('"
					+ escapeSql(eventname) + "', '" + escapeSql(eventdata) + "', '" + escapeSql(uid) + "', '" + date + "')";
			// Inserts the row, then queues an upload once EVENTLIST holds
			// Constant.ZK_LOG_UPDATE_COUNT rows or more.
			sql.execSQL(sSql);
		}

	}
}
