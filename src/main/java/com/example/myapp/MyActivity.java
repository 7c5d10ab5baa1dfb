/*
 * A demo screen that starts and binds a logging service, then on button taps sends data requests
 * through an AsyncDate loader and shows the returned params in the name field. onCreate binds the
 * service, logs a URL fetched on a worker thread, looks up the views and registers this activity
 * as the click listener for the five buttons. Each request method first stores a new listener in
 * loadLisneter and then hands that field to the loader, so the field is set before each call. The
 * static iService is assigned only in onServiceConnected, and onDestroy unbinds and closes a
 * database handle.
 */
package com.example.myapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.WriteLogLib.IStockQuoteService;
import com.example.WriteLogLib.LogService;
import com.example.WriteLogLib.Model.AsyncDate;
import com.example.WriteLogLib.Model.LoadDataListener;
import com.example.WriteLogLib.Model.M_Date;
import com.example.WriteLogLib.Model.ProcessDate;
import com.example.WriteLogLib.SqlTool;
import com.example.WriteLogLib.Utils.Constant;
import com.example.WriteLogLib.cpdyjClient;

public class MyActivity extends Activity implements View.OnClickListener {
	public Button roundButton;
	private Button request_bt;
	private Button request_local_bt;
	private Button search_bt;
	private Button update_bt;
	private TextView nametext;
	private TextView paramstext;
	private EditText nameEditText;
	private EditText passwordEditText;
	/**
	 * Replaced on every request, so it holds only the listener for the most recent one.
	 */
	private LoadDataListener loadLisneter;
	/**
	 * Static and null until the service connects; the test button's AddNewEvent call goes through
	 * it.
	 */
	public static IStockQuoteService iService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		bindMyService();
		// Fetches a URL for a fixed number on a separate thread and only logs it; the UI does not
		// use the result.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// 通过url
				String sUrl = new cpdyjClient().GetUrl("13000000001");
				Log.e("123123", sUrl);
			}
		}).start();

		// Must run before the setOnClickListener calls below, since those buttons are null until
		// findViewById assigns them.
		initview();
		roundButton.setOnClickListener(this);
		request_bt.setOnClickListener(this);
		request_local_bt.setOnClickListener(this);
		search_bt.setOnClickListener(this);
		update_bt.setOnClickListener(this);

	}

	private void initview() {
		roundButton = findViewById(R.id.test_button);
		request_bt = findViewById(R.id.request);
		request_local_bt = findViewById(R.id.request_local);
		search_bt = findViewById(R.id.search);
		update_bt = findViewById(R.id.update);
		nametext = findViewById(R.id.nametext);
		paramstext = findViewById(R.id.paramstext);
		nameEditText = findViewById(R.id.nameEditText);
		passwordEditText = findViewById(R.id.passwordEditText);

	}

	public void setLoadDataComplete(LoadDataListener dataComplete) {
		this.loadLisneter = dataComplete;
	}

	public void requestDate() {
		nameEditText.setTextColor(Color.WHITE);
		nameEditText.setText("");
		ProcessDate processDate = new AsyncDate(this);
		// The callback filters on Name, so results for any other request name are ignored and
		// leave the field unchanged.
		setLoadDataComplete(new LoadDataListener() {
			@Override
			public void loadComplete(String Name, String Pamras, M_Date m_date, boolean isNewData) {
				if (Name.equals("Send_Verify_Code")) {
					if ((m_date != null) && !"".equals(m_date)) {
						String str = m_date.getParams();
						// Shows the params string of the returned M_Date, or the text "null" when
						// no M_Date came back.
						nameEditText.setText(str);
					} else
						nameEditText.setText("null");
				}
			}
		});
		// Passes the field that setLoadDataComplete filled just above, so that call must stay
		// first.
		processDate.GetDatafrom_net(Constant.SERVERURI, "Send_Verify_Code", "[\"13000000002\",1]", loadLisneter);
	}

	public void localdate() {
		nameEditText.setText("");
		nameEditText.setTextColor(Color.BLUE);
		ProcessDate processDate = new AsyncDate(this);
		setLoadDataComplete(new LoadDataListener() {
			@Override
			public void loadComplete(String Name, String Pamras, M_Date m_date, boolean isNewData) {
				if (Name.equals("Login")) {
					if ((m_date != null) && !"".equals(m_date)) {
						String str = m_date.getParams();
						nameEditText.setText(str);
					} else
						nameEditText.setText("null");
				}
			}
		});
		// Reads Login data from local storage with the OLDDATA flag instead of contacting the
		// server.
		processDate.GetDatafrom_local("Login", "[1,\"13000000002\",\"commands\"]", Constant.OLDDATA, loadLisneter);
	}

	public void find() {
		nameEditText.setTextColor(Color.CYAN);
		nameEditText.setText("");
		ProcessDate processDate = new AsyncDate(this);
		setLoadDataComplete(new LoadDataListener() {
			@Override
			public void loadComplete(String Name, String Pamras, M_Date m_date, boolean isNewData) {
				if (Name.equals("Get_Message_View")) {
					if ((m_date != null) && !"".equals(m_date)) {
						String str = m_date.getParams();
						nameEditText.setText(str);
					} else
						nameEditText.setText("null");
				}
			}
		});

		// Combines the server URL with an extra "10013" argument and the NEWDATA flag.
		processDate.GetData(Constant.SERVERURI, "10013", "Get_Message_View", "[10,1]", Constant.NEWDATA, loadLisneter);
	}

	public void update() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.test_button:
			try {
				iService.AddNewEvent("click", "点击了点击", "10000");
			} catch (RemoteException e) {
				Log.e("LogDemo", "调用出错！");
				e.printStackTrace();
			}

			break;
		case R.id.request:
			requestDate();
			break;
		case R.id.request_local:
			localdate();
			break;
		case R.id.search:
			find();
			break;
		case R.id.update:
			update();
			break;
		default:
			break;
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stub.asInterface wraps the binder in the AIDL interface so its methods can be called
			// across processes.
			iService = IStockQuoteService.Stub.asInterface(service);
			try {
				// Runs once on every connect, right after iService is set.
				iService.InitServiceSqlData();
			} catch (RemoteException e) {
				Log.e("LogDemo", "调用出错！");
				e.printStackTrace();
			}
		}

		// Only logs; iService keeps the previous proxy after a disconnect.
		public void onServiceDisconnected(ComponentName name) {
			Log.i("LogDemo", "释放Service");
		}
	};

	// 启动Service
	private void bindMyService() {
		Intent intent = new Intent(this, LogService.class);
		// Starting the service as well as binding it keeps it running after unbindService in
		// onDestroy.
		startService(intent);
		bindService(intent, conn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Must pass the same conn object that bindService used.
		unbindService(conn);

		// Builds a new SqlTool, opens a writable database and closes it straight away.
		new SqlTool(this).getWritableDatabase().close();
		super.onDestroy();
	}

}
