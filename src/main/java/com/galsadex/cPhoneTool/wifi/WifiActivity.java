/*
 * Finds peer devices that answer over UDP on the Wi-Fi network and connects to the one the user
 * taps. The search button turns Wi-Fi on, takes a datagram socket from ConnectSocket and starts a
 * background thread that reads up to three replies. New names are kept with their sender address
 * in getlist and posted to mHandler, which shows them in the list on the UI thread. Tapping a name
 * sends a short TCP greeting to that address, records the connection in ConnectSocket and moves on
 * to the sync screen. A receiver registered in onCreate and removed in onDestroy also leaves when
 * a connect-success broadcast arrives.
 */
package com.galsadex.cPhoneTool.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiActivity extends Activity{
	
	private Button btn;
	private ListView lv;
	/**
	 * Set by the getIpThread constructor and read by its run loop; each search replaces it with
	 * the socket from ConnectSocket.
	 */
	private DatagramSocket datasocket=null;
	/**
	 * Found devices as maps of itemname and itemaddress, written by the receive thread and read on
	 * the UI thread, hence the synchronized wrapper.
	 */
	private List<Map<String,Object>> getlist=null;
	private List<Map<String,Object>> list=null;
	private SimpleAdapter adapter=null;
	private String data;
	private String sa;
	private static final String ACTION_CONNECT="connect";
	private static final String ACTION_UPDATE_VIEW="update_view";	 
	private static final String EXTRA_NAME_CONTENT="content";
	private static final String STATE_CONNECTED="connected";
	private static final String STATE_OK="sucess";
	private String IpAddress;
	private String WifiIp;
	private static final String ACTION1 = "closeFocusActivity"; 
	private static final String ACTION2 = "closeManageActivity"; 
	/**
	 * True from a search click until the receive thread ends or startup fails, so clicks in
	 * between start nothing.
	 */
	private boolean isSearching = false;
	private DatagramSocket ds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi);
		
		btn=(Button)findViewById(R.id.button2);
		btn.setOnClickListener(bnListener);
		
		lv=(ListView)findViewById(R.id.listView1);
		lv.setOnItemClickListener(lvListener);
		
		list=new ArrayList<Map<String,Object>>();
		getlist=Collections.synchronizedList(new ArrayList<Map<String,Object>>());

		//register action
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(ACTION1);
    	intentFilter.addAction(ACTION2);
    	intentFilter.addAction(ACTION_CONNECT); 
    	registerReceiver(receiver, intentFilter); //register receiver
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private android.view.View.OnClickListener bnListener=new View.OnClickListener() {
		
		public void onClick(View arg0) {
			//prevent two search button click simultaneously
			if ( isSearching == false ) {
				isSearching = true;
				
				WifiAdmin wifi=new WifiAdmin(WifiActivity.this);
				// The hotspot is closed before Wi-Fi is enabled, and this device's own address is
				// kept so packets from it can be skipped later.
				wifi.closeWifiAp();
				wifi.OpenWifi();
				IpAddress=wifi.GetIpAddr();
				
				try {
					ConnectSocket cs = new ConnectSocket();
					ds = cs.getDatagramSocket();
					getIpThread gt=new getIpThread(ds); 
					gt.start();
				} catch (SocketException e1) {
					e1.printStackTrace();
					isSearching = false;
				} catch (Exception e) {
					e.printStackTrace();
					isSearching = false;
				}
			}
		}
	};	
	
	//adds a found device name to the list on the UI thread
	Handler mHandler = new Handler(){
		// Each message rebuilds a SimpleAdapter over the whole list, mapping itemsrc to the image
		// view and itemname to the text view.
		public void handleMessage(Message msg){
			data=(String) msg.obj;

			Map<String,Object> hashmap=new HashMap<String,Object>();
			hashmap.put("itemsrc", R.drawable.test_photo1);
			hashmap.put("itemname", data);
			list.add(hashmap);
			adapter=new SimpleAdapter(WifiActivity.this,list,R.layout.listview,new String[]{"itemsrc","itemname"},new int[]{R.id.imageView1,R.id.textView1});		
			lv.setAdapter(adapter);
		}
	};
	
	class getIpThread extends Thread{
		public getIpThread(DatagramSocket dsocket) throws Exception{
			datasocket=dsocket;
		}
		public void run(){
			int time=0;
			
			try{
				byte []buf=new byte[8192];
				int len=buf.length;		
				// At most three receive rounds, each after a 100 ms sleep; any exception,
				// including one from receive, ends the loop early.
				while( time++ < 3 ){							
					try{
						//short pause before receiving
						Thread.sleep(100);
			  
					      DatagramPacket incomming=new DatagramPacket(buf,len);	  
					      datasocket.receive(incomming);
					    	String localsa=incomming.getAddress().toString();
					    	sa=localsa.substring(1,localsa.length());
					      String getData = new String(incomming.getData(),0,incomming.getLength());
					      if(getData!=null)
					    {
					    	boolean bExit = false;
					    	
					    	for(int i=0;i<getlist.size();i++)
				    		{
					    		Map<String,Object> object=getlist.get(i);
					    		String username=(String)object.get("itemname");
					    		if(username.equals(getData)){
					    			bExit = true;
					    			break;
					    		}
				    		}
					    	
					    	// A reply is stored only if no earlier entry has the same name and it
					    	// did not come from this device, so a repeated name keeps its first
					    	// address.
					    	if( !bExit && !IpAddress.equals(sa) ) {
				    		Map<String,Object> hashmap=new HashMap<String,Object>();
				    		hashmap.put("itemaddress", sa);
				    		hashmap.put("itemname", getData);
				    		getlist.add(hashmap);

				    			Message msg=new Message();
				    			msg.obj=getData;
				    			mHandler.sendMessage(msg);
					    	}
					      }
					    	
					  
					}catch(Exception e){
						e.printStackTrace();
						isSearching = false;
						break;
					}
				}
			} finally {
				// Cleared in finally so a new search is allowed however the thread ends.
				isSearching = false;
			}
		}
    }
	
	private AdapterView.OnItemClickListener lvListener=new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View v, int arg2,
	    		long arg3) {
			TextView text=(TextView)v.findViewById(R.id.textView1);
			String getname=text.getText().toString();
			
			// Finds the sender address for the tapped name; names in getlist are unique because
			// the receive thread skips duplicates.
			for(int i=0;i<getlist.size();i++){
  			  Map<String,Object> currentlist=getlist.get(i);
  			  String username=(String) currentlist.get("itemname");
  			  if(getname.equals(username)){
  				  WifiIp=(String) currentlist.get("itemaddress");
  				  
  			  }
  		}
			
			ConnectSocket cs=new ConnectSocket();
			cs.setString("serversocket");
			cs.SetServerIp(WifiIp);
			
					try{
						final Socket socket;
						final int port=10010;
						socket=new Socket(WifiIp,port);
						String connect_name=Build.MODEL;

						DataOutputStream ps = new DataOutputStream(socket.getOutputStream());
						// The peer receives a writeUTF string (two-byte length, then modified
						// UTF-8) followed by the device model as the low byte of each char with no
						// length prefix.
						ps.writeUTF(STATE_OK);				
						ps.flush();
						ps.writeBytes(connect_name);	
						ps.flush();
						
						Toast.makeText(WifiActivity.this,R.string.connect_success , Toast.LENGTH_SHORT).show();			
						socket.close();
						cs.setConnect(STATE_OK);
			    		cs.setUsername(getname);
			    		// An existing sync screen is refreshed directly; otherwise a new one is
			    		// started.
			    		if(SyncPhoneActivity.act!=null){
			    			WifiActivity.this.finish();
			    			SyncPhoneActivity.act.updateView();						    		
			    			}else{
			    				Intent intent=new Intent(WifiActivity.this,SyncPhoneActivity.class);
								startActivity(intent);
								WifiActivity.this.finish();						    			
							    				}						    
					}
					catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(WifiActivity.this,R.string.connect_fail , Toast.LENGTH_SHORT).show();
					}
			
	    }
	  };
	 
	 private BroadcastReceiver receiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION_CONNECT)){
	    		// STATE_OK must match the sender's extra exactly, including its spelling.
	    		if(intent.getStringExtra(EXTRA_NAME_CONTENT).equals(STATE_OK)){
		    		// Same choice as after a tap, except an existing sync screen is told through
		    		// an update_view broadcast whose content is "connected".
		    		if(SyncPhoneActivity.act!=null){   	
		    			WifiActivity.this.finish(); 
		    			Intent it = new Intent();
		    			it.setAction(ACTION_UPDATE_VIEW);
		    			it.putExtra(EXTRA_NAME_CONTENT, STATE_CONNECTED);
		    			sendBroadcast(it);
		    		
		    		}else{
		    			Intent intent1=new Intent(WifiActivity.this,SyncPhoneActivity.class);
		    			startActivity(intent1);
		    			WifiActivity.this.finish();	
		    		}
		    	}
	    	}
			
		}
     };
}
