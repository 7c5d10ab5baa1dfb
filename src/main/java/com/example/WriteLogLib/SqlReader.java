/*
 * Stores log rows in SQLite and sends them to a server. The constructor opens the database through
 * SqlTool into the static db, clears BASEEQUI and starts a thread that posts each file in a crash
 * folder on external storage. WriteBase and execSQL run SQL built by the caller; WriteBase always
 * queues an upload, execSQL only when EVENTLIST is big enough. Each upload builds JSON from the
 * first BASEEQUI row and all EVENTLIST rows and signs the URL with a double MD5 of the body
 * length. Sent events are deleted only when HttpUtils returns an answer. The constructor must run
 * before either write method, since it sets db.
 */
package com.example.WriteLogLib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.example.WriteLogLib.Utils.Constant;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the one static database handle that the service stub and the upload threads share.
 */
public class SqlReader {
	public static SQLiteDatabase db = null;// 数据库管理对象
	/**
	 * The helper that opened db; building another SqlReader replaces both this and the static db.
	 */
	public SqlTool database = null;// 打开数据库引用
	// Uploads run one after another, so a later one reads only the events an earlier one left.
	private static final ExecutorService uploads = Executors.newSingleThreadExecutor();

	public SqlReader() {
		database = new SqlTool(LogService.getMainLogService());
		// getReadableDatabase normally returns a writable handle, which the deletes and inserts
		// need; the first open creates the tables through SqlTool.onCreate.
		db = database.getReadableDatabase();
	    // Drops device rows left from earlier runs so they are not uploaded again.
	    db.execSQL("delete from BASEEQUI");

		new Thread(new Runnable() { 
			@Override
			public void run() {
				try {  
					//判断sdcard是否挂载
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){   
					// A fixed absolute path, made if absent, so listFiles has a directory to read.
					String FILENAME = "/sdcard/crash/wisports_log/";   
						//判断文件是否存在      
						File file = new File (FILENAME);      
						if (!file.exists()) {     
							file.mkdirs();      
						}     
						File[] files=file.listFiles();
						Log.e("SqlReader", "files长度"+files.length);
						for(int i = 0;i<files.length;i++){
							// 手机里面有
							FileInputStream fileInputStream = new FileInputStream(files[i]);    
							// The byte count from available() sizes the buffer and feeds the
							// signature.
							int fileLength = fileInputStream.available();   
							byte[] fileBytes = new byte[fileLength]; 
							fileInputStream.read(fileBytes);  
							fileInputStream.close();
							
				            Log.e("123123", "文件长度"+fileLength);             
				            
							// The signature depends only on the length: a 512-byte file gives
							// md5("512"), then md5 of those 32 hex chars followed by the fixed
							// suffix.
							String sLenthMD5 = md5(fileLength + "", "utf-8");
							Log.e("123123", "md5     " + sLenthMD5);

							sLenthMD5 = md5(sLenthMD5 + "YOUR_SIGN_SECRET", "utf-8");
							Log.e("123123", "md5     " + sLenthMD5);
							String urlAddress = Constant.MainLink_URL + LogService.AppKey
							+ "/" + sLenthMD5 + "/Android";
							// The file is sent as UTF-8 text; a null answer means the server did
							// not reply.
							byte[] answer = HttpUtils.GetWebServiceJsonContent(urlAddress,
									EncodingUtils.getString(fileBytes, "UTF-8"));
							
							// The file is deleted only once the server has answered; else it
							// waits for the next start.
							if (answer != null) {
								files[i].delete();
							}
						}
						
					}     
				} catch (Exception e) {        
					// Any exception stops the loop, and the remaining files wait for the next
					// SqlReader.
					Log.e("SqlReader", "an error occured while writing file...", e);     
				}  
			}
		}).start();
	}

	/**
	 * Returns the lowercase 32-character hex MD5 of content encoded in charsetName, or null if
	 * encoding or digesting throws.
	 */
	private static String md5(String content, String charsetName) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] input = content.getBytes(charsetName);
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input);
			byte[] digest = messageDigest.digest();
			char[] hexChars = new char[digest.length * 2];
			int pos = 0;
			for (byte value : digest) {
				// Each byte gives two chars, high nibble first: byte 0xA3 (-93) shifts to 0xA and
				// masks to 0x3, writing "a3"; the & 0xF removes the sign bits that >>> keeps from
				// the int widening.
				hexChars[pos++] = hexDigits[(0xF & value >>> 4)];
				hexChars[pos++] = hexDigits[(value & 0xF)];
			}
			return new String(hexChars);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 发送数据到服务器
	public void SendLogForServer() {
		// Runs off the caller's binder thread so the network call doesn't block it; the
		// single-thread executor keeps to one upload at a time.
		uploads.execute(new Runnable() {

			@Override
			public void run() {
				try {   
					// The newest EVENTLIST row read; only rows up to it are deleted after the upload.
					long lastId = 0;
					/* 用于存储要输出的JSON数据  */
					JSONObject payload = new JSONObject();
					{
						JSONObject Device = new JSONObject();
						// 取数据库第一条数据加入到内存
						Cursor c = db.rawQuery("select * from BASEEQUI", null);
						// Only the first row is used; with an empty table the payload has no
						// Device key.
						if (c.moveToFirst()) {
							Device.put("Model", c.getString(c.getColumnIndex("name")));
							Device.put("Title", "");
							Device.put("UUID", c.getString(c.getColumnIndex("adid")));
							Device.put("OSName", c.getString(c.getColumnIndex("sysname")));
							Device.put("OSVersion", c.getString(c.getColumnIndex("sysver")));
							Device.put("Mode", c.getString(c.getColumnIndex("sysmode")));
							Device.put("LocalMode", c.getString(c.getColumnIndex("localsysmode")));
							Device.put("Channel", c.getString(c.getColumnIndex("chanelname")));
							Device.put("AppName", c.getString(c.getColumnIndex("appname")));
							Device.put("AppVersion", c.getString(c.getColumnIndex("appver")));
							Device.put("BuildVersion", c.getString(c.getColumnIndex("appbuildver")));
							Device.put("Language", c.getString(c.getColumnIndex("language")));
							Device.put("Country", c.getString(c.getColumnIndex("country")));
							payload.put("Device", Device);
						}
						c.close();

					}

					{
						// 取数据库存放在自定义变量中
						JSONArray Logs = new JSONArray();
						Cursor c = db.rawQuery("select * from EVENTLIST", null);
						if (c.moveToFirst()) {
							// 第一条加入到内存
							JSONObject LOG = new JSONObject();
							LOG.put("UserID", c.getInt(c.getColumnIndex("uid")));
							LOG.put("Event_Name", c.getString(c.getColumnIndex("eventname")));
							LOG.put("Event_Action", c.getString(c.getColumnIndex("eventdata")));
							LOG.put("CreatTime", c.getString(c.getColumnIndex("updatedate")));
							Logs.put(LOG);

							// 还有数据就继续加入到内存
							while (c.moveToNext()) {
								JSONObject LOG1 = new JSONObject();
								LOG1.put("UserID", c.getInt(c.getColumnIndex("uid")));
								LOG1.put("Event_Name", c.getString(c.getColumnIndex("eventname")));
								LOG1.put("Event_Action", c.getString(c.getColumnIndex("eventdata")));
								LOG1.put("CreatTime", c.getString(c.getColumnIndex("updatedate")));
								Logs.put(LOG1);
							}
							// lastId is the ID of the last row read; events inserted after this
							// query get larger AUTOINCREMENT IDs and survive the delete below.
							c.moveToLast();
							lastId = c.getLong(c.getColumnIndex("ID"));
						}
						c.close();
						payload.put("Logs", Logs);
					}

					String sendStr = payload.toString();
					
					// This byte count, in the platform default charset, is what gets hashed: a
					// body like {"Logs":[]} is 11 bytes, so the first hash is md5("11").
					int i = sendStr.getBytes().length;

					Log.e("SendLogForServer", "md5     " + i);

					String sLenthMD5 = md5(i + "", "utf-8");
					Log.e("SendLogForServer", "md5     " + sLenthMD5);

					sLenthMD5 = md5(sLenthMD5 + "YOUR_SIGN_SECRET", "utf-8");
					Log.e("SendLogForServer", "md5     " + sLenthMD5);
					
					// Same signing as the crash upload, but under MainLOG_URL and with no /Android
					// segment.
					String urlAddress = Constant.MainLOG_URL + LogService.AppKey + "/"
							+ sLenthMD5;
					byte[] resultArray = HttpUtils.GetWebServiceJsonContent(urlAddress, sendStr);
					// Without an answer the events stay for the next upload.
					if (resultArray != null) {
						Log.e("SendLogForServer", EncodingUtils.getString(resultArray, "UTF-8"));

						// 删除已发送的EVENTLIST数据
						db.execSQL("delete from EVENTLIST where ID <= ?", new Object[] { lastId });
					}

					// Logged whether or not the server answered.
					Log.e("SendLogForServer", sendStr);

				} catch (JSONException e) {
					// Only JSON errors are caught; other runtime exceptions end this task, and the
					// executor uses a new thread for the next one.
					Log.e("SendLogForServer", e.toString());
				}
			}
		});

	}

	// 把数据写入数据库
	public void WriteBase(String sBaseStr) {
		Log.e("SqlReader", sBaseStr);
		// Runs the caller's statement verbatim; LogService passes the BASEEQUI insert from
		// WriteData.
		db.execSQL(sBaseStr);
		// 发送给服务器
		SendLogForServer();
	}

	// 把数据写入数据库
	public void execSQL(String sBaseStr) {
		Log.e("SqlReader", sBaseStr);
		db.execSQL(sBaseStr);
		// Counted after the insert, so the new row is included.
		Cursor c = db.rawQuery("select COUNT(*) from EVENTLIST", null);
		if (c.moveToFirst()) {
			Log.e("SqlReader", "数据库有多少条记录" + c.getLong(0));

			// Every insert made while the count is 3 or more queues another upload, until some
			// upload clears the table.
			if (c.getInt(0) >= Constant.ZK_LOG_UPDATE_COUNT) {
				SendLogForServer();
			}
		}
		c.close();
	}
}
