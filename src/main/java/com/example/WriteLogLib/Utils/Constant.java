/*
 * Holds shared settings: a debug switch, a server base address read from the wisports.server
 * system property with a built-in fallback, request and log URLs built by appending paths to that
 * base, and flag constants.
 */
package com.example.WriteLogLib.Utils;

public class Constant {
	// 工具是否打印日志
	public static final Boolean DEBUG_MODE = true;

	// 服务器地址，由系统属性 wisports.server 设置
	public final static String SERVER = System.getProperty("wisports.server", "http://192.168.0.201:8086");

	// 访问的网络地址
	public final static String SERVERURI = SERVER + "/Json/DataSrv.Web?SiteId=10000&uid=10003";
	public final static String LOCAL = "1";
	public final static String OTHER = "0";

	/**
	 * MyActivity passes OLDDATA to GetDatafrom_local and NEWDATA to GetData as their boolean data
	 * flag.
	 */
	public final static boolean OLDDATA = false;
	public final static boolean NEWDATA = true;

	// 错误日志URL
	public final static String MainLink_URL = SERVER + "/Url/Do/WriteErrorLog/";

	// 访问日志URL
	public final static String MainLOG_URL = SERVER + "/Url/Do/WriteCounter/";
	public final static String ZK_LOG_PASS = "YOUR_ZK_LOG_PASS";

	public static final int ZK_LOG_UPDATE_COUNT = 3;
}
