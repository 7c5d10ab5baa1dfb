/*
 * Robolectric tests of the sample screen. Launching through Host both starts and binds LogService.
 * Each button runs one data request, and its result lands in nameEditText with a text colour that
 * shows where it came from: white for request, blue for request_local, cyan for search. Tests that
 * stop the shared server restart it in finally.
 */
package com.example.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.WriteLogLib.LogService;
import com.example.WriteLogLib.Model.AsyncDate;
import com.example.WriteLogLib.Utils.Constant;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest extends Host {

	@Test
	public void opensScreenWithServiceStartedAndBound() throws Exception {
		ActivityController<MyActivity> controller = Host.launch();
		MyActivity activity = controller.get();
		for (int id : new int[] { R.id.test_button, R.id.request, R.id.request_local, R.id.search, R.id.update }) {
			assertTrue(activity.findViewById(id) instanceof Button);
		}
		assertTrue(activity.findViewById(R.id.nametext) instanceof TextView);
		assertTrue(activity.findViewById(R.id.paramstext) instanceof TextView);
		assertTrue(activity.findViewById(R.id.nameEditText) instanceof EditText);
		assertTrue(activity.findViewById(R.id.passwordEditText) instanceof EditText);
		// The next started service shows that the activity starts LogService explicitly, not only
		// by binding to it.
		assertEquals(new ComponentName(activity, LogService.class),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
		assertNotNull(MyActivity.iService);
		// Driving the controller through pause, stop and destroy checks that teardown does not
		// throw while the service is bound.
		controller.pause().stop().destroy();
	}

	@Test
	public void logsTheUrlLookedUpAtStart() throws Exception {
		Host.launch();
		// Start-up looks up the address for the phone 13000000001, and the request body is logged
		// under tag 123123.
		Host.waitFor(() -> Host.logged("123123", "\"Name\":\"GetUrl\",\"Params\":[\"13000000001\"]"));
	}

	@Test
	public void requestShowsReplyOrNull() throws Exception {
		MyActivity activity = Host.launch().get();
		EditText field = activity.findViewById(R.id.nameEditText);
		activity.findViewById(R.id.request).performClick();
		// The request runs off the main thread, so the test waits for the text to appear.
		Host.waitFor(() -> field.getText().length() > 0);
		JSONObject reply = new JSONObject(field.getText().toString());
		assertEquals(0, reply.getInt("Code"));
		assertEquals("Send_Verify_Code", reply.getString("Name"));
		assertEquals(Color.WHITE, field.getCurrentTextColor());

		Host.stopServer();
		try {
			activity.findViewById(R.id.request).performClick();
			Host.waitFor(() -> field.getText().length() > 0);
			// With the server stopped, the null reply is shown as the text "null".
			assertEquals("null", field.getText().toString());
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void requestLocalShowsCachedRowOnly() throws Exception {
		MyActivity activity = Host.launch().get();
		EditText field = activity.findViewById(R.id.nameEditText);
		// No waitFor is needed: with nothing cached, request_local leaves the field empty right
		// away.
		activity.findViewById(R.id.request_local).performClick();
		assertEquals("", field.getText().toString());

		String params = "[1,\"13000000002\",\"commands\"]";
		// A Login request with OLDDATA and no listener fills temp_date_table, which is the row
		// that request_local then shows.
		new AsyncDate(activity).GetData(Constant.SERVERURI, "0", "Login", params, Constant.OLDDATA, null);
		Host.waitFor(() -> !Host.column("temp_date_table", "temp_date_info").isEmpty());
		activity.findViewById(R.id.request_local).performClick();
		assertEquals(Host.column("temp_date_table", "temp_date_info").get(0), field.getText().toString());
		assertEquals("Login", new JSONObject(field.getText().toString()).getString("Name"));
		assertEquals(Color.BLUE, field.getCurrentTextColor());
	}

	@Test
	public void searchShowsCachedThenFreshData() throws Exception {
		MyActivity activity = Host.launch().get();
		EditText field = activity.findViewById(R.id.nameEditText);
		// The key is the JSON followed by the type. Because only types "0", "1" and "" go without
		// a suffix, search uses type 10013.
		String key = "{\"Params\":[10,1],\"Name\":\"Get_Message_View\"}10013";
		activity.findViewById(R.id.search).performClick();
		Host.waitFor(() -> field.getText().length() > 0);
		assertEquals(Arrays.asList(key), Host.column("long_date_table", "long_date_name"));
		String fresh = Host.column("long_date_table", "long_date_info").get(0);
		assertEquals(fresh, field.getText().toString());
		assertEquals(Color.CYAN, field.getCurrentTextColor());

		// After the cached value is replaced, the next click shows it at once, before the fresh
		// reply arrives and overwrites both the field and the row.
		Host.setColumn("long_date_table", "long_date_info", "{\"Code\":0,\"Old\":1}");
		activity.findViewById(R.id.search).performClick();
		assertEquals("{\"Code\":0,\"Old\":1}", field.getText().toString());
		Host.waitFor(() -> field.getText().toString().equals(fresh));
		assertEquals(Arrays.asList(fresh), Host.column("long_date_table", "long_date_info"));
	}
}
