/*
 * Lets the user find a Wi-Fi network named cPhone, join it with a static address they type, and
 * start cPhoneService pointed at that address on port 12591. A scan button runs scanRunnable on a
 * worker thread, which posts messages to handler; handler swaps layouts on the UI thread and fills
 * the list with matching networks. Tapping a row records the SSID and opens an address dialog,
 * whose confirm button starts connectRunnable; on success the address is stored through
 * ConnectSocket and mRunnable starts the service. The static bconnected flag and a receiver for
 * connect results decide what the recreated activity shows.
 */
package com.galsadex.cPhoneTool.AdHocActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;
import com.galsadex.cPhoneTool.service.cPhoneService;
import com.galsadex.cPhoneTool.wifi.WifiAdmin;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdHocActivity extends Activity {

	/**
	 * Actions, the extra key and its values: the receiver handles ACT_ADHOC_CONNECT with S_OK or
	 * S_FAIL and CLOSE_STATIC_IP, while ACT_ADHOC_DISCONN is sent to the service as a command.
	 */
	private static final String ACT_ADHOC_CONNECT = "adhoc_conn";
	private static final String EXTRA_ADHOC_CONNECT = "adhoc_extra";
	private static final String STATE_ADHOC_CONNECT_OK = "S_OK";
	private static final String STATE_ADHOC_CONNECT_FAIL = "S_FAIL";
	private static final String ACT_ADHOC_DISCONN = "adhoc_disconn";
	private static final String CLOSE_STATIC_IP = "close_static_ip";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// mes is read as a record of the form flag#...*name; a flag equal to conn ("1") shows the
		// connected layout with the name after '*', and an empty record takes the last branch and
		// shows the scan layout.
		mes = readFileData(fileName);
		if (mes.length() > 0) {
			int start_pos = mes.indexOf("#");
			int end_pos = mes.indexOf("*");
			// end_pos + 1 < length requires at least one character of name after '*'.
			if (start_pos != -1 && end_pos != -1 && end_pos + 1 < mes.length()) {
				cd = mes.substring(0, start_pos);
				mes.substring(start_pos + 1, end_pos - 1);
				if (cd.compareTo(conn) == 0) {
					String name = mes.substring(end_pos + 1);
					setContentView(R.layout.mainadhoc_connect);
					cancel = (Button) this.findViewById(R.id.back1);
					tv = (TextView) this.findViewById(R.id.textView1);
					cancel.setOnClickListener(listen);
					tv.setText(name);
				}
			} else {
				setContentView(R.layout.mainadhoc);
				btn = (Button) this.findViewById(R.id.button2);
				btn.setOnClickListener(listen);
			}
		} else {
			setContentView(R.layout.mainadhoc);
			btn = (Button) this.findViewById(R.id.button2);
			btn.setOnClickListener(listen);
		}

		// These views are looked up after whichever layout was set, so each layout used here must
		// contain these ids.
		btn_back = (Button) this.findViewById(R.id.Button_adhoc_back);
		btn_back.setOnClickListener(listen);

		btn_disc = (ImageButton) this.findViewById(R.id.Button_adhoc_disc);
		btn_disc.setOnClickListener(listen);
		lv = (ListView) this.findViewById(R.id.listView1);
		// bconnected is static, so it outlasts the finish-and-restart done by the receiver and the
		// disconnect button; true shows the network name, false hides the disconnect button.
		if (bconnected == true) {
			tv = (TextView) this.findViewById(R.id.textView2);
			tv.setText("cPhone");
		} else {
			btn_disc.setVisibility(View.GONE);
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sent to the service under "screen", e.g. "1080 * 2340".
		screen = dm.widthPixels + " * " + dm.heightPixels;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACT_ADHOC_CONNECT);
		intentFilter.addAction(CLOSE_STATIC_IP);
		// From Android 13 a receiver for non-system broadcasts must declare an export flag;
		// RECEIVER_NOT_EXPORTED accepts these actions only from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Turns Wi-Fi on and waits at most 5 seconds for it to report enabled, returning false if it
	 * does not. When not already on cPhone it adds a WPA2-PSK configuration for it, connects,
	 * waits for an address and takes the DHCP server as the PC address.
	 */
	private boolean onConnectWifi() {
		int temp;
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// 判断是否开启wifi
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			temp = 0;
			while (!mWifiManager.isWifiEnabled() && temp < 5) {
				SystemClock.sleep(1000);
				temp++;
			}
			if (temp >= 5) {
				return false;
			}
		}

		temp = 0;
		mWifiInfo = mWifiManager.getConnectionInfo();
		if (mWifiInfo != null) {
			// getSSID may return the name wrapped in double quotes, so both forms are compared.
			String ssid = mWifiInfo.getSSID();
			if (ssid != null
					&& (ssid.compareTo("\"cPhone\"") == 0 || ssid
							.compareTo("cPhone") == 0)) {
				mWifiInfo = mWifiManager.getConnectionInfo();
				int ip = mWifiInfo.getIpAddress();
				while (temp < 20) {
					SystemClock.sleep(1000);
					mWifiInfo = mWifiManager.getConnectionInfo();
					ip = mWifiInfo.getIpAddress();
					DhcpInfo di = mWifiManager.getDhcpInfo();
					int server_ip = di.serverAddress;
					ServerIPAddress = intToIp(server_ip);
					if (ServerIPAddress != null) {
						if (!ServerIPAddress.equals("192.168.1.1")
								&& !ServerIPAddress.startsWith("0.0")) {
						}
					}

					temp++;
				}

				if (temp < 20) {
					ConnectSocket cs = new ConnectSocket();
					cs.setPcAddressIp(ServerIPAddress);
				} else {
					return false;
				}

				return true;
			}
		}

		WifiConfiguration wc = new WifiConfiguration();
		// WifiConfiguration expects an ASCII SSID and passphrase inside double quotes.
		wc.SSID = "\"cPhone\"";
		wc.preSharedKey = "\"WIFI_PASSWORD\""; // 验证密码
		// hiddenSSID makes the platform probe for the network by name even if it is not broadcast.
		wc.hiddenSSID = true;
		wc.status = WifiConfiguration.Status.ENABLED;
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wc.status = WifiConfiguration.Status.ENABLED;
		// addNetwork returns -1 when the configuration is rejected.
		int net_id = mWifiManager.addNetwork(wc);
		if (net_id == -1)
			return false;
		// Passing true disables the other configured networks so this one is the one tried.
		boolean enabled = mWifiManager.enableNetwork(net_id, true);
		if (enabled == false) {
			return false;
		}
		mWifiInfo = mWifiManager.getConnectionInfo();
		int ip = mWifiInfo.getIpAddress();
		// Polls once a second, at most 20 times, until the connection reports a nonzero IP.
		while (temp < 20 && ip == 0) {
			mWifiInfo = mWifiManager.getConnectionInfo();
			ip = mWifiInfo.getIpAddress();
			SystemClock.sleep(1000);
			temp++;
		}
		if (temp >= 20) {
			return false;
		}

		// On this network the DHCP server address is used as the PC's address.
		DhcpInfo di = mWifiManager.getDhcpInfo();
		int server_ip = di.serverAddress;
		ServerIPAddress = intToIp(server_ip);
		ConnectSocket cs = new ConnectSocket();
		cs.setPcAddressIp(ServerIPAddress);

		return true;
	}

	/**
	 * Static so the connection state outlives each restart of this activity.
	 */
	private static boolean bconnected = false;
	private ListView lv;
	private TextView tv;
	private WifiManager mWifiManager;
	private static List<ScanResult> mWifiList;
	private WifiInfo mWifiInfo;
	/**
	 * SSID of the tapped row, sent to the service as PcName.
	 */
	private String getssid;
	private ImageButton btn_disc;
	/**
	 * Dotted address from the dialog; used as the static address and then as the PC address.
	 */
	private String mIp;
	private String ServerIPAddress;
	private Thread mThreadClient = null;
	/**
	 * Key for the command or address string in every Intent sent to cPhoneService here.
	 */
	private String INTENT_PARAM = "param";
	private String fileName = "ConnDiret.dat";
	/**
	 * Flag values at the start of the record file; only disconn is written in this class.
	 */
	private String conn = "1";
	private String disconn = "0";
	private String cd;
	private String mes;
	private String screen;
	/**
	 * Rows for the list, each with itemsrc (a drawable id) and itemname (the SSID); built by
	 * scanRunnable and read by handler message 1.
	 */
	private List<Map<String, Object>> list = null;
	private SimpleAdapter adapter = null;
	/**
	 * After each connect result the activity finishes and starts itself again so onCreate rebuilds
	 * the layout from the updated bconnected.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		// 当收到其他Service的消息时，要执行的代码
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(ACT_ADHOC_CONNECT)) {
				String state = intent.getStringExtra(EXTRA_ADHOC_CONNECT);
				if (state.equals(STATE_ADHOC_CONNECT_OK)) {
					bconnected = true;
					Toast.makeText(AdHocActivity.this, R.string.connect_success, Toast.LENGTH_SHORT).show();
					Intent i = new Intent(AdHocActivity.this, AdHocActivity.class);
					AdHocActivity.this.startActivity(i);
					AdHocActivity.this.finish();
				} else if (state.equals(STATE_ADHOC_CONNECT_FAIL)) {
					bconnected = false;
					Toast.makeText(AdHocActivity.this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
					Intent i = new Intent(AdHocActivity.this, AdHocActivity.class);
					AdHocActivity.this.startActivity(i);
					AdHocActivity.this.finish();
				}
			}
			else if(action.equals(CLOSE_STATIC_IP))
			{
				// CLOSE_STATIC_IP resets the static IP only while this activity is marked
				// connected.
				if(bconnected == true)
				{
					WifiAdmin wa = new WifiAdmin(AdHocActivity.this);
					wa.resetStaticIpAndConnect();
				}
			}
		}

	};

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			ConnectSocket cs = new ConnectSocket();
			String mes = cs.getPcAddressIp() + ":" + "12591";
			/* 判断形式的对与否 */
			if (mes.length() > 0) {

				int start_pos = mes.indexOf(":"); // 如果不存在":"则返回-1
				if (start_pos != -1 && start_pos + 1 < mes.length()) {
					Intent intent = new Intent(AdHocActivity.this,
							cPhoneService.class);
					Bundle bundle = new Bundle();
					bundle.putString(INTENT_PARAM, mes);
					bundle.putString("screen", screen);
					bundle.putString("PcName", getssid);
					intent.putExtras(bundle);
					startService(intent);
				}
			}
		}
	};

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; worker threads send
	 * what=0 for the wait layout and what=1 for the list layout.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:
				setContentView(R.layout.adhoc_wait);
				break;
			// 在这里可以进行UI操作
			case 1:

				// setContentView replaces every view, so each button and the list must be found
				// and wired again.
				setContentView(R.layout.mainadhoc);
				btn = (Button) AdHocActivity.this.findViewById(R.id.button2);
				btn.setOnClickListener(listen);
				btn_back = (Button) AdHocActivity.this.findViewById(R.id.Button_adhoc_back);
				btn_back.setOnClickListener(listen);
				lv = (ListView) AdHocActivity.this.findViewById(R.id.listView1);
				btn_disc = (ImageButton) AdHocActivity.this.findViewById(R.id.Button_adhoc_disc);
				btn_disc.setOnClickListener(listen);
				if (bconnected == true) {
					tv = (TextView) AdHocActivity.this
							.findViewById(R.id.textView2);
					tv.setText("cPhone");
				} else {
					btn_disc.setVisibility(View.GONE);
				}
				// list must already hold the scan result; scanRunnable assigns it before sending message 1.
				adapter = new SimpleAdapter(AdHocActivity.this, list,
						R.layout.listview, new String[] { "itemsrc", "itemname" },
						new int[] { R.id.imageView1, R.id.textView1 });
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(listener);
				break;
			}
		}
	};
	private Button btn_back;
	private Button btn;
	private Button cancel;
	/**
	 * Runs on a worker thread. It scans up to 10 times, one second apart, while GetWifiList
	 * returns null. The first non-null list is filtered and shown. If all 10 scans return null, an
	 * empty list is shown.
	 */
	private Runnable scanRunnable = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
			WifiAdmin wa = new WifiAdmin(AdHocActivity.this);
			// Closes any hotspot before turning Wi-Fi on for scanning.
			wa.closeWifiAp();
			wa.OpenWifi();
			int i = 0;
			while (i < 10) {
				// A new scan is requested on each retry, not only the first.
				wa.StartScan();
				
				mWifiList = wa.GetWifiList();
				if (mWifiList == null) {
					SystemClock.sleep(1000);
					i++;
					continue;
				}
				if (mWifiList != null) {
					list = new ArrayList<Map<String, Object>>();
					for (int i0 = 0; i0 < mWifiList.size(); i0++) {
						String scan = mWifiList.get(i0).SSID;
						System.out.println(scan);
						// Only the exact SSID cPhone is kept, so the list can be empty even when
						// the scan succeeded.
						if (scan.equals("cPhone")) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("itemsrc", R.drawable.test_photo1);
							map.put("itemname", scan);
							list.add(map);
						}

					}
					Message msg1 = new Message();
					msg1.what = 1;
					handler.sendMessage(msg1);
					return;
				}
				i++;
			}
			// After 10 null results list is still assigned, so message 1 builds its adapter over
			// an empty list.
			list = new ArrayList<Map<String, Object>>();
			handler.sendEmptyMessage(1);
		}
	};

	private EditText edt1, edt2, edt3, edt4;
	private String ip1, ip2, ip3, ip4;

	private View.OnClickListener listen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == btn) {
				// Scanning sleeps between retries, so it runs off the UI thread and reports back
				// through handler.
				Thread thread = new Thread(scanRunnable);
				thread.start();
			} else if (v == cancel) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AdHocActivity.this);
				builder.setMessage(R.string.OK_to_cancel_connect);
				builder.setTitle(R.string.tip);
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent;
								try {
									intent = new Intent(AdHocActivity.this,
											cPhoneService.class);
									Bundle bundle = new Bundle();
									// "disconn" is the command for the service; writing disconn
									// ("0") afterwards marks the record file as not connected.
									bundle.putString(INTENT_PARAM, "disconn");
									intent.putExtras(bundle);
									startService(intent);

									writeFileData(fileName, disconn);
									
									Toast.makeText(
									AdHocActivity.this, R.string.disconnect_success, 
									Toast.LENGTH_SHORT).show();

								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(
											AdHocActivity.this, R.string.disconnect_fail, 
											Toast.LENGTH_SHORT).show();
								}
								
								Intent i = new Intent(AdHocActivity.this,
										AdHocActivity.class);
								AdHocActivity.this.startActivity(i);
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else if (v == btn_back) {
				// Hands the launching intent back unchanged with RESULT_OK.
				setResult(RESULT_OK, getIntent());
				finish();
			} else if (v == btn_disc) {
				// Cleared before the restart so the new instance hides the disconnect button.
				bconnected = false;
				WifiAdmin wa = new WifiAdmin(AdHocActivity.this);
				wa.resetStaticIpAndConnect();
				Intent intent = new Intent(AdHocActivity.this, cPhoneService.class);
				Bundle bundle = new Bundle();
				// Unlike the cancel dialog, this path sends ACT_ADHOC_DISCONN and leaves the
				// record file unchanged.
				bundle.putString(INTENT_PARAM, ACT_ADHOC_DISCONN);
				intent.putExtras(bundle);
				AdHocActivity.this.startService(intent);

				Intent i = new Intent(AdHocActivity.this, AdHocActivity.class);
				AdHocActivity.this.startActivity(i);
				AdHocActivity.this.finish();
			}

		}
	};
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
			// textView1 in the row layout holds itemname, the SSID.
			TextView text1 = (TextView) (v.findViewById(R.id.textView1));
			// 获取名称
			getssid = text1.getText().toString();
			CreateIpAddress();
		}
	};

	/**
	 * Joins with the static address mIp and polls up to 20 s for a nonzero IP. On success mIp
	 * becomes the PC address and mRunnable starts the service. On timeout the list layout comes
	 * back and the system Wi-Fi settings open.
	 */
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			// 连接wifi
			boolean iswifidconnected = false;
			WifiAdmin wa = new WifiAdmin(AdHocActivity.this);
			// Joins cPhone with mIp as a fixed address; the 19 is passed through to WifiAdmin
			// unchanged.
			wa.setStaticIpAndConnect(mIp, "cPhone", "WIFI_PASSWORD",
					19);
			int temp = 0;
			mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mWifiInfo = mWifiManager.getConnectionInfo();
			/* 获取本地IP地址 */
			int ip = mWifiInfo.getIpAddress();

			// Polls once a second, at most 20 times; ip stays 0 until the interface has an
			// address.
			while (ip == 0 && temp < 20) {
				mWifiInfo = mWifiManager.getConnectionInfo();
				ip = mWifiInfo.getIpAddress();
				SystemClock.sleep(1000);
				temp++;
			}
			if (ip != 0) {
				iswifidconnected = true;
				// 设置ip地址
				ConnectSocket cs = new ConnectSocket();
				// Here the typed address, not a DHCP value, becomes the PC address.
				cs.setPcAddressIp(mIp);
			}

			if (!iswifidconnected) {
				// 如果没有连接到网络 则跳转到WiFi界面
				Message msg = new Message();
				// Message 1 brings back the list layout, with the scan's list.
				msg.what = 1;
				handler.sendMessage(msg);
				// Opens the system Wi-Fi settings so the user can join by hand.
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			} else {
				// The service is started from a further thread once the address is known.
				mThreadClient = new Thread(mRunnable);
				mThreadClient.start();
			}
		}
	};

	/**
	 * Shows a dialog with four octet fields, prefilled from the last saved values unless all four
	 * are empty; confirming starts the connection.
	 */
	private void CreateIpAddress() {

		LayoutInflater factory = LayoutInflater.from(this);
		// 得到自定义对话框
		final View myLoginView = factory.inflate(R.layout.enter_ip_address,
				null);
		onClick_ReadData();
		// Prefill only when at least one saved octet is non-empty; on first use all four read as
		// empty.
		if(!(ip1.equals("") && ip2.equals("") && ip3.equals("") && ip4.equals("")))
		{
			// 这里设置我们自己定一个的布局文件作为弹出框的Content
			edt1 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_1);
			edt2 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_2);
			edt3 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_3);
			edt4 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_4);
			edt1.setText(ip1);
			edt2.setText(ip2);
			edt3.setText(ip3);
			edt4.setText(ip4);
		}
		else
		{
			// 这里设置我们自己定一个的布局文件作为弹出框的Content
			edt1 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_1);
			edt2 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_2);
			edt3 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_3);
			edt4 = (EditText) myLoginView
					.findViewById(R.id.local_gw_edit_4);
		}


		// AlertDialog.Builder就是用来设置提醒的窗口
		Dialog alertDialog = new AlertDialog.Builder(AdHocActivity.this)
				.setTitle(R.string.ip_address)
				.setIcon(R.drawable.alert)
				.setView(myLoginView)
				.setPositiveButton(
						R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mIp = edt1.getText().toString() + "."
										+ edt2.getText().toString() + "."
										+ edt3.getText().toString() + "."
										+ edt4.getText().toString();
								// 保存输入IP地址
								onClick_WriteData(edt1.getText().toString(), edt2
										.getText().toString(), edt3.getText().toString(),
										edt4.getText().toString());
								setContentView(R.layout.adhoc_wait);
								Thread thread = new Thread(connectRunnable);
								thread.start();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create(); // 创建窗口

		alertDialog.show();
	}

	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);

	}

	public void onClick_WriteData(String address1, String address2,
			String address3, String address4) {
		// Saves the four octets as strings under ip1 to ip4 in the private IpAddress preferences;
		// commit writes them before returning.
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"IpAddress", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("ip1", address1);
		editor.putString("ip2", address2);
		editor.putString("ip3", address3);
		editor.putString("ip4", address4);

		editor.commit();
	}

	public boolean onClick_ReadData() {
		boolean rv = false;
		// 读取保存在轻量级文件中的IP地址
		SharedPreferences sharedPreferences = getSharedPreferences("IpAddress",
				Activity.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Missing keys read as empty strings, which CreateIpAddress treats as nothing saved.
			ip1 = sharedPreferences.getString("ip1", "");
			ip2 = sharedPreferences.getString("ip2", "");
			ip3 = sharedPreferences.getString("ip3", "");
			ip4 = sharedPreferences.getString("ip4", "");

			rv = true;
		}
		return rv;
	}

	/**
	 * write file data
	 * 
	 * @param fileName
	 *            file name
	 * @param message
	 *            message
	 */
	public void writeFileData(String fileName, String message) {

		try {

			// MODE_PRIVATE replaces earlier content, so the file holds only message, encoded with
			// the platform default charset.
			FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE);

			byte[] bytes = message.getBytes();

			fout.write(bytes);

			fout.close();
		}

		catch (Exception e) {

			// Write failures are only printed; the caller carries on as if the record was written.
			e.printStackTrace();
		}

	}

	/**
	 * read file data; currently always returns an empty string
	 * 
	 * @param fileName
	 *            file name
	 */
	public String readFileData(String fileName) {

		return "";

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(receiver);
	}
}
