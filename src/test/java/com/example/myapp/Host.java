package com.example.myapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.example.WriteLogLib.LogService;
import com.example.WriteLogLib.SqlTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part in the tests: the stand-in server of stubs/ on surefire's address, started for
 * each test class that extends this one, and the phone that binds LogService.
 */
public abstract class Host {
	public static final File CRASH_DIR = new File("/sdcard/crash/wisports_log/");
	private static Process server;
	private static File kept;

	@BeforeClass
	public static void startServer() throws IOException {
		kept = Files.createTempDirectory("kept").toFile();
		String port = String.valueOf(URI.create(System.getProperty("wisports.server")).getPort());
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LogServer.java", port,
				kept.getPath()).redirectErrorStream(true).start();
		// its first line says it listens
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	/** The bodies the stand-in kept for one kind of log, oldest first. */
	public static List<String> kept(String kind) throws IOException {
		File[] files = kept.listFiles((dir, name) -> name.startsWith(kind + "-"));
		Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replaceAll(".*-", ""))));
		List<String> bodies = new ArrayList<>();
		for (File file : files) {
			bodies.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		return bodies;
	}

	/** Starts MyActivity with the real LogService bound, and waits for the upload its start makes; kept() then holds that upload on. */
	public static ActivityController<MyActivity> launch() throws InterruptedException {
		for (File file : kept.listFiles()) {
			file.delete();
		}
		LogService.sql = null;
		MyActivity.iService = null;
		Application app = RuntimeEnvironment.getApplication();
		LogService service = Robolectric.buildService(LogService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogService.class),
				service.onBind(null));
		ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
		waitFor(() -> logged("SendLogForServer", "\"Logs\""));
		return controller;
	}

	public static boolean logged(String tag, String part) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(part));
	}

	/** Runs the main looper until done holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Column column of each row of table, in order. */
	public static List<String> column(String table, String column) {
		Cursor cursor = new SqlTool(RuntimeEnvironment.getApplication()).select("select * from " + table, null);
		List<String> values = new ArrayList<>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		return values;
	}

	/** Sets column of every row of table to value, through the app's SqlTool. */
	public static void setColumn(String table, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		new SqlTool(RuntimeEnvironment.getApplication()).updateDate(table, values, null, null);
	}

	public static void clearCrashDir() {
		File[] files = CRASH_DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}
}
