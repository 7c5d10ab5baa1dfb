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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		Host.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		Host.stopServer();
	}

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
		assertEquals(new ComponentName(activity, LogService.class),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
		assertNotNull(MyActivity.iService);
		controller.pause().stop().destroy();
	}
}
