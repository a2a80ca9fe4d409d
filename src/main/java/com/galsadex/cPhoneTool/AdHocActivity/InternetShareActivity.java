/*
 * Chooses between two screens from a small private file that records whether an ad hoc connection
 * is up. With no usable record it shows a tab host whose tabs run ConnectPCActivity and
 * ConnectPhoneActivity; with a record whose leading field equals conn it shows the connected
 * screen, labelled with the text after '*'. The disconnect button, after a confirmation dialog,
 * resets the WiFi through WifiAdmin, overwrites the file with disconn, asks cPhoneService to run
 * adhoc_disconn and restarts this activity so onCreate reads the file again. A receiver registered
 * in onCreate and removed in onDestroy resets the static IP on a close_static_ip broadcast, but
 * only while bconnected is set.
 */
package com.galsadex.cPhoneTool.AdHocActivity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galsadex.cPhoneTool.Activity.MainActivity;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.service.cPhoneService;
import com.galsadex.cPhoneTool.wifi.WifiAdmin;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class InternetShareActivity extends ActivityGroup {
	/**
	 * Key under which the action name is put in the bundle sent to cPhoneService.
	 */
	private String INTENT_PARAM = "param";
	private static final String CLOSE_STATIC_IP="close_static_ip";
	private Button btn;
	/**
	 * Private file read in onCreate and overwritten on disconnect; a connected record has the form
	 * state#...*ssid.
	 */
	private String fileName = "ConnDiret.dat";
	private String cd;
	private String mes;
	/**
	 * Compared with the text before '#'; writing disconn leaves no '#', so the next read takes the
	 * tab layout path.
	 */
	private String conn = "1";
	private String disconn = "0";
	/**
	 * Static, so the value outlives the instance that is finished and recreated on disconnect; the
	 * receiver reads it to decide whether to act.
	 */
	private static boolean bconnected = false;
	private TextView tv;
	private ImageButton disconnect;

	/**
	 * Shared by btn and disconnect and told apart by comparing the clicked view itself; btn always
	 * leads back to MainActivity and closes this screen.
	 */
	private View.OnClickListener l = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == btn) {
				Intent intent = new Intent(InternetShareActivity.this,
						MainActivity.class);
				startActivity(intent);
				InternetShareActivity.this.finish();
			}
			// disconnect is only found on the connected layout, so this branch can only fire
			// there.
			if(v == disconnect){
				AlertDialog.Builder builder = new AlertDialog.Builder(InternetShareActivity.this);
				builder.setMessage(R.string.OK_to_cancel_connect);
				builder.setTitle(R.string.tip);
				builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any exception from the reset, the file write or the service start shows
						// the failure toast instead; either way the activity is restarted below.
						try {
							WifiAdmin mWifiAdmin = null;
							mWifiAdmin = new WifiAdmin(InternetShareActivity.this);
							mWifiAdmin.resetStaticIpAndConnect();
							bconnected = false;
							writeFileData(fileName, disconn);

							Intent intent_wifi = new Intent(
									InternetShareActivity.this, cPhoneService.class);
							Bundle intent_bundle = new Bundle();
							intent_bundle.putString(INTENT_PARAM, "adhoc_disconn");
							intent_wifi.putExtras(intent_bundle);
							startService(intent_wifi);

							Toast.makeText(InternetShareActivity.this,
									R.string.disconnect_success, Toast.LENGTH_SHORT)
									.show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(InternetShareActivity.this,
									R.string.disconnect_fail, Toast.LENGTH_SHORT)
									.show();
						}
						
						// A fresh instance makes onCreate read the file again and show the layout
						// for the new state.
						Intent intent = new Intent(InternetShareActivity.this,InternetShareActivity.class);
						startActivity(intent);
						InternetShareActivity.this.finish();
					
					}
				});
				builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// readFileData gives "" when the file is missing or unreadable, which selects the tab
		// layout in the last branch.
		mes = readFileData(fileName);
		IntentFilter ipFilter = new IntentFilter();
		ipFilter.addAction(CLOSE_STATIC_IP);
		// Registered before any branch, so the unregister in onDestroy always has a matching
		// registration.
		registerReceiver(receiver, ipFilter);
		if (mes.length() > 0) {
			int x = mes.indexOf("#");
			int y = mes.indexOf("*");
			int len = mes.length();
			// Example: "1#abc*MyNet" has x=1, y=5 and length 11, so it is parsed and the label is
			// "MyNet"; "1#abc*" has y+1 equal to the length and falls back to the tabs.
			if (x == -1 || y == -1 || y+1>=len) {
				setContentView(R.layout.internet_share);
				btn = (Button) findViewById(R.id.button1);
				btn.setOnClickListener(l);
				View viewlocation = (RelativeLayout) LayoutInflater
						.from(InternetShareActivity.this).inflate(
								R.layout.minitab_wifi, null);
				TextView textviewlocation = (TextView) viewlocation
						.findViewById(R.id.tab_label);
				textviewlocation.setText(R.string.connect_pc);
				View viewarticle = (RelativeLayout) LayoutInflater.from(
						InternetShareActivity.this).inflate(
						R.layout.minitab_adhoc, null);
				TextView textviewarticle = (TextView) viewarticle
						.findViewById(R.id.tab_label);
				textviewarticle.setText(R.string.connect_phone);

				TabHost tabhost = (TabHost) findViewById(R.id.tabhost);
				// The local activity manager must be set before adding tabs whose content starts
				// an activity inside this ActivityGroup.
				tabhost.setup(this.getLocalActivityManager());

				// 添加Tab页，每个Tab页都是一个Intent
				Intent intent = new Intent(InternetShareActivity.this,
						ConnectPCActivity.class);
				tabhost.addTab(tabhost.newTabSpec("pc").setIndicator(viewlocation)
						.setContent(intent));

				intent = new Intent(InternetShareActivity.this,
						ConnectPhoneActivity.class);
				tabhost.addTab(tabhost.newTabSpec("phone").setIndicator(viewarticle)
						.setContent(intent));
				tabhost.setCurrentTab(0);
			}
			else {
				// cd is everything before the first '#', so "1#..." gives "1".
				cd = mes.substring(0, x);
				mes.substring(x + 1, y - 1);
				if (cd.compareTo(conn) == 0) {// 检测到已连接自组网
					bconnected = true;
					String ssid =  mes.substring(y + 1);
					setContentView(R.layout.mainadhoc_connect);
					btn = (Button) findViewById(R.id.button1);
					btn.setOnClickListener(l);
					disconnect = (ImageButton) findViewById(R.id.back1);
					tv = (TextView)findViewById(R.id.textView1);
					disconnect.setOnClickListener(l);
					tv.setText(ssid);
				}

			}
		}else{
			// Same tab screen as the malformed-record case, used when the file is empty or absent.
			setContentView(R.layout.internet_share);
			btn = (Button) findViewById(R.id.button1);
			btn.setOnClickListener(l);
			View viewlocation = (RelativeLayout) LayoutInflater
					.from(InternetShareActivity.this).inflate(
							R.layout.minitab_wifi, null);
			TextView textviewlocation = (TextView) viewlocation
					.findViewById(R.id.tab_label);
			textviewlocation.setText(R.string.connect_pc);
			View viewarticle = (RelativeLayout) LayoutInflater.from(
					InternetShareActivity.this).inflate(
					R.layout.minitab_adhoc, null);
			TextView textviewarticle = (TextView) viewarticle
					.findViewById(R.id.tab_label);
			textviewarticle.setText(R.string.connect_phone);

			TabHost tabhost = (TabHost) findViewById(R.id.tabhost);
			tabhost.setup(this.getLocalActivityManager());

			// 添加Tab页，每个Tab页都是一个Intent
			Intent intent = new Intent(InternetShareActivity.this,
					ConnectPCActivity.class);
			tabhost.addTab(tabhost.newTabSpec("pc").setIndicator(viewlocation)
					.setContent(intent));

			intent = new Intent(InternetShareActivity.this,
					ConnectPhoneActivity.class);
			tabhost.addTab(tabhost.newTabSpec("phone").setIndicator(viewarticle)
					.setContent(intent));
			tabhost.setCurrentTab(0);
			
		}
	}

	/**
	 * Ignores the broadcast unless a connected record was seen since the last disconnect.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(CLOSE_STATIC_IP)) {
				if(!bconnected) return;
				WifiAdmin mWifiAdmin = null;
				mWifiAdmin = new WifiAdmin(InternetShareActivity.this);
				mWifiAdmin.resetStaticIpAndConnect();
			}
		}
	}; 
	
	/**
	 * Sizes the buffer from available(), reads once and decodes as UTF-8; any exception is printed
	 * and "" is returned.
	 */
	public String readFileData(String fileName) {

		String res = "";

		try {

			FileInputStream fin = openFileInput(fileName);

			int length = fin.available();

			byte[] buffer = new byte[length];

			fin.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");

			fin.close();

		} catch (Exception e) {

			e.printStackTrace();

		}
		return res;

	}
	/**
	 * 写文件
	 */
	public void writeFileData(String fileName, String message) {
		// MODE_PRIVATE replaces earlier contents, so each write leaves only message in the file;
		// bytes use the default charset.
		try {
			FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE);
			byte[] bytes = message.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	@Override
	protected void onStop() {

		super.onStop();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with the registerReceiver call at the start of onCreate.
		unregisterReceiver(receiver);

	}

}
