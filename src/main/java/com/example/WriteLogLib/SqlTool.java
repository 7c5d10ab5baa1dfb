/*
 * Opens and creates the on-device database wisports_log_db.db at schema version 1. On first open
 * onCreate builds four tables: BASEEQUI and EVENTLIST, which SqlReader fills, plus long_date_table
 * and temp_date_table, whose names match the public constants. Each helper method first calls
 * getWritableDatabase, stores the handle in the field db and runs one operation. drop and
 * checkTable close the database afterward; the other methods leave it open.
 */
package com.example.WriteLogLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlTool extends SQLiteOpenHelper {

	/**
	 * Table and column names matching the long_date_table and temp_date_table statements in
	 * onCreate.
	 */
	public static final String ID = "_id";
	public static final String LONG_DATE_NAME = "long_date_name";
	public static final String LONG_DATE_INFO = "long_date_info";
	public static final String LONG_DATE_TABLE = "long_date_table";
	public static final String TEMP_DATE_NAME = "temp_date_key";
	public static final String TEMP_DATE_INFO = "temp_date_info";
	public static final String TEMP_DATE_TIME = "temp_date_time";
	public static final String TEMP_DATE_TABLE = "temp_date_table";
	/**
	 * Holds whichever handle the latest helper call obtained; each method overwrites it.
	 */
	private SQLiteDatabase db;

	private static final String DATABASE_NAME = "wisports_log_db.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which alters no tables, and onCreate
	 * does not run again.
	 */
	private static final int DATABASE_VERSION = 1;

	public SqlTool(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// IF NOT EXISTS lets each statement run on a database where the table is already present.
		String sql = "CREATE TABLE IF NOT EXISTS BASEEQUI (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, adid TEXT, sysname TEXT, sysver TEXT, sysmode TEXT, localsysmode TEXT, chanelname TEXT, appname TEXT, appver TEXT, appbuildver TEXT, language TEXT, country TEXT,updatedate TEXT)";
		db.execSQL(sql); // 执行建表操作
		sql = "CREATE TABLE IF NOT EXISTS EVENTLIST (ID INTEGER PRIMARY KEY AUTOINCREMENT, eventname TEXT, eventdata TEXT, uid TEXT, updatedate TEXT)";
		db.execSQL(sql); // 执行建表操作
		sql = "CREATE TABLE IF NOT EXISTS long_date_table("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "long_date_name TEXT," + "long_date_info TEXT" + ");";
		db.execSQL(sql); // 执行建表操作
		
		sql = "CREATE TABLE IF NOT EXISTS temp_date_table("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+ "temp_date_key TEXT,"
							+ "temp_date_info TEXT,"
							+ "temp_date_time TimeStamp NOT NULL DEFAULT (datetime('now','localtime'))" + ");";
					db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/***
	 * 查询数据 1. 返回游标 Cursor 对象 2. 使用SQL语句完成查询
	 */
	public Cursor select(String sql, String[] arg) {
		// The caller owns the returned cursor and must close it.
		db = getWritableDatabase();
		return db.rawQuery(sql, arg);
	}

	/***
	 * 添加数据 成功:返回插入的记录ID号，失败:返回-1
	 */
	public long insert(String tablename, ContentValues cv) {
		db = getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row is not written.
		long row = db.insert(tablename, null, cv);
		// The helper's one database stays open: another thread may still be reading from it.
		return row;
	}

	/***
	 * 删除数据库表
	 */
	public void drop(String tablename) {
		db = getWritableDatabase();
		// tablename goes into the statement unquoted, so it must be a plain table name.
		String sql = "drop table " + tablename;
		this.db.execSQL(sql);
		// The next helper call reopens the database through getWritableDatabase.
		db.close();
	}

	/***
	 * 删除数据 可用传递过来的whereArgs:{"John","3","5"}
	 */
	public void delete(String tablename, String where, String[] itemInfo) {
		db = getWritableDatabase();
		// A null where deletes every row; itemInfo values bind to the ? marks in order.
		db.delete(tablename, where, itemInfo);
	}

	/***
	 * 修改数据 1. where子句后面的查询条件可以用问号"?"代替 2. 可用传递过来的话,这样就要传递三个参数,第三个参数是除了where子句后面的查询条件
	 */
	public void updateDate(String tablename, ContentValues cv, String where, String[] itemInfo) {
		db = getWritableDatabase();
		// Values in cv replace columns only in rows matching where, with itemInfo bound to its ?
		// marks.
		db.update(tablename, cv, where, itemInfo);
	}

	/****
	 * 临时方法,检查数据库中的“临时表格”是否存在 1.是:返回true 2.否:返回false
	 */
	// 检查“临时表格”是否存在
	public boolean checkTable() {
		db = getWritableDatabase();
		String selects = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='temp_date_table'";
		Cursor c = db.rawQuery(selects, null);
		// 表示存在该表格,返回true , 否则返回false
		boolean isTableExist = c.moveToFirst() && c.getInt(0) != 0;
		c.close();
		db.close();
		return isTableExist;
	}

}
