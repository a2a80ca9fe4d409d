/*
 * Runs the Bluetooth role-choice screen and, for a client, the list of devices to pick from. The
 * server button starts BluetoothServerService. The client button swaps in the client layout,
 * starts BluetoothClientService, lists the bonded devices, and lets the search button ask for
 * discovery by broadcast. Devices found later arrive by broadcast and are appended to deviceList
 * and list at the same index, so a row position picks its device directly. A successful connection
 * arrives either as ACTION_CONNECT_SUCCESS or as a "connect" broadcast from the server thread;
 * either way this activity finishes and hands over to SyncPhoneActivity.
 */
package com.ds.bluetoothUtil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsadex.cPhoneSyncPhone.SyncPhoneActivity;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothFirstActivity extends Activity {
    private static final String EXTRA_NAME_CONTENT = "content";//广播内容的键
    /**
     * This value must match STATE_OK in BluetoothServerService, which the server thread compares
     * against and broadcasts under the "connect" action.
     */
    private static final String STATE_OK = "sucess";//信息已经接收
	private static final String STATE_CONNECTED = "connected";//广播信息，已经连接
	private static final String ACTION_CONNECT= "connect";   //广播信息，请求连接
    private static final String ACTION_UPDATE_VIEW = "update_view";// 广播信息，要求更新布局
	private Button startServerBtn;// 开始服务器
    private Button startClientBtn;// 开始客户端
    private Button startSearchBtn;// 开始搜索设备
    private ListView listview;// 用于显示设备的列表
	/**
	 * Holds one row map per listed device for SimpleAdapter: "srcname" is a drawable id and "name"
	 * is the device name; index i describes deviceList.get(i).
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
	private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	private Boolean bool=false;
	/*
	 * 创建
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {// 创建
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth);// 设置布局，含开始服务器和开始客户端两个按钮
        startServerBtn = ((Button) findViewById(R.id.startServerBtn));// 开始服务器
        startClientBtn = ((Button) findViewById(R.id.startClientBtn));// 开始客户端
        startServerBtn.setOnClickListener(clickListener);// 开始服务器监听
        startClientBtn.setOnClickListener(clickListener);// 开始客户端监听
        
    }
	/*
	 * 按钮点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {// 按钮点击事件
        
		@Override
        public void onClick(View v) {
			// Only starts the service; that service enables the adapter, requests discoverability
			// and waits for a client, so this screen stays as it is.
			if (v == startServerBtn) {// 开始做服务器
				//启动蓝牙服务器连接服务
				Intent intent1 = new Intent(BluetoothFirstActivity.this,BluetoothServerService.class);
				startService(intent1);
			}
			if (v == startClientBtn) {// 开始做客户端
				// Clearing restarts device indexes at zero for the new listing built below.
				deviceList.clear();
				setContentView(R.layout.client);// 设置client布局中有搜索一个按钮和一个设备列表
				startSearchBtn = (Button) findViewById(R.id.startSearchBtn);//开始搜索
				listview = (ListView) findViewById(R.id.listView1);//用于显示设备列表
				listview.setOnItemClickListener(listener);//list的监听
				//创建蓝牙客户端连接服务
				Intent intent2 = new Intent(BluetoothFirstActivity.this,BluetoothClientService.class);
				startService(intent2);
				BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	            
	            //获取当前配对的蓝牙设备
	    		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	    		//将配对设备添加至ListView中显示
	    		//配对设备大于0或存在
	    		if (pairedDevices.size() > 0) {
	    			for (BluetoothDevice device : pairedDevices) {
	    				
	    				deviceList.add(device);
	    				Map<String,Object> map = new HashMap<String,Object>();
	    				map.put("srcname", R.drawable.image1); 
	    	            map.put("name", device.getName());
	    				// listview was assigned just above, so rows are added here; each device
	    				// rebuilds a SimpleAdapter over the whole list and resets it on the view.
	    				if (listview != null) {
	    					list.add(map);
	    		            SimpleAdapter listadapter = new SimpleAdapter(BluetoothFirstActivity.this,list,   R.layout.listview,  
	    		                    new String[]{"srcname","name"},  
	    		                    new int[]{R.id.imageView1,R.id.textView1}); 
	    		            listview.setAdapter(listadapter);
	    				}	
	    			}
	    		}
	            //搜索设备按钮监听
	            startSearchBtn.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				// This is a plain app-defined action string, not the platform discovery
	    				// action; the client-side component that registers for it performs the
	    				// search.
	    				Intent intent = new Intent("ACTION_START_DISCOVERY");
	    				sendBroadcast(intent);
	    			}
	    		});
			}
		}
	};
	/*
	 *广播接收
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		/*
		 * 接收广播
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			        
		        //没发现设备,不做处理
		        if ("ACTION_NOT_FOUND_DEVICE".equals(action)) {
		        }
		        //发现服务器端的蓝牙设备,列表显示
		        else if ("ACTION_FOUND_DEVICE".equals(action)) {				
		            // The device travels in the "DEVICE" extra; devices with a null or empty name
		            // are skipped entirely, so they enter neither deviceList nor list and the
		            // indexes stay paired.
		            BluetoothDevice device  = (BluetoothDevice)intent.getExtras().get("DEVICE");		            
		            if (device != null&&device.getName()!=null&&!device.getName().equals("")) {
		            	deviceList.add(device);
		            	Map<String, Object> map = new HashMap<String, Object>();
						map.put("srcname", R.drawable.test_photo1);
						map.put("name", device.getName());
						if (listview != null) {
							list.add(map);
							SimpleAdapter listadapter = new SimpleAdapter(
									BluetoothFirstActivity.this, list,
									R.layout.listview, new String[] { "srcname",
											"name" }, new int[] {
											R.id.imageView1, R.id.textView1 });
							listview.setAdapter(listadapter);
						}
					}
				}
		        //作为客户端,连接成功
		        else if("ACTION_CONNECT_SUCCESS".equals(action)){
		        	// Records the connected state as "sucess" through ConnectSocket before leaving
		        	// this screen.
		        	ConnectSocket conn = new ConnectSocket();
		        	conn.setConnect(STATE_OK);
		        	// A non-null SyncPhoneActivity.act means that screen already exists, so
		        	// instead of starting another, the received intent is re-addressed to
		        	// ACTION_UPDATE_VIEW with content "connected" and sent again.
		        	if(SyncPhoneActivity.act!=null){
		    			finish();
		    			Intent intent1 = new Intent();
		    			// 以收到的广播发出更新布局的广播
			    		intent.setAction(ACTION_UPDATE_VIEW);
			   		    intent.putExtra(EXTRA_NAME_CONTENT, STATE_CONNECTED);
			   		    sendBroadcast(intent);         	        		

		    		}
		    		else{
		    			 Intent  intent2= new Intent(BluetoothFirstActivity.this, SyncPhoneActivity.class);  
		                 startActivity(intent2);  
		                 finish(); 
		    		}
		        	 
		        }
		        //客户端连接失败
		        else if("ACTION_CONNECT_ERROR".equals(action)){
		        	// A failed client connection only shows a message; the list stays so another
		        	// device can be tried.
		        	Toast.makeText(BluetoothFirstActivity.this, R.string.action_connect_error, Toast.LENGTH_LONG).show();
		        }
		}
		
	};
	/*
	 *需要连接的设备列表
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// The row position indexes deviceList directly, e.g. tapping the third row sends
			// deviceList.get(2) in the "DEVICE" extra.
			Intent intent = new Intent("ACTION_SELECTED_DEVICE");			
			System.out.println(position);
			// The shown name is read back from the row's text view and stored as the username
			// through ConnectSocket.
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			String devicename=tv.getText().toString();
			ConnectSocket conn = new ConnectSocket();
			conn.setUsername(devicename);
			//停止搜索广播
			Intent intent1 = new Intent("ACTION_STOP_DISCOVERING");
			sendBroadcast(intent1);
			// 发送连接到服务器的广播
			intent.putExtra("DEVICE", deviceList.get(position));
			sendBroadcast(intent);
		}
	};
	@Override
    protected void onStart() {// 启动
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        // These are plain string actions shared with the services; a broadcast sent under any
        // other spelling is not delivered to this receiver.
        intentFilter.addAction("ACTION_NOT_FOUND_DEVICE");
        intentFilter.addAction("ACTION_FOUND_DEVICE");
        intentFilter.addAction("ACTION_DATA_TO_GAME");
        intentFilter.addAction("ACTION_CONNECT_SUCCESS");
        intentFilter.addAction("ACTION_CONNECT_ERROR");
        //客户端连接
        registerReceiver(broadcastReceiver, intentFilter);
        // The second receiver catches the "connect" broadcast that the server thread sends when
        // the peer's first message is "sucess".
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(ACTION_CONNECT);
        registerReceiver(receiver, intentFilter2);
        // 注册服务端接受连接广播监听
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only content equal to "sucess" acts; the "fail" content sent on a cancel leaves this
			// screen as it is.
			if (action.equals(ACTION_CONNECT))  {
				String content = intent.getStringExtra(EXTRA_NAME_CONTENT);
				if(content.equals(STATE_OK)){
					
					// Same handover as the client path: either refresh the existing
					// SyncPhoneActivity by broadcast or start a new one, and finish this screen in
					// both cases.
					if(SyncPhoneActivity.act!=null){
		    			finish();
		    			Intent intent1 = new Intent();
			    		intent1.setAction(ACTION_UPDATE_VIEW);
			   		    intent1.putExtra(EXTRA_NAME_CONTENT, STATE_CONNECTED);
			   		    sendBroadcast(intent1);         	        		

		    		}
		    		else{
		    			 Intent  intent2= new Intent(BluetoothFirstActivity.this, SyncPhoneActivity.class);  
		                 startActivity(intent2);  
		                 finish(); 
		    		}
					}
		    	}
			}
		
	};
	/*
	 *按下返回键作出的反映
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back stops discovery, opens SyncPhoneActivity and returns true so the default back
    	// handling does not also run.
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		Intent intent1 = new Intent("ACTION_STOP_DISCOVERING");
			sendBroadcast(intent1);
    		Intent intent = new Intent(this, SyncPhoneActivity.class);
			this.startActivity(intent);
    		finish();
    		return true;
    	}else
    		return super.onKeyDown(keyCode, event);
    	}
  
}
