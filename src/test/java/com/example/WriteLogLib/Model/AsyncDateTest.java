/*
 * Tests of AsyncDate.GetData against the local data service. They cover how the cache key depends
 * on the type, how Code 0 replies are cached in the long or temp table, and what the listener
 * receives for other codes, for replies without Code and when no reply comes. The getData helper
 * records each m_date and isRefresh flag and waits by total callback count, so the counts passed
 * to it add up across a test.
 */
package com.example.WriteLogLib.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.WriteLogLib.Utils.Constant;
import com.example.myapp.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncDateTest extends Host {
	/**
	 * calls and refreshed grow in step, with one entry per callback.
	 */
	private final List<M_Date> calls = new ArrayList<>();
	private final List<Boolean> refreshed = new ArrayList<>();
	private AsyncDate asyncDate;

	@Before
	public void buildAsAppDoes() {
		asyncDate = new AsyncDate(RuntimeEnvironment.getApplication());
	}

	/** GetData on the stand-in's data service; waits for the calls-th callback. */
	private void getData(String url, String type, String name, String params, boolean isSaveLong, int calls)
			throws InterruptedException {
		asyncDate.GetData(url, type, name, params, isSaveLong, (Name, Params, m_date, isRefresh) -> {
			this.calls.add(m_date);
			refreshed.add(isRefresh);
		});
		// calls is the running total. The second request of a test passes 2 even if it brings only
		// one callback.
		Host.waitFor(() -> this.calls.size() >= calls);
	}

	@Test
	public void keysByJsonAloneOnlyForTypes0And1AndEmpty() throws Exception {
		getData(Constant.SERVERURI, "0", "F0", "[1]", Constant.NEWDATA, 1);
		getData(Constant.SERVERURI, "1", "F1", "[1]", Constant.NEWDATA, 2);
		getData(Constant.SERVERURI, "", "F", "[1]", Constant.NEWDATA, 3);
		getData(Constant.SERVERURI, "7", "F7", "[1]", Constant.NEWDATA, 4);
		// Types "0", "1" and "" use the JSON text alone as the key. Type "7" appends the type, so
		// its key ends in 7.
		assertEquals(Arrays.asList("{\"Params\":[1],\"Name\":\"F0\"}", "{\"Params\":[1],\"Name\":\"F1\"}",
				"{\"Params\":[1],\"Name\":\"F\"}", "{\"Params\":[1],\"Name\":\"F7\"}7"),
				Host.column("long_date_table", "long_date_name"));
	}

	@Test
	public void cachesCode0ByInsertThenUpdate() throws Exception {
		// With OLDDATA and an empty cache, the first request brings one callback flagged true and
		// stores the reply in temp_date_table.
		getData(Constant.SERVERURI, "0", "F", "[2]", Constant.OLDDATA, 1);
		String reply = calls.get(0).getParams();
		assertEquals(0, new JSONObject(reply).getInt("Code"));
		assertEquals(Arrays.asList(reply), Host.column("temp_date_table", "temp_date_info"));

		// Overwriting the row makes the cached reply distinguishable from the fresh one.
		Host.setColumn("temp_date_table", "temp_date_info", "old");
		// The total of 3 means the second request brings two callbacks: first the cached "old"
		// flagged false, then the fresh reply flagged true. A single row remains, so the reply
		// updated the row rather than adding one.
		getData(Constant.SERVERURI, "0", "F", "[2]", Constant.OLDDATA, 3);
		assertEquals("old", calls.get(1).getParams());
		assertEquals(Arrays.asList(true, false, true), refreshed);
		assertEquals(reply, calls.get(2).getParams());
		assertEquals(Arrays.asList(reply), Host.column("temp_date_table", "temp_date_info"));
	}

	@Test
	public void type1UpdatesExistingRowWithoutSecondCallback() throws Exception {
		getData(Constant.SERVERURI, "1", "F", "[3]", Constant.NEWDATA, 1);
		String reply = calls.get(0).getParams();
		Host.setColumn("long_date_table", "long_date_info", "old");
		// For type 1, the second request reports only the cached row, flagged false. The fresh
		// reply then updates the row silently.
		getData(Constant.SERVERURI, "1", "F", "[3]", Constant.NEWDATA, 2);
		Host.waitFor(() -> Host.column("long_date_table", "long_date_info").equals(Arrays.asList(reply)));
		// The pause and the extra looper run give a late third callback time to arrive before
		// refreshed is checked.
		Thread.sleep(100);
		Host.waitFor(() -> true);
		assertEquals(Arrays.asList(true, false), refreshed);
	}

	@Test
	public void overlappingCallsReportToTheirOwnListeners() throws Exception {
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		// Two requests overlap on one AsyncDate. Each listener must receive only its own reply,
		// and only A's Code 0 reply is cached.
		asyncDate.GetData(Constant.SERVERURI, "0", "A", "[5]", Constant.NEWDATA,
				(Name, Params, m_date, isRefresh) -> a.add(Name + " " + m_date.getParams()));
		asyncDate.GetData(Constant.SERVERURI, "0", "B", "no array", Constant.NEWDATA,
				(Name, Params, m_date, isRefresh) -> b.add(Name + " " + m_date.getParams()));
		Host.waitFor(() -> a.size() + b.size() == 2);
		assertEquals(Arrays.asList("{\"Params\":[5],\"Name\":\"A\"}"), Host.column("long_date_table", "long_date_name"));
		assertEquals(Arrays.asList("A " + Host.column("long_date_table", "long_date_info").get(0)), a);
		assertEquals(Arrays.asList("B {\"Code\":3,\"Msg\":\"no parameters\",\"Name\":\"B\"}"), b);
	}

	@Test
	public void otherCodePassesThroughUncached() throws Exception {
		// A non-array Params gets Code 3. It reaches the listener unchanged and is not stored.
		getData(Constant.SERVERURI, "0", "F", "no array", Constant.NEWDATA, 1);
		assertEquals(3, new JSONObject(calls.get(0).getParams()).getInt("Code"));
		assertTrue(Host.column("long_date_table", "long_date_info").isEmpty());
	}

	@Test
	public void replyWithoutCodeIsLoggedAndNoReplyGivesNull() throws Exception {
		// Port 0 binds a free port. The reply wraps the request in an Echo member, so it has no
		// Code.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("{\"Echo\":" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + "}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Host.clearCrashDir();
		try {
			getData(url, "0", "F", "[4]", Constant.NEWDATA, 1);
			// A reply without Code gives the listener null and writes one crash file.
			assertNull(calls.get(0));
			assertEquals(1, Host.CRASH_DIR.list().length);
			server.stop(0);
			// Once the server is stopped, no reply comes. The listener gets null again, and no
			// further crash file is written.
			getData(url, "0", "F", "[4]", Constant.NEWDATA, 2);
			assertNull(calls.get(1));
			assertEquals(1, Host.CRASH_DIR.list().length);
			assertTrue(Host.column("long_date_table", "long_date_info").isEmpty());
		} finally {
			Host.clearCrashDir();
		}
	}
}
