/*
 * Runs the phone-to-phone sync screen: two one-row lists open the contact and SMS sync screens,
 * and one button either starts a connection or tears the current one down. Connection state is
 * read through new ConnectSocket and BluetoothTools instances, and bConnected caches whether it is
 * STATE_OK. updateView redraws the label and button from that state; it is called directly, from
 * broadcasts, and through msgHandler when the disconnect worker thread finishes. Disconnecting
 * clears the stored connection details, stops the services, sends "cancel" to the peer over TCP
 * and Bluetooth, and turns off the hotspot for Bluetooth connections. onCreate registers the
 * broadcast receiver and starts AndroidService and WifiService.
 */
package com.galsadex.cPhoneSyncPhone;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ds.bluetoothUtil.BluetoothTools;
import com.galsadex.cPhoneTool.AndroidService.AndroidService;
import com.galsadex.cPhoneTool.AndroidService.WifiService;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;
import com.galsadex.cPhoneTool.manager.MyAdb;
import com.galsadex.cPhoneTool.wifi.ConnectActivity;
import com.galsadex.cPhoneTool.wifi.WifiAdmin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncPhoneActivity extends ActivityGroup {

  
    private TextView tv;
  
    private ListView lv_contact;
    private ListView lv_sms;
   
    private Button btn_back;
    /**
     * onCreate sets this only when it is null, and onDestroy clears it only while it still points
     * to the instance being destroyed, so a second live instance never takes it over or clears it.
     */
    public static SyncPhoneActivity act = null;
    public static final int START_CONT_ACT_MESSAGE = 2;
	public static final int CONNECT_TYPE_WIFI = 1;
	public static final int CONNECT_TYPE_HOSPOT = 2;
	public static final int CONNECT_TYPE_BLUETOOTH = 3;
	/**
	 * Static, so it is shared by every instance. updateView resets it to 0 whenever the state is
	 * not STATE_OK, and the teardown paths compare it with CONNECT_TYPE_BLUETOOTH to decide
	 * whether to turn off the hotspot.
	 */
	public static int connType = 0;
    ConnectSocket cs;
    BluetoothTools tool;
    private static final String ACTION = "endofsending";
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_EXPORT_CONTACTS = "expCont";
    /**
     * A connection counts as established only when this equals STATE_OK; null or any other value
     * means not connected.
     */
    private String connState ; 
    private String bluetoothcon ; 
	private static final String STATE_CONNECTED = "connected";
    private static final String STATE_OK = "sucess";
    private static final String STATE_FAIL = "fail";
    private static final String STATE_CANCEL = "cancel";
    WifiManager mWifiManager;
    public final int SERVER_PORT = 10010;
    private static final String ACTION_DOWNLOAD = "download";
    private Button btn_selectfriend;
    private static final String EXTRA_NAME_CONTENT = "content";
    /**
     * Gates each click: when true the lists open the sync screens and the button offers to
     * disconnect; when false they all lead to ConnectActivity.
     */
    private boolean bConnected = false;
    private static final String ACTION_UPDATE_VIEW = "update_view";
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runDisconnection can have updateView run there from its worker thread.
     */
    private Handler msgHandler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_VIEW_MESSAGE:
				updateView();
				break;
			default:
				break;
			}
		}
    };
	public static final int UPDATE_VIEW_MESSAGE = 3;
	public static final int STOP_PROCDIALOG_MESSAGE = 1;
	private static final String PIC_NAME = "picname";
	private static final String DES_STR = "description";
	/**
	 * Expects to run off the main thread, because it opens network sockets.
	 */
	public Runnable runDisconnection = new Runnable() {		
		@Override
		public void run() {
			// When getCOR reports true, the send flag and COR are both cleared before the
			// connection details are wiped.
			ConnectSocket connect = new ConnectSocket();
			if (connect.getCOR()){
				connect.setSendData(false);
				connect.setCOR(false);
			}
			
			ConnectSocket cs = new ConnectSocket();
			// The server address, the connection type and the Bluetooth socket are copied into
			// locals before the stored values are nulled. The cancel messages and the hotspot
			// check below use only these copies.
			String ServerIp = cs.getServerIp();
			// Copied now because the updateView posted below resets connType to 0 once the state
			// is no longer STATE_OK.
			int type = connType;
			cs.SetAddressIp(null);
			cs.setConnect(null);
			cs.setUsername(null);
			cs.SetServerIp(null);
			cs.setString(null);
			BluetoothTools tool = new BluetoothTools();
			BluetoothSocket blusesocket = tool.getBluetoohSocket();
			tool.setBluetoothSocket(null);
			tool.setConnect(null);
			tool.setContext(null);
			tool.setUsername(null);
			
			// Services are told to stop, and the view is refreshed through msgHandler, before any
			// peer is contacted, so the screen shows the disconnected state even when sending
			// cancel takes long or fails.
			sendBroadcast(new Intent("ACTION_STOP_SERVICE"));
			bConnected = false;
			msgHandler.sendEmptyMessage(UPDATE_VIEW_MESSAGE);
			try {
				if (ServerIp!= null){
					// A peer that can't be reached still leaves the Bluetooth socket and the
					// hotspot below to be closed.
					try {
						// writeUTF sends a two-byte length followed by the modified UTF-8 bytes,
						// so the peer must read it with readUTF.
						Socket socket = new Socket(ServerIp, SERVER_PORT); 
						try {
						    DataOutputStream ps = new DataOutputStream(socket.getOutputStream());  
						    ps.writeUTF(STATE_CANCEL);
						    ps.flush();
						} finally {
						    socket.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// An IOException while writing here jumps to the outer catch, and then the hotspot
				// step below does not run.
				if (blusesocket!= null){
					DataOutputStream ps = new DataOutputStream(blusesocket.getOutputStream());  
				    ps.writeUTF(STATE_CANCEL);
				    ps.flush();
				    blusesocket.close();
				}
				
				// The hotspot SSID is "cPhone-" plus the NAME column of the first row MyAdb
				// returns. With no row, name stays null and the hotspot is left alone.
				if (type == CONNECT_TYPE_BLUETOOTH){
			    	String name = null;
				    MyAdb adb = new MyAdb(SyncPhoneActivity.this);
				    Cursor c = adb.getName();
				    if(c.moveToFirst()){
				    	name = c.getString(c.getColumnIndex("NAME"));
						}
						c.close();
					adb.close();
					if(name!=null){
						WifiAdmin wifiAdmin=new WifiAdmin(SyncPhoneActivity.this);
						wifiAdmin.setWifiApEnabled(false, "cPhone-" + name);
					}
			    }
				
		    } catch (UnknownHostException e) {  
			    e.printStackTrace();  
		    } catch (IOException e) {  
		        e.printStackTrace();  
		    }  		
		}
	};
   
    private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// One button with two roles, chosen by bConnected: disconnect after confirmation, or
			// open ConnectActivity.
			if (v == btn_selectfriend) {
				if (bConnected){
		    		AlertDialog.Builder builder = new AlertDialog.Builder(SyncPhoneActivity.this);
		    		builder.setMessage(R.string.OK_to_disconnect);
					builder.setTitle(R.string.tip);
					
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {	
							
							// Run on a new thread because runDisconnection opens sockets, which
							// Android does not allow on the main thread.
							new Thread(runDisconnection).start();
						}
					});
						
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
		    	}else {
		    		Intent intent = new Intent(SyncPhoneActivity.this, ConnectActivity.class);
		        	SyncPhoneActivity.this.startActivity(intent);
		    	}
			}else if (v == btn_back) {
				// The original intent is returned to the caller unchanged.
				setResult(RESULT_OK,getIntent());
				SyncPhoneActivity.this.finish();
			}
		}
	};
	/**
	 * Registered for several actions, but only update_view and connect are acted on;
	 * "endofsending" and download broadcasts reach it and fall through.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (action.equals(ACTION_UPDATE_VIEW)) {
		    	String content = intent.getStringExtra(EXTRA_NAME_CONTENT);
		    	// Only the "connected" content refreshes the view; other contents of this action
		    	// are ignored.
		    	if (content.equals(STATE_CONNECTED)) {
		    		updateView();
		    	}
		    }else if (!action.equals(ACTION_EXPORT_CONTACTS) && action.equals(ACTION_CONNECT)){
				// the export-contacts broadcast is received but ignored here
				String content = intent.getStringExtra(EXTRA_NAME_CONTENT);
				// On failure, the saved Wi-Fi network "cPhone-" plus the username of the cs field
				// is removed. That field holds the instance from onCreate or the last updateView.
				if (content.equals(STATE_FAIL)) {
					mWifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
					WifiConfiguration tempConfig = IsExsits("cPhone-" + cs.getUsername());
					if (tempConfig != null) {
						mWifiManager.removeNetwork(tempConfig.networkId);
					}	
				}
				// Tears down like runDisconnection, but sends no cancel to the peer; any Bluetooth
				// socket is simply closed.
				if ((content.equals(STATE_FAIL)) || (content.equals(STATE_CANCEL))){
					String name = null;
					// The stored name is read only for Bluetooth connections, so for other types
					// name stays null and the hotspot is not touched.
					if (connType == CONNECT_TYPE_BLUETOOTH){
						MyAdb adb = new MyAdb(SyncPhoneActivity.this);
					    Cursor c = adb.getName();
					    if(c.moveToFirst()){
					    	name = c.getString(c.getColumnIndex("NAME"));
							}
							c.close();
						adb.close();
				    }
					
					if(name!=null){
						WifiAdmin wifiAdmin=new WifiAdmin(context);
						wifiAdmin.setWifiApEnabled(false, "cPhone-" + name);
					}
					ConnectSocket cs = new ConnectSocket();
					cs.SetAddressIp(null);
					cs.setConnect(null);
					cs.setUsername(null);
					cs.SetServerIp(null);
					cs.setString(null);
					BluetoothTools tool = new BluetoothTools();
					BluetoothSocket blusesocket = tool.getBluetoohSocket();
					if (blusesocket != null){
						try {
							blusesocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					tool.setBluetoothSocket(null);
					tool.setConnect(null);
					tool.setContext(null);
					tool.setUsername(null);
					sendBroadcast(new Intent("ACTION_STOP_SERVICE"));
				}
				// Runs for every connect broadcast, including success, so a successful connection
				// switches the screen to the connected look.
				updateView();
			} 
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (act == null)
    		act = SyncPhoneActivity.this;
        // These instances are read here to seed connState; updateView later replaces cs with a
        // fresh instance each time it runs.
        cs = new ConnectSocket();
        connState = cs.getConnect();
        tool = new BluetoothTools();
        bluetoothcon = tool.getConnect();
        setContentView(R.layout.supertooth);
        
        lv_contact = (ListView) findViewById(R.id.listView_enter_contact);
		lv_sms = (ListView) findViewById(R.id.listView_enter_sms);
		btn_back = (Button) findViewById(R.id.cancelButton);
		btn_back.setOnClickListener(listener);
		
		btn_selectfriend = (Button) findViewById(R.id.Button_connect);
		btn_selectfriend.setOnClickListener(listener);
        
		// Each list holds a single row: the PIC_NAME drawable goes to imageView1 and the DES_STR
		// text to textView1.
		ArrayList<HashMap<String, Object>> list_contact =
				new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map_contact = new HashMap<String, Object>();
		map_contact.put(PIC_NAME, R.drawable.user_sync_contacts);
		map_contact.put(DES_STR, getString(R.string.syncContacts));
		list_contact.add(map_contact);
		SimpleAdapter adapter_contact = 
				new SimpleAdapter(SyncPhoneActivity.this, list_contact, R.layout.listview_manage_top, 
						new String[] {PIC_NAME, DES_STR}, 
							new int[] {R.id.imageView1, R.id.textView1});
		lv_contact.setAdapter(adapter_contact);
		lv_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Any earlier contacts file is deleted on every tap, whether or not a connection
				// exists, so a sync never starts from stale data.
				String fname = Environment.getExternalStorageDirectory()+ "/cPhone/cPhone_Contacts.vcf";
				File file = new File(fname);
				if (file.exists()) {
					file.delete();
				}
				if (bConnected){
					Intent intent = new Intent(SyncPhoneActivity.this, SyncContactActivity.class);
					SyncPhoneActivity.this.startActivity(intent);				
				} else {
					Toast.makeText(SyncPhoneActivity.this, getString(R.string.connect_tip) , Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(SyncPhoneActivity.this, ConnectActivity.class);
		        	SyncPhoneActivity.this.startActivity(intent);
		        }	
			}
		});
		  
		
		ArrayList<HashMap<String, Object>> list_sms =
				new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map_sms = new HashMap<String, Object>();
		map_sms.put(PIC_NAME, R.drawable.mapnormal);
		map_sms.put(DES_STR, getString(R.string.syncSMS));
		list_sms.add(map_sms);
		SimpleAdapter adapter_middle = 
				new SimpleAdapter(SyncPhoneActivity.this, list_sms, R.layout.listview_manage_bottom, 
						new String[] {PIC_NAME, DES_STR}, 
							new int[] {R.id.imageView1, R.id.textView1});
		lv_sms.setAdapter(adapter_middle);
		lv_sms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same as the contacts row: the old message file is deleted before the connection
				// check.
				String fname = Environment.getExternalStorageDirectory()+ "/cPhone/cPhone_message.xml";
				File file = new File(fname);
				if (file.exists()) {
					file.delete();
				}
				if (bConnected){
					Intent intent = new Intent(SyncPhoneActivity.this, SyncSMSActivity.class);
					SyncPhoneActivity.this.startActivity(intent);				
				} else {
					Toast.makeText(SyncPhoneActivity.this, getString(R.string.connect_tip) , Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(SyncPhoneActivity.this, ConnectActivity.class);
		        	SyncPhoneActivity.this.startActivity(intent);
		        }	
			}
		});
		// If the connection was already established before this activity was created, the view
		// starts in the connected state, and connType keeps that connection's type.
		if (connState!=null && connState.equals(STATE_OK)){
			 bConnected = true;
			tv = (TextView) findViewById(R.id.textView_remote);
	        tv.setText(cs.getUsername());	
	        Resources res = getResources();
	        Drawable img_off = res.getDrawable(R.drawable.head_left_cancel2);
	        img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
	        btn_selectfriend.setCompoundDrawables(null, img_off, null, null);
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(ACTION_DOWNLOAD);
	        registerAppReceiver(intentFilter);
		}	
		 // Registered whether or not the screen starts connected; the connected branch above adds
		 // a second registration for the download action.
		 IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(ACTION);
	        intentFilter.addAction(ACTION_CONNECT);
	        intentFilter.addAction(ACTION_EXPORT_CONTACTS);
	        intentFilter.addAction(ACTION_UPDATE_VIEW);
	        registerAppReceiver(intentFilter);	      
	        // Started on every creation; calling startService on a service that is already running
	        // only delivers another start request.
	        Intent intent_service = new Intent(SyncPhoneActivity.this, AndroidService.class);
	        startService(intent_service); 
		    Intent intent_wifi = new Intent(SyncPhoneActivity.this, WifiService.class);
	        startService(intent_wifi); 
    }
    /**
     * Rebuilds the connected or disconnected look from a fresh ConnectSocket. It must run on the
     * main thread because it touches views, which is why the worker thread goes through
     * msgHandler.
     */
    public void updateView() {
    	cs = new ConnectSocket();
        connState = cs.getConnect();
		if (connState != null && connState.equals(STATE_OK)){
			 bConnected = true;
			tv = (TextView) findViewById(R.id.textView_remote);
	        tv.setText(cs.getUsername());	
	        Resources res = getResources();
	        Drawable img_off = res.getDrawable(R.drawable.head_left_cancel2);
	        img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
	        btn_selectfriend.setCompoundDrawables(null, img_off, null, null);
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(ACTION_DOWNLOAD);
	        // Each time the state is STATE_OK, the same receiver is registered again with a filter
	        // for the download action.
	        registerAppReceiver(intentFilter);
		}else  {
			 bConnected = false;
			 connType = 0;
			 tv = (TextView) findViewById(R.id.textView_remote);
			 tv.setText("");	
			 Resources res = getResources();
		     Drawable img_off = res.getDrawable(R.drawable.bottom_focus_normal);
		     img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
		     btn_selectfriend.setCompoundDrawables(null, img_off, null, null);
		}
    }
   
	/**
	 * From API 33 the receiver is registered as not exported, so only broadcasts sent from within
	 * this app reach it; older releases take no flag.
	 */
	private void registerAppReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Reads every contact through the ContactHandler singleton and passes the list to
	 * backupContacts under the name "cPhone_Contacts".
	 */
	public void exportContacts(){
	  	ContactInfo.ContactHandler handle = ContactInfo.ContactHandler.getInstance();
	  	List<ContactInfo> _infoList = handle.getContactInfo(this);
	  	handle.backupContacts(this, _infoList, "cPhone_Contacts");
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered once here, before act is released.
		unregisterReceiver(receiver);
		if (act == this)
			act = null;
		super.onDestroy();
	}
	/**
	 * msg.obj must be a String holding a decimal number, or parseLong throws
	 * NumberFormatException. For example, "42" sets the bar to 42, and "100" sets it to 100 and
	 * then straight back to 0.
	 */
	Handler down_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long temp = Long.parseLong((String) msg.obj);
			progressHorizontal.setProgress((int) temp);
			if (temp == 100){
				progressHorizontal.setProgress(0);				
			}
		}
	};
	ProgressBar progressHorizontal;
	/**
	 * Looks up a saved network by name. Saved Wi-Fi configurations hold the SSID wrapped in double
	 * quotes, so "cPhone-abc" must be compared as "\"cPhone-abc\"". Returns the first match, or
	 * null when none matches or Wi-Fi is off (no list).
	 */
	private WifiConfiguration IsExsits(String SSID) {
        // getConfiguredNetworks can return null, for example when Wi-Fi is off, so that case is
        // checked before the loop.
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs == null) {
            return null;
        }
        for (WifiConfiguration existingConfig: existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }
}
