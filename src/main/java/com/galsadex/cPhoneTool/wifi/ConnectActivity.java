/*
 * Hosts three tabs, for Wi-Fi, ad hoc and Bluetooth connection, in one screen, each tab running
 * its own activity through the local activity manager. A cancel button broadcasts a stop request
 * and returns to the sync screen. The group finishes itself whenever it stops, so it is built
 * again from scratch each time it is shown.
 */
package com.galsadex.cPhoneTool.wifi;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ds.bluetoothUtil.BluetoothFirstActivity;
import com.galsadex.cPhoneSyncPhone.SyncPhoneActivity;
import com.galsadex.cPhoneTool.R;

public class ConnectActivity extends ActivityGroup {
	
	private Button btn;
	TabWidget tabWidget;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_main);
		
		btn=(Button)findViewById(R.id.cancelButton);
		btn.setOnClickListener(listen);
		
		// Each tab indicator is an inflated layout whose tab_label text is set; the Bluetooth tab
		// reuses the ad hoc layout with its own label.
		RelativeLayout userTab = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.minitab_wifi, null);
		TextView userTextView = (TextView) userTab.findViewById(R.id.tab_label);
		userTextView.setText(R.string.connect_wifi);
		
		RelativeLayout articleTab = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.minitab_adhoc, null);
		TextView articleTabTextView = (TextView) articleTab.findViewById(R.id.tab_label);
		articleTabTextView.setText(R.string.connect_adhoc);	
		
		RelativeLayout bluetoothTab = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.minitab_adhoc, null);
		TextView bluetoothTabTextView = (TextView) bluetoothTab.findViewById(R.id.tab_label);
		bluetoothTabTextView.setText(R.string.bluetooth);	
		
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup with the local activity manager must come before adding tabs whose content is an
		// Intent, since those tabs start activities through that manager.
		tabHost.setup(this.getLocalActivityManager());
		
		Intent userIntent = new Intent(this, WifiActivity.class);
		tabHost.addTab(tabHost.newTabSpec("user").setIndicator(userTab).setContent(userIntent));
		
		Intent articleIntent = new Intent(this, WifiAdHocActivity.class);
		tabHost.addTab(tabHost.newTabSpec("article").setIndicator(articleTab).setContent(articleIntent));
		
		Intent bluetoothIntent = new Intent(this, BluetoothFirstActivity.class);
		tabHost.addTab(tabHost.newTabSpec("bluetooth").setIndicator(bluetoothTab).setContent(bluetoothIntent));
		
		tabHost.setCurrentTab(0);
	}
		
	@Override
	protected void onStop() {
		// Finishing on stop means leaving this screen, for example by pressing home, discards it
		// together with its child tabs.
		this.finish();
		super.onStop();
	}

	private android.view.View.OnClickListener listen=new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v==btn){
				//broadcast a stop request
				// Only receivers registered for "ACTION_STOP_SERVICE" get this stop request.
				sendBroadcast(new Intent("ACTION_STOP_SERVICE"));
				ConnectActivity.this.finish();
				Intent intent=new Intent(ConnectActivity.this,SyncPhoneActivity.class);
		    	// CLEAR_TOP removes any activities above an existing SyncPhoneActivity in the
		    	// task, so pressing back later does not return here.
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}
			
		}
	};
}
