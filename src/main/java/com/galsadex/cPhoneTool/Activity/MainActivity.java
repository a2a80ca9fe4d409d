/*
 * Builds the app's home screen and starts AndroidService and WifiService as soon as it is created.
 * Four single-row ListViews, each bound through a SimpleAdapter that maps the "srcname" and "name"
 * keys to an image and a text view, open phone sync, the WiFi/PC connection, WiFi sharing and the
 * web feature screens. The options menu opens RecommendActivity or AboutActivity. Back must be
 * pressed twice within two seconds to quit: the second press stops both services, clears socket
 * and Bluetooth fields when either reports a connection, and ends the process.
 */
package com.galsadex.cPhoneTool.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ds.bluetoothUtil.BluetoothTools;
import com.galsadex.cPhoneSyncPhone.SyncPhoneActivity;
import com.galsadex.cPhoneTool.AdHocActivity.AdHocActivity;
import com.galsadex.cPhoneTool.AdHocActivity.InternetShareActivity;
import com.galsadex.cPhoneTool.AndroidService.AndroidService;
import com.galsadex.cPhoneTool.AndroidService.WifiService;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.function.FocusActivity;
import com.galsadex.cPhoneTool.manager.ConnectSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/**
	 * Menu.FIRST and Menu.FIRST + 1 give the two items distinct ids, which onOptionsItemSelected
	 * matches below.
	 */
	protected static final int MENU_Recommend = Menu.FIRST; 
	protected static final int MENU_About = Menu.FIRST + 1; 

	private ListView lv_top;
	private ListView lv_middle;
	private ListView lv_middle_share;
	private ListView lv_bottom;

	ConnectSocket cs;
	BluetoothTools tool;
	private String getconnect;
	private String bluetoothcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The services stay running across screens until exitBy2Click stops them on exit.
		Intent intent_service = new Intent(this, AndroidService.class);
		startService(intent_service);
		
		Intent intent_wifi = new Intent(this, WifiService.class);
		startService(intent_wifi);

		lv_top = (ListView) findViewById(R.id.listView_top);
		lv_middle = (ListView) findViewById(R.id.listView_middle);
		lv_middle_share = (ListView) findViewById(R.id.listView_middle_share);
		lv_bottom = (ListView) findViewById(R.id.listView_bottom);

		// first.. start.

		List<HashMap<String, Object>> list_phonesync = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map_phonesync = new HashMap<String, Object>();
		map_phonesync.put("srcname", R.drawable.phonesync);
		map_phonesync.put("name", getString(R.string.phonesync));
		list_phonesync.add(map_phonesync);
		SimpleAdapter adapter_phonesync = new SimpleAdapter(this,
				list_phonesync, R.layout.listview_manage_top, new String[] {
						"srcname", "name" }, new int[] { R.id.imageView1,
						R.id.textView1 });
		lv_top.setAdapter(adapter_phonesync);
		// first.. 的ListView的每个item点击响应事件处理代码
		lv_top.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The list has only one row, so the position arguments are ignored and any tap opens
			// the target screen.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MainActivity.this,
						SyncPhoneActivity.class);
				startActivity(intent);
			}
		});

		// first.. end.

		// middle.. start.

		List<HashMap<String, Object>> list_middle = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map_middle = new HashMap<String, Object>();
		map_middle.put("srcname", R.drawable.manage_wifi);
		map_middle.put("name", getString(R.string.Connected_via_WiFi_and_PC));
		list_middle.add(map_middle);

		SimpleAdapter adapter_middle = new SimpleAdapter(this, list_middle,
				R.layout.listview_manage_middle_share, new String[] { "srcname",
						"name" }, new int[] { R.id.imageView1, R.id.textView1 });
		lv_middle.setAdapter(adapter_middle);
		// middle.. 的ListView的每个item点击响应事件处理代码
		lv_middle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MainActivity.this,
						AdHocActivity.class);
				startActivity(intent);
			}
		});

		// middle.. end.

		// middle_share.. start.

		List<HashMap<String, Object>> list_middle_share = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map_middle_share = new HashMap<String, Object>();
		map_middle_share.put("srcname", R.drawable.manage_share);
		map_middle_share.put("name", getString(R.string.wifi_share));
		list_middle_share.add(map_middle_share);

		SimpleAdapter adapter_middle_share = new SimpleAdapter(this,
				list_middle_share, R.layout.listview_manage_middle, new String[] {
						"srcname", "name" }, new int[] { R.id.imageView1,
						R.id.textView1 });
		lv_middle_share.setAdapter(adapter_middle_share);
		// middle..的ListView的每个item点击响应事件处理代码
		lv_middle_share.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MainActivity.this,
						InternetShareActivity.class);
				startActivity(intent);
			}
		});

		// middle_share.. end.

		// bottom.. start.
		List<HashMap<String, Object>> list_bottom = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map_bottom = new HashMap<String, Object>();
		map_bottom.put("srcname", R.drawable.manage_web);
		map_bottom.put("name", getString(R.string.web));
		list_bottom.add(map_bottom);

		SimpleAdapter adapter_bottom = new SimpleAdapter(this, list_bottom,
				R.layout.listview_manage_bottom, new String[] { "srcname",
						"name" }, new int[] { R.id.imageView1, R.id.textView1 });
		lv_bottom.setAdapter(adapter_bottom);
		// bottom..的ListView的每个item点击响应事件处理代码
		lv_bottom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MainActivity.this,
						FocusActivity.class);
				startActivity(intent);
			}
		});

		// bottom.. end.
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* 创建菜单 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_Recommend, 0, R.string.Recommend).setIcon(
				R.drawable.help);
		menu.add(0, MENU_About, 0, R.string.dirAboutButton).setIcon(
				R.drawable.info);
		return true;
	}

	/* 菜单内容 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Ids that match neither case fall through, but the method still returns true.
		switch (item.getItemId()) {
		/* 菜单Recommend */
		case MENU_Recommend:
			Intent intent = new Intent(MainActivity.this,
					RecommendActivity.class);
			startActivity(intent);
			break;
		/* 菜单About */
		case MENU_About:
			Intent intent_about = new Intent(MainActivity.this,
					AboutActivity.class);
			startActivity(intent_about);
			break;
		}
		return true;
	}
	
	/* 双击退出程序 */

	private boolean isExit = false;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断物理按键的编码是不是退出键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		// False is returned for every key, including Back after exitBy2Click has run.
		return false;
	}

	private void exitBy2Click() {
		if (isExit == false) {
			isExit = true; // 准备退出

			Toast.makeText(this, R.string.Exit, Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			// For example, Back pressed at 0 ms shows the toast. A second press at 1500 ms quits,
			// but a press at 2500 ms finds the flag reset and starts the cycle again.
			tExit.schedule(new TimerTask() {
				public void run() {
					isExit = false; // 取消退出
					// A fresh Timer is created on each first press, so cancelling here ends that
					// timer's own thread once it is no longer needed.
					tExit.cancel(); // ends the timer's thread with its one task
				}
			}, 2000); // 2秒内未再次按下返回键则取消退出
		} else {
			Intent intent = new Intent(this, AndroidService.class);
			stopService(intent);
			Intent intent_wifi = new Intent(this, WifiService.class);
			stopService(intent_wifi);
			
			// New instances are created here rather than stored ones; their getConnect results
			// decide whether the setters below run.
			cs = new ConnectSocket();
			getconnect = cs.getConnect();
			tool = new BluetoothTools();
			bluetoothcon = tool.getConnect();

			// If either result is non-null, both objects have all their listed fields set to null,
			// not only the one that reported a connection.
			if (getconnect != null || bluetoothcon != null) {
				cs.setString(null);
				cs.SetServerIp(null);
				cs.setConnect(null);
				cs.setUsername(null);
				cs.SetAddressIp(null);

				tool.setBluetoothSocket(null);
				tool.setConnect(null);
				tool.setContext(null);
				tool.setUsername(null);
			}
	
		    finish();
			// After finish, System.exit(0) ends the whole process, including any threads still
			// running.
			System.exit(0);
		}
	}

}
