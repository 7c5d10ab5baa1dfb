/*
 * Runs SqlTool's table helpers in order on temp_date_table: table check, insert, update by key,
 * select, delete and drop. Each step depends on the state the previous step left.
 */
package com.example.WriteLogLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.example.myapp.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlToolTest {

	@Test
	public void readsAndWritesTheTables() {
		SqlTool tool = new SqlTool(RuntimeEnvironment.getApplication());
		assertTrue(tool.checkTable());
		assertTrue(Host.column("sqlite_master", "name")
				.containsAll(Arrays.asList("BASEEQUI", "EVENTLIST", "long_date_table", "temp_date_table")));
		ContentValues values = new ContentValues();
		values.put(SqlTool.TEMP_DATE_NAME, "k");
		values.put(SqlTool.TEMP_DATE_INFO, "a");
		// insert returns the new row id, which is 1 for the first row of the empty table.
		assertEquals(1, tool.insert(SqlTool.TEMP_DATE_TABLE, values));
		values.put(SqlTool.TEMP_DATE_INFO, "b");
		// A pattern without wildcards makes "like" match only the exact key "k".
		tool.updateDate(SqlTool.TEMP_DATE_TABLE, values, "temp_date_key like ?", new String[] { "k" });
		Cursor cursor = tool.select("select * from temp_date_table where temp_date_key like ?", new String[] { "k" });
		assertTrue(cursor.moveToFirst());
		assertEquals("b", cursor.getString(cursor.getColumnIndex(SqlTool.TEMP_DATE_INFO)));
		// TEMP_DATE_TIME was never put, yet the row holds a value, so it is filled in when the row
		// is stored.
		assertNotNull(cursor.getString(cursor.getColumnIndex(SqlTool.TEMP_DATE_TIME)));
		cursor.close();
		tool.delete(SqlTool.TEMP_DATE_TABLE, "temp_date_key = ?", new String[] { "k" });
		assertTrue(Host.column(SqlTool.TEMP_DATE_TABLE, SqlTool.TEMP_DATE_INFO).isEmpty());
		tool.drop(SqlTool.TEMP_DATE_TABLE);
		// checkTable turns false once temp_date_table alone has been dropped.
		assertFalse(tool.checkTable());
	}
}
