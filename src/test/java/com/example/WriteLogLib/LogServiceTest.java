/*
 * Robolectric tests of the logging service, run end to end. Each test launches MyActivity through
 * Host with LogService bound, then adds events or crash files. It checks both the app's SQLite
 * tables and the request bodies that the local log server kept for each log kind. Tests that stop
 * the shared server restart it in finally, because later tests in the class need it running.
 */
package com.example.WriteLogLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.example.WriteLogLib.Utils.Constant;
import com.example.WriteLogLib.Utils.LogUitls;
import com.example.myapp.Host;
import com.example.myapp.MyActivity;
import com.example.myapp.R;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest extends Host {

	@Test
	public void readsChannelAndAppKeyFromManifest() {
		// Both fields are blanked first. The assertions can then only pass if creating the service
		// reads them again.
		LogService.channel = LogService.AppKey = "";
		Robolectric.buildService(LogService.class).create();
		assertEquals("test", LogService.channel);
		assertEquals("10001", LogService.AppKey);
	}

	@Test
	public void recordsDeviceAndUploadsIt() throws Exception {
		// A stale device row goes in before launch. Finding exactly one row afterwards shows that
		// start-up does not add a second row beside an old one.
		new SqlTool(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("INSERT INTO BASEEQUI (name) VALUES ('stale')");
		Host.launch();
		assertEquals(1, Host.column("BASEEQUI", "name").size());
		// Kept files are named WriteCounter-{AppKey}-{n}. 10001 is the AppKey that the first test
		// reads from the manifest.
		List<String> uploads = Host.kept("WriteCounter-10001");
		assertEquals(1, uploads.size());
		JSONObject device = new JSONObject(uploads.get(0)).getJSONObject("Device");
		assertEquals("test", device.getString("Channel"));
		assertEquals("com.example.myapp", device.getString("AppName"));
		assertEquals("1.0", device.getString("AppVersion"));
		assertEquals("无", device.getString("Mode"));
		// The start-up upload carries the device and an empty Logs array, and it leaves EVENTLIST
		// empty.
		assertEquals(0, new JSONObject(uploads.get(0)).getJSONArray("Logs").length());
		assertTrue(Host.column("EVENTLIST", "eventname").isEmpty());
	}

	@Test
	public void uploadsClicksFromTheThirdOn() throws Exception {
		MyActivity activity = Host.launch().get();
		activity.findViewById(R.id.test_button).performClick();
		activity.findViewById(R.id.test_button).performClick();
		// Two clicks are stored in EVENTLIST but not sent, so only the start-up upload exists.
		assertEquals(Arrays.asList("click", "click"), Host.column("EVENTLIST", "eventname"));
		assertEquals(1, Host.kept("WriteCounter").size());
		// The third click triggers an upload. The wait ends when EVENTLIST is empty, meaning the
		// sent rows were deleted.
		activity.findViewById(R.id.test_button).performClick();
		Host.waitFor(() -> Host.column("EVENTLIST", "eventname").isEmpty());
		List<String> uploads = Host.kept("WriteCounter");
		assertEquals(2, uploads.size());
		JSONArray logs = new JSONObject(uploads.get(1)).getJSONArray("Logs");
		// The upload carries all three clicks, and index 2 is the one just made.
		assertEquals(3, logs.length());
		assertEquals(10000, logs.getJSONObject(2).getInt("UserID"));
		assertEquals("click", logs.getJSONObject(2).getString("Event_Name"));
		assertEquals("点击了点击", logs.getJSONObject(2).getString("Event_Action"));
		assertTrue(logs.getJSONObject(2).getString("CreatTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void sendsEachEventOnceWhileAnUploadIsInFlight() throws Exception {
		Host.launch();
		// The shared server is stopped so that this test's server can bind the same port, which is
		// read from Constant.SERVER.
		Host.stopServer();
		CountDownLatch answer = new CountDownLatch(1);
		List<String> bodies = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(Constant.SERVER).getPort()), 0);
		// The handler records each body and then blocks on the latch, so the first upload stays in
		// flight until countDown.
		server.createContext("/Url/Do/WriteCounter/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			try {
				answer.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			for (String name : new String[] { "e1", "e2", "e3" }) {
				MyActivity.iService.AddNewEvent(name, "", "1");
			}
			Host.waitFor(() -> bodies.size() == 1);
			// e4 arrives while the upload for e1 to e3 is still waiting for its answer.
			MyActivity.iService.AddNewEvent("e4", "", "1");
			// The sleep leaves time for any duplicate upload to be sent before the first one is
			// answered.
			Thread.sleep(300);
			answer.countDown();
			Host.waitFor(() -> bodies.size() == 2 && Host.column("EVENTLIST", "eventname").isEmpty());
			List<String> sent = new ArrayList<>();
			for (String body : bodies) {
				JSONArray logs = new JSONObject(body).getJSONArray("Logs");
				for (int i = 0; i < logs.length(); i++) {
					sent.add(logs.getJSONObject(i).getString("Event_Name"));
				}
			}
			// Each name appears once and in order. So e4 went only in the second upload, and e1 to
			// e3 were not sent again.
			assertEquals(Arrays.asList("e1", "e2", "e3", "e4"), sent);
		} finally {
			server.stop(0);
			Host.startServer();
		}
	}

	@Test
	public void keepsCrashFilesAndEventsWhileServerIsDown() throws Exception {
		Host.clearCrashDir();
		Host.CRASH_DIR.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.write(Host.CRASH_DIR.toPath().resolve("old.log"), "旧的".getBytes(StandardCharsets.UTF_8));
		Host.stopServer();
		try {
			Host.launch();
			for (String name : new String[] { "e1", "e2", "e3" }) {
				MyActivity.iService.AddNewEvent(name, "", "1");
			}
			// one failed request for the crash file and one for each upload
			Host.waitFor(() -> ShadowLog.getLogsForTag("HttpUtils").stream()
					.filter(item -> item.msg.contains("/Url/Do/")).count() == 3);
			// The short pause gives any deletion after the failed requests time to happen before
			// the checks.
			Thread.sleep(100);
			// Both the crash file and the three events survive the failed uploads.
			assertEquals(Arrays.asList("old.log"), Arrays.asList(Host.CRASH_DIR.list()));
			assertEquals(3, Host.column("EVENTLIST", "eventname").size());
		} finally {
			Host.startServer();
			Host.clearCrashDir();
		}
	}

	@Test
	public void storesEventTextWithQuotes() throws Exception {
		Host.launch();
		// Single quotes would end a quoted SQL literal, so this checks that the values reach
		// EVENTLIST unchanged.
		MyActivity.iService.AddNewEvent("it's", "say 'hi'", "7");
		assertEquals(Arrays.asList("it's"), Host.column("EVENTLIST", "eventname"));
		assertEquals(Arrays.asList("say 'hi'"), Host.column("EVENTLIST", "eventdata"));
	}

	@Test
	public void uploadsAndDeletesCrashFiles() throws Exception {
		Host.clearCrashDir();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// WriteLog adds one file and old.log adds another, so two WriteErrorLog bodies are
		// expected.
		LogUitls.WriteLog("AsyncDate", "run", "答复没有Code", new IllegalStateException("no Code"));
		Files.write(Host.CRASH_DIR.toPath().resolve("old.log"), "旧的".getBytes(StandardCharsets.UTF_8));
		Host.launch();
		Host.waitFor(() -> Host.CRASH_DIR.list().length == 0);
		List<String> uploads = Host.kept("WriteErrorLog-10001");
		assertEquals(2, uploads.size());
		assertTrue(uploads.contains("旧的"));
		assertTrue(String.join("", uploads).contains("答复没有Code"));
		// The uploaded file holds both the info text and the first line of the stack trace.
		assertTrue(String.join("", uploads).contains("java.lang.IllegalStateException: no Code"));
	}
}
