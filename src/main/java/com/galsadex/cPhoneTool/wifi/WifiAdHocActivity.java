/*
 * Lets the user either host a Wi-Fi hotspot named "cPhone-" plus a saved name, or scan for such
 * hotspots and join one, then hands control to SyncPhoneActivity. The create button starts the
 * hotspot, asking for a name in a dialog when none is stored in MyAdb. The connect button scans
 * and lists matching networks, and tapping an item runs connectRunnable on a new thread. That
 * thread joins the network, pings the server address up to ten times, sends a short greeting over
 * a socket and posts the outcome to handler. A receiver registered in onCreate and removed in
 * onDestroy also accepts a success report from another source.
 */
package com.galsadex.cPhoneTool.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsadex.cPhoneSyncPhone.SyncPhoneActivity;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;
import com.galsadex.cPhoneTool.manager.MyAdb;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiAdHocActivity extends Activity
{	
	private Button connect;
	private Button create;
	private EditText edt;
	String ssid;
	private ListView lv;
	private static final String ACTION1 = "closeFocusActivity";
	private static final String ACTION2 = "closeManageActivity";
	private static final String ACTION_CONNECT = "connect";
	private static final String EXTRA_NAME_CONTENT = "content";
	private static final String STATE_OK = "sucess";
	private static final String ACTION_UPDATE_VIEW = "update_view";
	private static final String STATE_CONNECTED = "connected";
	private Cursor myCursor;
	private MyAdb db;
	/**
	 * Saved hotspot name read from MyAdb. It is null until a row is found, and it keeps its last
	 * value when a later read finds no row.
	 */
	private String content;
	/**
	 * Network name picked from the list, without the "cPhone-" prefix, read later by
	 * connectRunnable on its background thread.
	 */
	private String getssid;
	private List<Map<String,Object>> list=null;
    private SimpleAdapter adapter=null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wifiap);
		connect=(Button)findViewById(R.id.button2);
		connect.setOnClickListener(l);
		create=(Button)findViewById(R.id.button1);
		create.setOnClickListener(l);
		lv=(ListView)findViewById(R.id.listView1);
		
		// Only ACTION_CONNECT is acted on in receiver; broadcasts with the other two actions
		// arrive and are ignored.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION1);
		intentFilter.addAction(ACTION2);
		intentFilter.addAction(ACTION_CONNECT);
		registerReceiver(receiver, intentFilter);
	}
	/**
	 * Asks for a hotspot name, stores it through db and starts the hotspot at once as "cPhone-"
	 * plus that name. It needs db to have been assigned by the create branch of l before it runs.
	 */
	private void CreateName()
	{
		LayoutInflater factory=LayoutInflater.from(WifiAdHocActivity.this);
		final View myLoginView=factory.inflate(R.layout.create_connect_name, null);
		edt=(EditText)myLoginView.findViewById(R.id.create_name_edit);	
		Dialog alertDialog = new AlertDialog.Builder(WifiAdHocActivity.this)
			.setTitle(R.string.create_new_name)
			.setIcon(R.drawable.alert)
			.setView(myLoginView)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
			{			
				public void onClick(DialogInterface dialog, int which)
				{
					//使用wifi共享
					String wifiname = edt.getText().toString();	
					db.setName(wifiname);
					//开启wifi共享
					WifiAdmin wifiAdmin = new WifiAdmin(WifiAdHocActivity.this);
					// Setting flag true asks WifiAdmin to turn the access point on rather than
					// off.
					flag = true;
					wifiAdmin.setWifiApEnabled(flag,"cPhone-"+wifiname);
					ConnectSocket con=new ConnectSocket();
					con.setString("socket");
					Toast.makeText(WifiAdHocActivity.this, getString(R.string.hotspot_create_ok), Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.create();
		alertDialog.show();
	}
	private boolean flag=false;
	private boolean bSearching=false;
	/**
	 * One click handler for both buttons, told apart by reference, so after handler case 1 rebinds
	 * connect and create the new buttons still match.
	 */
	private View.OnClickListener l= new View.OnClickListener()
	{
		@Override
        public void onClick(View v)
        {
			
			if(v==connect)
			{
				//使用wifi共享
				db=new MyAdb(WifiAdHocActivity.this);
				// The first saved row, if any, decides between showing the naming dialog and
				// scanning.
				myCursor=db.getName();
				if(myCursor.moveToFirst())
					content=myCursor.getString(myCursor.getColumnIndex("NAME"));
				myCursor.close();
				db.close();
				
				if(content==null)
				{
					//弹出对话框，输入要创建的便携热点的名称
					
					LayoutInflater factory=LayoutInflater.from(WifiAdHocActivity.this);
					final View myLoginView=factory.inflate(R.layout.create_connect_name, null);
					edt=(EditText)myLoginView.findViewById(R.id.create_name_edit);	
					Dialog alertDialog = new AlertDialog.Builder(WifiAdHocActivity.this)
						.setTitle(R.string.create_new_name)
						.setIcon(R.drawable.alert)
						.setView(myLoginView)
						.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
						{			
							// Unlike CreateName, this only stores the name; the user must press
							// connect again to scan.
							public void onClick(DialogInterface dialog, int which)
							{
								String wifiname = edt.getText().toString();	
								db.setName(wifiname);
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						})
						.create();
					alertDialog.show();
				}
				else
				{
					//连接便携热点
					if(bSearching)
						return;
					bSearching=true;
					WifiAdmin wifi = new WifiAdmin(WifiAdHocActivity.this);
					// The hotspot is turned off before Wi-Fi is enabled, so the device moves from
					// hosting to client mode before it scans.
					wifi.closeWifiAp();
		        	wifi.OpenWifi();
		        	wifi.StartScan();
		        	// The list is read right after StartScan, so it holds whatever results
		        	// WifiAdmin has at that moment.
		        	mWifiList=wifi.GetWifiList();
		        	list=new ArrayList<Map<String,Object>>();
		        	if(mWifiList != null)
					{
						for (int i = 0; i < mWifiList.size(); i++)
						{
							String ssid = mWifiList.get(i).SSID;
							System.out.println(ssid);
							// Names shorter than the seven-character prefix are skipped so
							// substring(0,7) cannot throw; for example "cPhone-Lab" passes and is
							// listed as "Lab".
							if(ssid.length()<7)
								continue;
							if((ssid.substring(0,7).toString().equals("cPhone-")))
							{
								Map<String, Object> hashmap = new HashMap<String, Object>();                                              
				            	hashmap.put("itemsrc", R.drawable.test_photo1);
				            	hashmap.put("itemname", ssid.substring(7,ssid.length()));
				            	list.add(hashmap);						
							}
						}						
					}
		        	// Each map gives an image under itemsrc and a label under itemname, bound to
		        	// imageView1 and textView1 in each row; listener reads textView1 back to get
		        	// the name.
		        	adapter=new SimpleAdapter(WifiAdHocActivity.this, list,R.layout.listview,
							new String[]{"itemsrc","itemname"},new int[]{R.id.imageView1,R.id.textView1});
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(listener);
					ConnectSocket con=new ConnectSocket();
					con.setString("serversocket");
					Toast.makeText(WifiAdHocActivity.this, getString(R.string.complete_search), Toast.LENGTH_SHORT).show();
					bSearching=false;
				}
			}
			else if(v==create)
			{				
				//便携热点
				db=new MyAdb(WifiAdHocActivity.this);
				myCursor=db.getName();
				if(myCursor.moveToFirst())
					content=myCursor.getString(myCursor.getColumnIndex("NAME"));
				myCursor.close();
				db.close();
				if(content==null)
				{
					//弹出对话框，输入要创建的便携热点的名称
					CreateName();					
				}
				else
				{
					WifiAdmin wifiAdmin = new WifiAdmin(WifiAdHocActivity.this);
					flag = true;
					wifiAdmin.setWifiApEnabled(flag,"cPhone-"+content);
					ConnectSocket con=new ConnectSocket();
					con.setString("socket");					
					Toast.makeText(WifiAdHocActivity.this, getString(R.string.hotspot_create_ok), Toast.LENGTH_SHORT).show();
				}
				// connType becomes 3 whenever SyncPhoneActivity.act is non-null, whether the
				// hotspot was started here or only the naming dialog was shown.
				if(SyncPhoneActivity.act != null)
				{
					SyncPhoneActivity.connType = 3;
				}
			}
		}	
	};
	private List<ScanResult> mWifiList;
	private AdapterView.OnItemClickListener listener= new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3)
		{
			// This ignores further taps until connectRunnable finishes. Every exit path of
			// connectRunnable resets bConnecting.
			if(bConnecting)
				return;
			bConnecting=true;
			TextView text=(TextView)v.findViewById(R.id.textView1);
			getssid=text.getText().toString();
			// Replaces the whole layout with the waiting screen; connect, create and lv point at
			// views no longer shown until handler case 1 rebinds them.
			setContentView(R.layout.connect_adhoc_wait);
			new Thread(connectRunnable).start();
		}
	};
	private boolean bConnecting=false;
	private Runnable connectRunnable=new Runnable()
	{
		public void run()
		{
			WifiAdmin wifiAdmin = new WifiAdmin(WifiAdHocActivity.this);
			// The result of addNetwork decides the path: on false the system Wi-Fi settings open,
			// and handler restores the main layout with a failure toast.
			boolean isWifiOk=wifiAdmin.addNetwork(wifiAdmin.createWifiInfo("cPhone-"+getssid, "ivtivt123", 19));//连接wifi
			System.out.println("isWifiOk"+isWifiOk);
			if(!isWifiOk)
			{
				//去提示没有成功
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				handler.sendEmptyMessage(1);
				bConnecting=false;
				return;
			}			
			Socket socket=null;
           	try
			{	         
				ConnectSocket serverSocket=new ConnectSocket();
				Process p;				
			    String serverIp=serverSocket.getServerIp();	            
				int status=0;
				int i=0;
				int count;
				// 最多ping 10次，每次间隔1秒
				while(true)
				{
				   // count is the attempt number. A reply on the third ping breaks with count 3.
				   // Ten failures leave i at 10, so the next pass sets count to 11 and breaks
				   // before an eleventh ping.
				   count=i+1;
				   if(i >= 10) break;
				   // exec runs the ping binary once, and waitFor blocks this thread until it
				   // exits, returning 0 when a reply came back.
				   p=Runtime.getRuntime().exec("/system/bin/ping -c 1 "+serverIp);
				   status=p.waitFor();
				   System.out.println("result:"+status+count);
				   if(status==0)
				   {
					  break;
				   }
				   SystemClock.sleep(1000);
				   i=count;
				}
				
				// Only count = 11, after ten failed pings, is a timeout.
				if(count > 10)//如果超时
				{
					// connectRunnable executes on a background thread, so UI updates are posted to the
					// main thread through handler.
					Message msg=new Message();
					msg.what=1;
	           		handler.sendMessage(msg);
	           		bConnecting=false;
	           		return;
				}
				// Connects to port 10010 on the same address that answered the ping.
				socket=new Socket(serverIp,10010);				
	           	db=new MyAdb(WifiAdHocActivity.this);
				myCursor=db.getName();
				if(myCursor.moveToFirst())
					content=myCursor.getString(myCursor.getColumnIndex("NAME"));
				myCursor.close();
				db.close();
				// writeUTF sends a two-byte length before the text, while writeBytes sends the low
				// byte of each char of content with no length, so the peer must read the name to
				// the end of the stream. A null content throws here and ends in the catch below as
				// a failure.
				DataOutputStream ps=new DataOutputStream(socket.getOutputStream());	        	        	
				ps.writeUTF(STATE_OK);
				ps.flush();
				ps.writeBytes(content);
	    		ps.flush();
				socket.close();
				// The state and the chosen name are recorded through ConnectSocket only after the
				// greeting was written and the socket closed.
				serverSocket.setConnect(STATE_OK);
				serverSocket.setUsername(getssid);									
				Message msg=new Message();
				msg.what=0;
           		handler.sendMessage(msg);
			
				
			// 启动主布局活动SyncPhoneActivity
				if(SyncPhoneActivity.act != null)
				{
					finish();
					SyncPhoneActivity.connType = 4;					
					Intent intent = new Intent();
					intent.setAction(ACTION_UPDATE_VIEW);
					intent.putExtra("content", STATE_CONNECTED);
					sendBroadcast(intent);
				}
				else
				{
					Intent intent = new Intent(WifiAdHocActivity.this,SyncPhoneActivity.class);
					startActivity(intent);
					finish();
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
				// Closes a socket left open when the failure came after it connected, such as a
				// write error.
				try {
					if(socket!=null)
						socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			    Message msg=new Message();
				msg.what=1;
           		handler.sendMessage(msg);
			}
			bConnecting=false;
		}
	};
	/**
	 * Built on the main thread, so its messages run there: what 0 shows a success toast, and what
	 * 1 undoes the waiting layout.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 0:
				Toast.makeText(WifiAdHocActivity.this,getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Inflates the main layout again and rebinds the button and list fields, because
				// setContentView in listener replaced them; the list shows nothing until the next
				// scan sets an adapter.
				setContentView(R.layout.wifiap);
				connect=(Button)findViewById(R.id.button2);
				connect.setOnClickListener(l);
				create=(Button)findViewById(R.id.button1);
				create.setOnClickListener(l);
				lv=(ListView)findViewById(R.id.listView1);
				Toast.makeText(WifiAdHocActivity.this, getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
private BroadcastReceiver receiver = new BroadcastReceiver()
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	   // 收到其它方式发来的连接成功消息
		if (intent.getAction().equals(ACTION_CONNECT))
		{
			// Another connection path reports success here. It is handled the same way as a
			// successful connect in connectRunnable.
			if (intent.getStringExtra(EXTRA_NAME_CONTENT).equals(STATE_OK))
			{
				// Same hand-off as the end of connectRunnable, except connType is left unchanged.
				if(SyncPhoneActivity.act != null)
				{
					finish();
					Intent i = new Intent();
					i.setAction(ACTION_UPDATE_VIEW);
					i.putExtra("content", STATE_CONNECTED);
					sendBroadcast(i);
				}
				else 
				{
					Intent i = new Intent(WifiAdHocActivity.this,SyncPhoneActivity.class);
					startActivity(i);
					finish();
				}
			}	
		}
	}
};
/**
 * Back opens SyncPhoneActivity and returns true, so the default back handling that would finish
 * this activity does not run; every other key goes to the superclass.
 */
public boolean onKeyDown(int keyCode, KeyEvent event)
{
    boolean bReveal = true;     
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {	    
    	Intent intent = new Intent(WifiAdHocActivity.this, SyncPhoneActivity.class);
		startActivity(intent);
    }
    else
    {
        bReveal = super.onKeyDown(keyCode, event);
    }                         
    return bReveal;
}
@Override
protected void onDestroy()
{
	// Matches the registerReceiver call in onCreate; unregistering a receiver that is not
	// registered throws, so the two calls must stay paired.
	unregisterReceiver(receiver);
	super.onDestroy();
}

}
