/*
 * Finds a Wi-Fi network named cPhone, asks the user for the PC's IP address, joins that network
 * with the address and then starts cPhoneService aimed at the PC. The button starts a scan thread,
 * and the handler swaps layouts on the UI thread. Picking a list row opens the IP dialog, whose
 * confirm button runs connectRunnable on another thread. On success that thread starts mRunnable
 * and broadcasts ACT_ADHOC_CONNECT. The receiver registered in onCreate turns that broadcast into
 * a saved state file and a switch to InternetShareActivity, while the entered octets persist in
 * SharedPreferences to prefill the dialog next time.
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

public class ConnectPCActivity extends Activity{

	/**
	 * Action, extra key and state values for the broadcast that connectRunnable sends to this
	 * activity's own receiver; the action string is also the receiver's only filter entry.
	 */
	private static final String ACT_ADHOC_CONNECT = "adhoc_conn";
	private static final String ACT_ADHOC_DISCONN = "adhoc_disconn";
	private static final String EXTRA_ADHOC_CONNECT = "adhoc_extra";
	private static final String STATE_ADHOC_CONNECT_OK = "S_OK";
	private static final String STATE_ADHOC_CONNECT_FAIL = "S_FAIL";

	private String ServerIPAddress;
	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	/**
	 * Static, so the last outcome outlives any single instance of this activity; only the receiver
	 * sets it.
	 */
	private static boolean bconnected = false;
	private Thread mThreadClient = null;
	private String INTENT_PARAM = "param";
	/**
	 * Set in onCreate as width, " * ", height in pixels, for example "1080 * 1920", and passed to
	 * cPhoneService.
	 */
	private String screen;// 手机屏幕分辨率
	private String fileName = "ConnDiret.dat";
	private String conn = "1";
	private String disconn = "0";
	private ListView lv;
	private Button btn;
	private TextView tv;
	/**
	 * Static results of the last scan pass; only entries whose SSID equals cPhone are copied into
	 * list.
	 */
	private static List<ScanResult> mWifiList;
	/**
	 * Row data rebuilt by scanRunnable on its thread and bound in handler case 2; each map holds
	 * itemsrc (icon) and itemname (SSID), matching the adapter's from-keys.
	 */
	private List<Map<String, Object>> list = null;
	private SimpleAdapter adapter = null;
	private String cd;
	private String getssid;
	private String mIp;// 用户自己输入的ip地址
	private String ip1;// 拆分ip
	private String ip2;
	private String ip3;
	private String ip4;
	private String mes;
	private EditText edt1;
	private EditText edt2;
	private EditText edt3;
	private EditText edt4;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(ACT_ADHOC_CONNECT)) {

				String conn_state = intent
						.getStringExtra(EXTRA_ADHOC_CONNECT);
				if (conn_state.equals(STATE_ADHOC_CONNECT_OK)) {
					// 连接成功
					bconnected = true;
					Toast.makeText(ConnectPCActivity.this,
							R.string.connect_success, Toast.LENGTH_SHORT)
							.show();
					// Writes "1#@*" followed by the chosen SSID, for example "1#@*cPhone",
					// replacing ConnDiret.dat; this local fileName shadows the field of the same
					// value.
					String fileName = "ConnDiret.dat";
					String message = "1";
					message = message + "#";
					message = message + "@";
					message = message + "*";
					message = message + getssid;
					System.out.println(message+"1111111");
					writeFileData(fileName, message);

					// Both outcomes end by opening InternetShareActivity and finishing this one,
					// which leads to onDestroy unregistering the receiver.
					Intent intent_conect = new Intent(ConnectPCActivity.this,
							InternetShareActivity.class);
					startActivity(intent_conect);
					finish();
				}
				// 连接失败
				else if (conn_state.equals(STATE_ADHOC_CONNECT_FAIL)) {
					bconnected = false;
					Toast.makeText(ConnectPCActivity.this,
							R.string.connect_fail, Toast.LENGTH_SHORT).show();
					Intent intent_conect = new Intent(ConnectPCActivity.this,
							InternetShareActivity.class);
					startActivity(intent_conect);
					finish();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi);
		lv = (ListView) findViewById(R.id.listView1);
		btn = (Button) findViewById(R.id.button2);
		btn.setOnClickListener(listen);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen = String.valueOf(dm.widthPixels) + " * "
				+ String.valueOf(dm.heightPixels);

		// Registered for the activity's whole lifetime and removed in onDestroy; it must be in
		// place before connectRunnable broadcasts.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACT_ADHOC_CONNECT);
		registerReceiver(receiver, intentFilter);

	}

	private Runnable mRunnable = new Runnable() {
		public void run() {

			ConnectSocket serverSocket = new ConnectSocket();
			String msgText = serverSocket.getPcAddressIp() + ":" + "12591";
			if (msgText.length() <= 0)
				return;

			int nIndex = msgText.indexOf(":");
			if (nIndex == -1 || (nIndex + 1) >= msgText.length())
				return;

			// The bundle hands cPhoneService the host:port text under INTENT_PARAM ("param"), the
			// screen size, and the SSID picked from the list as PcName.
			Intent intent = new Intent(ConnectPCActivity.this,
					cPhoneService.class);
			Bundle bundle = new Bundle();
			bundle.putString(INTENT_PARAM, msgText);
			bundle.putString("screen", screen);
			bundle.putString("PcName", getssid);
			intent.putExtras(bundle);
			startService(intent);

		}
	};

	/**
	 * Blocks the caller with one-second sleeps, so it must not run on the UI thread. Returns true
	 * once the device holds an IP on cPhone and the DHCP server address has been given to
	 * ConnectSocket, and false on any timeout or rejected configuration.
	 */
	private boolean onConnectWifi() {
		int connectCount = 0;
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);

			// 等待wifi打开
			while (!mWifiManager.isWifiEnabled() && connectCount < 5) {
				SystemClock.sleep(1000);
				connectCount++;
			}
			if (connectCount >= 5)
				return false;
		}
		connectCount = 0;
		mWifiInfo = mWifiManager.getConnectionInfo();

		// WifiInfo.getSSID may report the name with or without surrounding quotes, so both forms
		// count as already connected.
		if (mWifiInfo != null
				&& mWifiInfo.getSSID() != null
				&& ((mWifiInfo.getSSID().compareTo("\"cPhone\"") == 0) || (mWifiInfo
						.getSSID().compareTo("cPhone") == 0))) {
			mWifiInfo = mWifiManager.getConnectionInfo();

			int ipAddress = mWifiInfo.getIpAddress();
			// An IP of 0 means no address yet; this waits up to 30 seconds for DHCP to assign one.
			while (ipAddress == 0 && connectCount < 30) {
				SystemClock.sleep(1000);
				mWifiInfo = mWifiManager.getConnectionInfo();
				ipAddress = mWifiInfo.getIpAddress();
				connectCount++;
			}
			if (connectCount < 30) {
				DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
				// The network's DHCP server address is used as the PC address, converted to dotted
				// text by intToIp.
				int sServer = dhcpInfo.serverAddress;
				ServerIPAddress = intToIp(sServer);
				ConnectSocket mConnectSocket = new ConnectSocket();
				mConnectSocket.setPcAddressIp(ServerIPAddress);
				return true;
			} else
				return false;

		} else {
			// Otherwise a hidden WPA-PSK configuration for cPhone (RSN with CCMP or TKIP) is
			// added; WifiConfiguration expects the SSID and key wrapped in quotes.
			WifiConfiguration wc = new WifiConfiguration();
			wc.SSID = "\"cPhone\"";
			wc.preSharedKey = "\"YOUR_WIFI_PASSWORD\"";
			wc.hiddenSSID = true;
			wc.status = WifiConfiguration.Status.ENABLED;
			wc.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.status = WifiConfiguration.Status.ENABLED;

			int netID = mWifiManager.addNetwork(wc);

			// addNetwork returns -1 when the configuration is rejected.
			if (netID == -1)
				return false;

			// Passing true disables the other saved networks so the device attempts this one.
			boolean enabled = mWifiManager.enableNetwork(netID, true);
			if (!enabled)
				return false;

			mWifiInfo = mWifiManager.getConnectionInfo();
			int ipAdd = mWifiInfo.getIpAddress();
			while (ipAdd == 0 && connectCount < 20) {
				mWifiInfo = mWifiManager.getConnectionInfo();
				ipAdd = mWifiInfo.getIpAddress();
				connectCount++;
				SystemClock.sleep(1000);
			}
			if (connectCount >= 20)
				return false;
			else {
				DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
				int sServer = dhcpInfo.serverAddress;
				ServerIPAddress = intToIp(sServer);
				ConnectSocket mConnectSocket = new ConnectSocket();
				mConnectSocket.setPcAddressIp(ServerIPAddress);
				return true;
			}
		}
	}

	// 写文件数据
	public void writeFileData(String filename, String message) {
		try {
			// MODE_PRIVATE truncates any existing file, so each call replaces the content; the
			// text is encoded with the platform default charset, and failures are only printed.
			FileOutputStream fout = openFileOutput(filename, MODE_PRIVATE);
			byte[] bytes = message.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String readFileData(String filename) {
		return "";
	}

	/**
	 * Started by the button on a background thread. Message 1 shows the waiting layout first, then
	 * the hotspot is closed and Wi-Fi turned on before scanning.
	 */
	private Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
			WifiAdmin mWifiAdmin = new WifiAdmin(ConnectPCActivity.this);
			mWifiAdmin.closeWifiAp();
			mWifiAdmin.OpenWifi();
			int count = 0;

			// Up to ten tries: a null result sleeps a second and retries, while the first non-null
			// result ends the loop, even if it holds no cPhone entry.
			while (count++ < 10) {
				// 开始扫描网络
				mWifiAdmin.StartScan();
				mWifiList = mWifiAdmin.GetWifiList();
				if (mWifiList == null) {
					SystemClock.sleep(1000);
					continue;
				}

				if (mWifiList != null) {
					list = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < mWifiList.size(); i++) {
						String itemname = mWifiList.get(i).SSID;
						System.out.println(itemname);
						// Only an exact SSID of cPhone is kept, so several access points sharing
						// that name each get their own row.
						if (itemname.equals("cPhone")) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("itemsrc", R.drawable.test_photo1);
							item.put("itemname", itemname);
							list.add(item);

						}
					}
				}
				Message mssage = new Message();
				mssage.what = 2;
				handler.sendMessage(mssage);
				return;
			}
			// 十次都没有扫描结果: 显示空列表
			list = new ArrayList<Map<String, Object>>();
			handler.sendEmptyMessage(2);
		}
	};

	/**
	 * Built on the main thread together with the activity, so handleMessage runs there and the
	 * worker threads send it all view changes. Case 0 restores the list screen with a failure
	 * toast, case 1 shows the waiting layout, and case 2 shows the list bound to list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setContentView(R.layout.wifi);
				lv = (ListView) findViewById(R.id.listView1);
				btn = (Button) findViewById(R.id.button2);
				btn.setOnClickListener(listen);
				Toast.makeText(ConnectPCActivity.this, R.string.connect_fail,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				setContentView(R.layout.connect_adhoc_wait);
				break;
			case 2:
				// setContentView replaces the view tree, so lv and btn must be looked up again and
				// the listener reattached, or they would point at detached views.
				setContentView(R.layout.wifi);
				lv = (ListView) findViewById(R.id.listView1);
				btn = (Button) findViewById(R.id.button2);
				btn.setOnClickListener(listen);
				adapter = new SimpleAdapter(ConnectPCActivity.this, list,
						R.layout.listview, new String[] { "itemsrc",
								"itemname" }, new int[] { R.id.imageView1,
								R.id.textView1 });
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(listener);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener listen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each press starts a fresh scan thread; nothing stops two scans from running at once.
			if (v == btn) {
				Thread thread = new Thread(scanRunnable);
				thread.start();
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2,
				long arg3) {
			// The row's text view holds the SSID that the adapter placed there from itemname.
			TextView text = (TextView) v.findViewById(R.id.textView1);
			getssid = text.getText().toString();
			CreateIpAddress();
		}
	};

	/**
	 * The int holds the first octet in its lowest byte, so bytes are read low to high, and the
	 * mask after >> 24 drops sign bits; 0x0101A8C0 gives 192.168.1.1.
	 */
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private Runnable connectRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs off the UI thread after the dialog's confirm. It joins cPhone through WifiAdmin
			// using mIp, then polls up to 20 seconds for a nonzero IP.
			boolean isWifiOk = false;
			WifiAdmin mWifiAdmin = new WifiAdmin(ConnectPCActivity.this);
			mWifiAdmin.setStaticIpAndConnect(mIp, "cPhone","YOUR_WIFI_PASSWORD", 19);
			int count = 0;
			mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mWifiInfo = mWifiManager.getConnectionInfo();
			int ipAdd = mWifiInfo.getIpAddress();
			while (ipAdd == 0 && count < 20) {
				mWifiInfo = mWifiManager.getConnectionInfo();
				ipAdd = mWifiInfo.getIpAddress();
				count++;
				SystemClock.sleep(1000);
			}
			if (ipAdd != 0) {
				isWifiOk = true;
				ConnectSocket mConnectSocket = new ConnectSocket();
				// Here the user-entered mIp, not a DHCP server address as in onConnectWifi,
				// becomes the PC address that mRunnable later reads.
				mConnectSocket.setPcAddressIp(mIp);
			}
			// On timeout the system Wi-Fi settings open and message 0 brings back the list screen
			// with a failure toast.
			if (!isWifiOk) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				handler.sendEmptyMessage(0);
				return;

			} else {
				// mRunnable starts the service on its own thread, while the OK broadcast makes the
				// receiver leave this activity.
				mThreadClient = new Thread(mRunnable);
				mThreadClient.start();
				try {
					Intent intent = new Intent();
					intent.setAction(ACT_ADHOC_CONNECT);
					intent.putExtra(EXTRA_ADHOC_CONNECT, STATE_ADHOC_CONNECT_OK);

					sendBroadcast(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};
	
	// 请求用户输入PC端IP地址 
	private void CreateIpAddress(){
		// Called from the list item click on the UI thread; the saved octets are loaded first so
		// the fields can be prefilled.
		LayoutInflater mLayoutInflater = LayoutInflater.from(ConnectPCActivity.this);
		View myLoginView = mLayoutInflater.inflate(R.layout.enter_ip_address, null);
		onClick_ReadData();

		// Fields stay blank only when all four saved octets are empty; otherwise every saved octet
		// is shown, even if some are empty.
		if (ip1.equals("") && ip2.equals("")
				&& ip3.equals("") && ip4.equals("")) {
			edt1 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_1);
			edt2 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_2);
			edt3 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_3);
			edt4 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_4);
		} else {
			edt1 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_1);
			edt2 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_2);
			edt3 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_3);
			edt4 = (EditText) myLoginView.findViewById(R.id.local_gw_edit_4);
			edt1.setText(ip1);
			edt2.setText(ip2);
			edt3.setText(ip3);
			edt4.setText(ip4);
		}

		Dialog alertDialog = new AlertDialog.Builder(ConnectPCActivity.this)
				.setTitle(R.string.ip_address)
				.setIcon(R.drawable.alert)
				.setView(myLoginView)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mIp = edt1.getText().toString() + "."
										+ edt2.getText().toString() + "."
										+ edt3.getText().toString() + "."
										+ edt4.getText().toString();

								onClick_WriteData(edt1.getText().toString(),
										edt2.getText().toString(), edt3
												.getText().toString(), edt4
												.getText().toString());
								// The waiting layout is shown before the worker starts; the
								// handler later replaces it on failure, or the activity finishes
								// on success.
								setContentView(R.layout.connect_adhoc_wait);
								Thread thread = new Thread(connectRunnable);
								thread.start();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						}).create();
		alertDialog.show();	
	}

	// 当点击确定后将输入的数据存入SharedPreferences中去（地址）
	public void onClick_WriteData(String address1, String address2, String address3,
			String address4) {
		// Keys ip1 to ip4 in the IpAddress file are exactly what onClick_ReadData reads back;
		// commit writes synchronously on the calling thread.
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"IpAddress", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("ip1", address1);
		editor.putString("ip2", address2);
		editor.putString("ip3", address3);
		editor.putString("ip4", address4);
		editor.commit();
	}

	/**
	 * Fills ip1 to ip4 from the same file, defaulting missing keys to empty strings so
	 * CreateIpAddress can compare them without null checks; returns true whenever the preferences
	 * object exists.
	 */
	public boolean onClick_ReadData() {
		boolean flag = false;
		SharedPreferences sharedPreferences = getSharedPreferences("IpAddress",
				Activity.MODE_PRIVATE);
		if (sharedPreferences != null) {
			ip1 = sharedPreferences.getString("ip1", "");
			ip2 = sharedPreferences.getString("ip2", "");
			ip3 = sharedPreferences.getString("ip3", "");
			ip4 = sharedPreferences.getString("ip4", "");
			flag = true;
			return flag;

		}
		return flag;
	}
}
