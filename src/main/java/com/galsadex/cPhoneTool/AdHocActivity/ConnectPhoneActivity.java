/*
 * Lets the phone either host a Wi-Fi hotspot named "cPhone-" plus a stored name, or scan for such
 * hotspots and join one. The click listener l reads the saved name through MyAdb and asks for one
 * in a dialog when none is stored. Background runnables do the scanning and connecting, then post
 * numbered messages to handler, which swaps layouts and rebinds views on the main thread. The
 * fields content, list, getssid, db and myCursor carry state between the listener, the threads and
 * the handler. After joining a hotspot the code pings the server, opens a socket on port 10010,
 * writes ConnDiret.dat and starts InternetShareActivity.
 */
package com.galsadex.cPhoneTool.AdHocActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;
import com.galsadex.cPhoneTool.manager.MyAdb;
import com.galsadex.cPhoneTool.wifi.WifiAdmin;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectPhoneActivity extends Activity {
	private static final String ACTION1 = "closeFocusActivity";
	private static final String ACTION2 = "closeManageActivity";
	private Button create;
	private Button connect;
	private ConnectivityManager mCM;
	private List<ScanResult> mWifiList;
	private List<Map<String, Object>> list = null;
	private SimpleAdapter adapter = null;
	private EditText edt;
	private ListView lv;
	/**
	 * Toggled before every setWifiApEnabled call, so the first call passes true and the next
	 * passes false.
	 */
	private boolean flag = false;
	/**
	 * Text of the tapped list row, which is the SSID with its "cPhone-" prefix removed;
	 * connectRunnable adds the prefix back.
	 */
	private String getssid;
	String ssid;
	private MyAdb db;
	private Cursor myCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifiap);

		// These lookups are repeated in handler cases 1, 3 and 5, because each setContentView
		// replaces the buttons and list view and drops their listeners.
		connect = (Button) this.findViewById(R.id.button2);
		connect.setOnClickListener(l);
		create = (Button) this.findViewById(R.id.button1);
		create.setOnClickListener(l);
		lv = (ListView) this.findViewById(R.id.listView1);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION1);
		intentFilter.addAction(ACTION2);

		// Used only by the reflection helpers gprsIsOpenMethod and setGprsEnabled.
		mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	/**
	 * Asks for a name, stores it, then toggles the hotspot under "cPhone-" plus that name; unlike
	 * the create path for a stored name, it posts no message 2.
	 */
	private void CreateName() {
		LayoutInflater inflater = LayoutInflater.from(ConnectPhoneActivity.this);

		View myLoginView = inflater.inflate(R.layout.create_connect_name, null);

		edt = (EditText) myLoginView.findViewById(R.id.create_name_edit);

		Dialog alertDialog = new AlertDialog.Builder(ConnectPhoneActivity.this).setTitle(R.string.create_new_name)
				.setIcon(R.drawable.alert).setView(myLoginView).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String wifiname = edt.getText().toString();
						db.setName(wifiname);
						WifiAdmin wifi = new WifiAdmin(ConnectPhoneActivity.this);
						flag = !flag;
						wifi.setWifiApEnabled(flag, "cPhone-" + wifiname);

						ConnectSocket myConSock = new ConnectSocket();
						myConSock.setString("socket");
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		alertDialog.show();
	}

	/**
	 * Both buttons first load the stored name into content; a name found on an earlier click stays
	 * in content, because an empty cursor leaves the field unchanged.
	 */
	private View.OnClickListener l = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == connect) {
				db = new MyAdb(ConnectPhoneActivity.this);
				myCursor = db.getName();
				if (myCursor.moveToFirst()) {
					content = myCursor.getString(myCursor.getColumnIndex("NAME"));
				}
				myCursor.close();
				db.close();

				// With no stored name, this path only saves the entered name, and the user must
				// press connect again to scan.
				if (content == null) {

					LayoutInflater inflater = LayoutInflater.from(ConnectPhoneActivity.this);

					View myLoginView = inflater.inflate(R.layout.create_connect_name, null);

					edt = (EditText) myLoginView.findViewById(R.id.create_name_edit);

					Dialog alertDialog = new AlertDialog.Builder(ConnectPhoneActivity.this)
							.setTitle(R.string.create_new_name).setIcon(R.drawable.alert).setView(myLoginView)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String wifiname = edt.getText().toString();
									db.setName(wifiname);
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).create();
					alertDialog.show();
				} else {
					Thread t = new Thread(scanRunnable);
					t.start();
				}
			}
			if (v == create) {
				// Turns mobile data on, but only if it is currently off; the returned earlier
				// state is ignored.
				gprsEnabled(true);
				db = new MyAdb(ConnectPhoneActivity.this);
				myCursor = db.getName();
				if (myCursor.moveToFirst()) {
					content = myCursor.getString(myCursor.getColumnIndex("NAME"));
				}
				myCursor.close();
				db.close();
				if (content == null) {

					CreateName();
				} else {
					WifiAdmin wifi = new WifiAdmin(ConnectPhoneActivity.this);
					flag = !flag;
					// For example, a stored name "Bob" gives a hotspot SSID of "cPhone-Bob".
					wifi.setWifiApEnabled(flag, "cPhone-" + content);

					ConnectSocket myConSock = new ConnectSocket();
					myConSock.setString("socket");

					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);

				}
			}
		}
	};

	private String content;
	/**
	 * Runs off the main thread; message 4 shows the wait layout, then the hotspot is closed before
	 * Wi-Fi is opened and scanned.
	 */
	private Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 4;
			handler.sendMessage(msg);

			WifiAdmin wifi = new WifiAdmin(ConnectPhoneActivity.this);

			wifi.closeWifiAp();
			wifi.OpenWifi();

			// The scan is retried once a second, up to ten times, only while the list is null. The
			// first non-null list, even an empty one, is published and the runnable returns. After
			// ten null scans an empty list is published.
			for (int i = 0; i < 10; i++) {
				wifi.StartScan();
				mWifiList = wifi.GetWifiList();

				if (mWifiList == null) {
					SystemClock.sleep(1000);
					continue;
				}
				if (mWifiList != null) {

					list = new ArrayList<Map<String, Object>>();
					for (int j = 0; j < mWifiList.size(); j++) {
						String ssid = mWifiList.get(j).SSID;
						System.out.println(ssid);
						// The length check keeps substring(0, 7) in range; an SSID such as "Home"
						// is skipped, while "cPhone-Bob" becomes the item name "Bob".
						if (ssid.length() >= 7) {
							String tempid = ssid.substring(0, 7);
							if (tempid.toString().equals("cPhone-")) {
								Map<String, Object> map = new HashMap<String, Object>();
								// These keys must match the from-array given to the SimpleAdapter
								// in handler case 5.
								map.put("itemsrc", R.drawable.test_photo1);
								tempid = ssid.substring(7, ssid.length());
								map.put("itemname", tempid);
								list.add(map);
							}
						}
					}
					Message mssage = new Message();
					mssage.what = 5;
					handler.sendMessage(mssage);
				}
				return;
			}
			// Reached only after ten null scans.
			list = new ArrayList<Map<String, Object>>();
			handler.sendEmptyMessage(5);
		}
	};
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		// The row's textView1 holds the itemname value, so getssid gets the name without its
		// prefix before the wait layout is shown and the connect thread starts.
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {

			TextView text = (TextView) v.findViewById(R.id.textView1);
			getssid = text.getText().toString();
			setContentView(R.layout.connect_adhoc_wait);

			Thread t = new Thread(connectRunnable);
			t.start();

		}

	};

	private Runnable connectRunnable = new Runnable() {

		@Override
		public void run() {
			// If joining fails, message 3 restores the main layout and the system Wi-Fi settings
			// screen opens so the user can join by hand.
			WifiAdmin wifi = new WifiAdmin(ConnectPhoneActivity.this);
			boolean isWifiOk = wifi.onConnectWifi("cPhone-" + getssid);
			if (isWifiOk == false) {
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				return;
			}
			// Waits five seconds after joining before the first ping.
			SystemClock.sleep(5000);
			String serverIp;
			try {
				ConnectSocket myConSock = new ConnectSocket();
				serverIp = myConSock.getServerIp();
				// i counts attempts; after ten failed pings it ends at 11
				int i = 0;
				while (i++ < 10) {
					// Sends one ping; an exit code of 0 means a reply came back.
					Process p = Runtime.getRuntime().exec("/system/bin/ping -c 1 " + serverIp);
					int result = p.waitFor();
					System.out.println("result:" + result + i);
					if (result == 0) {
						break;
					}
					SystemClock.sleep(1000);
				}
				// A break leaves i between 1 and 10, so this test is true only when no ping
				// succeeded.
				if (i > 10) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					// Opens a TCP connection to port 10010 and closes it at once; if it cannot
					// connect, the exception goes to the catch below and message 1 is posted.
					Socket clientsocket = new Socket(serverIp, 10010);
					clientsocket.close();
					db = new MyAdb(ConnectPhoneActivity.this);
					myCursor = db.getName();
					if (myCursor.moveToFirst()) {
						content = myCursor.getString(myCursor.getColumnIndex("NAME"));

					}
					myCursor.close();
					db.close();
					// The record has the form "1#" + serverIp + "*cPhone-" + getssid, so the name
					// "Bob" gives "1#<serverIp>*cPhone-Bob".
					String filename = "ConnDiret.dat";
					String outputText = "1";
					outputText = outputText + "#";
					outputText = outputText + serverIp;
					outputText = outputText + "*";
					outputText = outputText + "cPhone-" + getssid;

					System.out.println(outputText + "1111111");
					writeFileData(filename, outputText);

					Message msg = new Message();
					msg.what = 0;
					// Message 0 only shows a toast; this thread then starts InternetShareActivity
					// and finishes this activity.
					handler.sendMessage(msg);
					Intent intent = new Intent(ConnectPhoneActivity.this, InternetShareActivity.class);
					startActivity(intent);

					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}

	};

	@SuppressWarnings({ "static-access", "unused" })
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 需要做的事:更新UI
			switch (msg.what) {
			case 4:

				setContentView(R.layout.connect_adhoc_wait);
				break;
			case 0:
				Toast.makeText(ConnectPhoneActivity.this, R.string.connect_success, Toast.LENGTH_SHORT).show();

				break;
			case 1:
				// The list view is rebound without an adapter here, so the earlier scan results
				// are not shown again.
				setContentView(R.layout.wifiap);
				connect = (Button) findViewById(R.id.button2);
				connect.setOnClickListener(l);
				create = (Button) findViewById(R.id.button1);
				create.setOnClickListener(l);
				lv = (ListView) findViewById(R.id.listView1);
				Toast.makeText(ConnectPhoneActivity.this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
				break;
			case 5:

				setContentView(R.layout.wifiap);
				connect = (Button) findViewById(R.id.button2);
				connect.setOnClickListener(l);
				create = (Button) findViewById(R.id.button1);
				create.setOnClickListener(l);
				lv = (ListView) findViewById(R.id.listView1);
				// Built from the list filled by scanRunnable; the item click listener is attached
				// so a tap can start the connection.
				adapter = new SimpleAdapter(ConnectPhoneActivity.this, list, R.layout.listview, new String[] { "itemsrc",
						"itemname" }, new int[] { R.id.imageView1, R.id.textView1 });
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(listener);
				break;
			case 2:

				Toast.makeText(ConnectPhoneActivity.this, R.string.successfully_created, Toast.LENGTH_SHORT).show();
				break;
			// This case has no break and falls into default, which breaks, so the behaviour is the
			// same.
			case 3:

				setContentView(R.layout.wifiap);
				connect = (Button) findViewById(R.id.button2);
				connect.setOnClickListener(l);
				create = (Button) findViewById(R.id.button1);
				create.setOnClickListener(l);
				lv = (ListView) findViewById(R.id.listView1);

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Try to turn Gprs on or off
	 * 
	 * @param bEnable
	 *            True to open, false to close
	 * @return whether mobile data was open before the call
	 */
	private boolean gprsEnabled(boolean bEnable) {
		// The setter is called only when the current state differs from the one wanted; for
		// example, bEnable true with isOpen false gives false == false, so data is switched on.
		boolean isOpen = gprsIsOpenMethod("getMobileDataEnabled");
		if (isOpen == !bEnable) {
			setGprsEnabled("setMobileDataEnabled", bEnable);
		}
		return isOpen;
	}

	/**
	 * Detecting GPRS is open (default method)
	 * 
	 * @param methodName
	 *            : getMobileDataEnabled
	 * @return true Open, false or closed
	 */
	private boolean gprsIsOpenMethod(String methodName) {
		Class cmClass = mCM.getClass();
		Class[] argClasses = null;
		Object[] argObject = null;

		// Stays false if the method is missing or the call throws, so a failed lookup counts as
		// "off".
		Boolean isOpen = false;
		try {
			// Null argument classes select the no-argument overload.
			Method method = cmClass.getMethod(methodName, argClasses);

			isOpen = (Boolean) method.invoke(mCM, argObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOpen;
	}

	/**
	 * Turns GPRS on or off via reflection
	 * 
	 * @param methodName
	 *            : setMobileDataEnabled
	 * @param isEnable
	 *            : True to open, false to close
	 */
	private void setGprsEnabled(String methodName, boolean isEnable) {
		Class cmClass = mCM.getClass();
		Class[] argClasses = new Class[1];
		argClasses[0] = boolean.class;

		try {
			// Looks up the overload that takes a primitive boolean; invoke autoboxes isEnable to
			// match it.
			Method method = cmClass.getMethod(methodName, argClasses);
			method.invoke(mCM, isEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the text into an app-private file; getBytes uses the platform default charset, and
	 * exceptions are only printed, so the caller goes on even when the write fails.
	 */
	public void writeFileData(String filename, String outputText) {
		try {
			// MODE_PRIVATE makes each call replace the whole file rather than append to it.
			FileOutputStream fout = openFileOutput(filename, MODE_PRIVATE);
			byte[] bytes = outputText.getBytes();

			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
