/*
 * Serves web-service data with a local SQLite cache in front of it. GetData first reports any
 * cached row for a key built from the method name and its parameter array, marked false. It then
 * starts an Async thread that posts that JSON to the service, writes a reply whose Code is 0 into
 * the long or temp table, and messages handler. The handler reads the row back on its own thread
 * and reports it marked true. GetDatafrom_local only reads the cache, and GetDatafrom_net only
 * fetches, through an AsyncTask, without touching the cache.
 */
package com.example.WriteLogLib.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.example.WriteLogLib.HttpUtils;
import com.example.WriteLogLib.SqlTool;
import com.example.WriteLogLib.Utils.JsonUtils;
import com.example.WriteLogLib.Utils.LogUitls;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解决加载速度问题：<p>
 * 1、用异步的方式获取webserver数据<p>
 * 2、写入或更新缓存，不阻塞线程<p>
 */
public class AsyncDate implements  ProcessDate{
    private Context context;
    /**
     * Opens the database that holds long_date_table and temp_date_table; it is created only in the
     * Context constructor.
     */
    private SqlTool sqlTool;
    /**
     * GetData sets key for its own lookup. Each Async takes its own copy of it, and the handler
     * reports with the key, names and listener of the call whose message it handles, so
     * overlapping GetData calls on one instance stay apart.
     */
    private String key;

    /**
     * Use this constructor for any method that reads or writes the cache, since that needs
     * sqlTool.
     */
    public AsyncDate(Context context) {
        this.context = context;
        sqlTool = new SqlTool(context);
    }
    /**
     * Leaves sqlTool null, so of the public methods only GetDatafrom_net can run on an instance
     * made this way.
     */
    public AsyncDate() {
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AsyncDate. That
     * thread must have a Looper, and it receives every callback. arg1 1 or 2 means the long or
     * temp table was just written; 3 carries the result, or null, in report. obj is the Async call.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Each message sent here carries the Async instance in obj, so this cast holds for all
            // three cases.
            Async call = (Async) msg.obj;
            String key = call.key, functionName = call.functionName, m_Params = call.m_Params;
            LoadDataListener loadDataListener = call.dataListener;
            // Filled only in cases 1 and 2; case 3 reports call.report instead.
            M_Date m_date = new M_Date();
            String sql;
            Cursor cursor;
            switch (msg.arg1)
            {
                case 1:
                    // Reads the row back by the call's key rather than taking the JSON from the
                    // message. Only the first match is reported.
                    sql="select * from long_date_table where long_date_name like ?";
                    cursor = sqlTool.select(sql,new String[]{key});
                    // If no row matches, nothing is reported and the listener gets no refresh
                    // call.
                    if (cursor.moveToNext()){
                        String funName = cursor.getString(cursor.getColumnIndex("long_date_name"));
                        String dateInfo = cursor.getString(cursor.getColumnIndex("long_date_info"));
                        m_date.setFunctionName(funName);
                        m_date.setParams(dateInfo);
                        if(loadDataListener!=null){
                            // Reports the caller's method name and the Params array text parsed in
                            // Async.run, not the stored key; the key is what lands in m_date's
                            // function name.
                            loadDataListener.loadComplete(functionName,m_Params,m_date,true);
                        }
                    }
                    cursor.close();
                    break;
                case 2:
                    sql="select * from temp_date_table where temp_date_key like ?";

                    cursor = sqlTool.select(sql,new String[]{key});
                    if (cursor.moveToNext()){
                        // As in case 1, the stored key text, here temp_date_key, becomes the
                        // function name of the reported M_Date.
                        String funName = cursor.getString(cursor.getColumnIndex("temp_date_key"));
                        String dateInfo = cursor.getString(cursor.getColumnIndex("temp_date_info"));
                        m_date.setFunctionName(funName);
                        m_date.setParams(dateInfo);
                        if(loadDataListener!=null){
                            loadDataListener.loadComplete(functionName,m_Params,m_date,true);
                        }
                    }
                    cursor.close();
                    break;
                case 3:
                    // report is null when the request failed or the reply had no integer Code.
                    if(loadDataListener!=null){
                        loadDataListener.loadComplete(functionName,m_Params,call.report,true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 本地获取数据，同步操作
     * @param Name          方法名
     * @param Params        参数
     * @param isSaveLong    为true时从长期缓存表读取，否则从临时缓存表读取
     * @param dataComplete  如果已经获取则返回
     */
    @Override
    public void GetDatafrom_local(String Name,String Params,boolean isSaveLong,LoadDataListener dataComplete){

        M_Date m_date = new M_Date();
        String sql;
        Cursor cursor;
        JSONObject JSON = new JSONObject();
        // Params must be the text of a JSON array; it is wrapped with Name into the same object
        // GetData builds, so both look up one row for equal Name and Params when GetType is 0, 1
        // or empty.
        JSONArray jsonArray = JsonUtils.Str2JsonArray(Params);
        try {
            JSON.put("Params", jsonArray);
            JSON.put("Name", Name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String key = JSON.toString();

        //先判断是否有缓存，如果有缓冲先加载缓冲数据
        if (isSaveLong){
            sql="select * from long_date_table where long_date_name like ?";
            cursor = sqlTool.select(sql,new String[]{key});
            if (cursor.moveToNext()){
                String funName = cursor.getString(cursor.getColumnIndex("long_date_name"));
                String dateInfo = cursor.getString(cursor.getColumnIndex("long_date_info"));
                m_date.setFunctionName(funName);
                m_date.setParams(dateInfo);
                if(dataComplete!=null){
                    dataComplete.loadComplete(Name,Params,m_date,false);
                }
            }
        }else {
            sql="select * from temp_date_table where temp_date_key like ?";
            cursor = sqlTool.select(sql,new String[]{key});
            if (cursor.moveToNext()){
                String funName = cursor.getString(cursor.getColumnIndex("temp_date_key"));
                String dateInfo = cursor.getString(cursor.getColumnIndex("temp_date_info"));
                m_date.setFunctionName(funName);
                m_date.setParams(dateInfo);
                if(dataComplete!=null){
                    dataComplete.loadComplete(Name,Params,m_date,false);
                }
            }
        }
        // The cursor from whichever table was queried is closed here, after either branch.
        cursor.close();
    }
    /**
     * 从网络获取数据,异步操作
     * @param IPaddres      webservice路径
     * @param Name          方法名
     * @param Params        方法参数
     * @param dataComplete  监听
     */
    @Override
    public void GetDatafrom_net(final String IPaddres, String Name, String Params, LoadDataListener dataComplete){
        JSONObject JSON = new JSONObject();
        JSONArray jsonArray = JsonUtils.Str2JsonArray(Params);
        try {
            JSON.put("Params", jsonArray);
            JSON.put("Name", Name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request body is the same JSON text that serves as the cache key elsewhere.
        final String key = JSON.toString();
        // doInBackground runs the request off the main thread and onPostExecute delivers on the
        // main thread; no result is written to the cache.
        new AsyncTask<String, Integer, String>() {
            M_Date mDate = new M_Date();
            @Override
            protected String doInBackground(String... params) {
                byte[] date = HttpUtils.GetWebServiceJsonContent(IPaddres, key);
                return JsonUtils.Bytes2String(date);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(String result) {
                // An empty or null reply reports a null M_Date with isRefresh true; with no
                // listener, nothing happens.
                if ("".equals(result) || null == result) {
                    if (dataComplete != null) {
                        mDate = null;
                        dataComplete.loadComplete(Name, Params, mDate, true);
                    }
                } else {
                    // A reply whose Code is 0 and one with another integer Code are reported
                    // alike, with the whole reply as params.
                    JSONObject jsonObject = JsonUtils.Str2Json(result);
                    int code;
                    // Both Code branches store the whole reply. If Code is missing, null is delivered.
                    try {
                        code = jsonObject.getInt("Code");
                        if (code == 0){
                            mDate.setParams(jsonObject.toString());
                            mDate.setFunctionName(Name);
                        }else {
                            mDate.setParams(jsonObject.toString());
                            mDate.setFunctionName(Name);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mDate = null;
                    }
                    if (dataComplete != null) {
                        dataComplete.loadComplete(Name, Params, mDate, true);
                    }
                }
            }
        }.execute();
    }

    /**
     * 获取数据
     * @param IPaddres  服务器地址
     * @param GetType   为0、1或空时以参数作为缓存键，其他值附加在缓存键后；为1时更新已有缓存后不再回调
     * @param Name      方法名
     * @param Params    方法参数
     * @param isSaveLong    为true时使用长期缓存表，否则使用临时缓存表
     * @param dataComplete  监听
     */
    @Override
    public void GetData(String IPaddres,String GetType, String Name, String Params, boolean isSaveLong, LoadDataListener dataComplete) {
        M_Date m_date = new M_Date();
        String sql;
        Cursor cursor;
        JSONObject JSON = new JSONObject();
        JSONArray jsonArray = JsonUtils.Str2JsonArray(Params);
        try {
            JSON.put("Params", jsonArray);
            JSON.put("Name", Name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: GetType "2" makes the key the JSON text followed by 2, so one call with
        // different GetType values is cached in separate rows, while 0, 1 and empty share the bare
        // JSON key.
        if(GetType.equals("1") || GetType.equals("0") || "".equals(GetType)){
            // Set on the field before setdate runs, because the Async built there copies this
            // field as its own key.
            key = JSON.toString();
        }else {
            key = JSON.toString()+GetType;
        }
        //先判断是否有缓存，如果有缓冲先加载缓冲数据
        if (isSaveLong){
            sql="select * from long_date_table where long_date_name like ?";
            cursor = sqlTool.select(sql,new String[]{key});
            if (cursor.moveToNext()){
                String funName = cursor.getString(cursor.getColumnIndex("long_date_name"));
                String dateInfo = cursor.getString(cursor.getColumnIndex("long_date_info"));
                m_date.setFunctionName(funName);
                m_date.setParams(dateInfo);
                if(dataComplete!=null){
                    dataComplete.loadComplete(Name,Params,m_date,false);
                }
            }
        }else {
            sql="select * from temp_date_table where temp_date_key like ?";
            cursor = sqlTool.select(sql,new String[]{key});
            if (cursor.moveToNext()){
                String funName = cursor.getString(cursor.getColumnIndex("temp_date_key"));
                String dateInfo = cursor.getString(cursor.getColumnIndex("temp_date_info"));
                m_date.setFunctionName(funName);
                m_date.setParams(dateInfo);
                if(dataComplete!=null){
                    dataComplete.loadComplete(Name,Params,m_date,false);
                }
            }
        }
        // setdate gets the bare JSON text, not key; Async rebuilds the key by adding GetType
        // itself.
        cursor.close();
        //再从服务器获取数据并更新缓存
        setdate(IPaddres,JSON.toString(), GetType, isSaveLong, dataComplete);
    }
    /**
     * Starts one new thread per call and returns at once; results arrive later through handler.
     */
    public  void setdate(String ip, String key, String GetType, boolean type, LoadDataListener dataComplete){
        new Async(ip,key, GetType, type, dataComplete).start();
    }

    /**
     * 从服务器异步获取
     */
    class Async extends Thread{
        private LoadDataListener dataListener;
        private boolean isSaveLong;
        /**
         * The whole request JSON text: sent as the body, then parsed again for Name and the Params
         * array.
         */
        private String Params;
        private String GetType;
        private String IpAdress;
        private String key = AsyncDate.this.key;
        private String functionName;
        private String m_Params;
        /**
         * Set only for a reply with a non-zero Code; it stays null when the request or the Code
         * parse fails, so case 3 then reports null.
         */
        private M_Date report;
        public Async(String ipAdress,String Params, String GetType, boolean isSaveLong ,LoadDataListener dataComplete){
            this.Params=Params;
            this.isSaveLong=isSaveLong;
            this.IpAdress = ipAdress;
            this.dataListener = dataComplete;
            this.GetType = GetType;
        }
        @Override
        public void run() {

            String sql;
            Cursor cursor;
            // Blocking network call, made on this worker thread.
            byte[] date = HttpUtils.GetWebServiceJsonContent(IpAdress, Params);
            String result = JsonUtils.Bytes2String(date);
            JSONObject jsonObject = JsonUtils.Str2Json(result);
            JSONObject object = JsonUtils.Str2Json(Params);
            Message MSG = new Message();
            // The handler reports with this call's own fields.
            MSG.obj = this;
            try {
                functionName = object.getString("Name");
                // A text check on the request, which holds for the JSON GetData builds since it
                // always contains a Params key.
                if(Params.contains("Params")){
                    if(GetType.equals("1") || GetType.equals("0") || "".equals(GetType)){
                        m_Params = object.getString("Params");
                    }else {
                        m_Params = object.getString("Params");
                        // Gives the same key GetData built: the JSON text followed by GetType.
                        key = Params+ GetType;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null reply skips parsing and reports null through case 3.
            if (date != null) {
                try {
                    // getInt throws when Code is missing or not an integer; the catch below then
                    // sends case 3 with report still null.
                    int code = jsonObject.getInt("Code");
                    if (code == 0) {//如果没有错误
                        String json = jsonObject.toString();
                        ContentValues contentValues = new ContentValues();
                        //写从服务器获取到的数据到sql语句
                        if(isSaveLong){
                            sql = "select * from long_date_table where long_date_name like ?";
                            cursor = sqlTool.select(sql,new String[]{key});
                            // A row found by this key is updated in place, otherwise one is
                            // inserted, so a repeated key updates rather than adding a row.
                            if (cursor.moveToNext()){
                                cursor.close();
                                contentValues.put("long_date_info", json);
                                sqlTool.updateDate("long_date_table", contentValues, "long_date_name like ?", new String[]{key});
                                // GetType 1 returns before any message, so the listener sees only
                                // the cached row GetData already reported, not this update.
                                if(GetType.equals("1")){
                                    return;
                                }
                            }else {
                                cursor.close();
                                contentValues.put("long_date_name", key);
                                contentValues.put("long_date_info", json);
                                sqlTool.insert("long_date_table",contentValues);
                            }
                            // Sent after the write completes, so the handler's read finds the row
                            // just stored.
                            MSG.arg1 = 1;
                            handler.sendMessage(MSG);
                        }else {
                            sql = "select temp_date_info from temp_date_table where temp_date_key like ?";
                            cursor = sqlTool.select(sql,new String[]{key});
                            if (cursor.moveToNext()){
                                cursor.close();
                                contentValues.put("temp_date_info", json);
                                // The temp table also records the local time of this write.
                                contentValues.put("temp_date_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                sqlTool.updateDate("temp_date_table", contentValues, "temp_date_key like ?", new String[]{key});
                                if(GetType.equals("1")){
                                    return;
                                }
                            }else {
                                cursor.close();
                                contentValues.put("temp_date_key", key);
                                contentValues.put("temp_date_info", json);
                                sqlTool.insert("temp_date_table",contentValues);
                            }
                            MSG.arg1 = 2;
                            handler.sendMessage(MSG);
                        }
                    }else {
                        String json = jsonObject.toString();
                        M_Date m_date = new M_Date();
                        m_date.setParams(json);
                        // The function name of this report is the request JSON text, not the
                        // method name.
                        m_date.setFunctionName(Params);
                        MSG.arg1 = 3;
                        // Set before sendMessage, so the handler thread reads it once the message
                        // arrives.
                        report=m_date;
                        handler.sendMessage(MSG);
                    }
                }catch (JSONException e) {
                    MSG.arg1 = 3;
                    handler.sendMessage(MSG);
                    // Logs the reply text with the exception that stopped the Code parse.
                    LogUitls.WriteLog("FileUtils","WriteFile2Store",jsonObject.toString(),e);
                }
            }else {
                MSG.arg1 = 3;
                handler.sendMessage(MSG);
            }
        }
    }

}
