/*
 * Runs the phone side of a PC link and hands each connected socket to a new Controller.
 * StartService listens on a port chosen by connection type, while adHocControl dials out to a PC
 * address. Both send their work through a Handler whose messages start the listen or dial and turn
 * a connected socket into a Controller. mListenThreadFlag is shared by that Handler, the accept
 * loop and the probing threads. Each entry point builds its Handler on the calling thread, so it
 * must be called on a thread with a Looper.
 */
package com.galsadex.cPhoneTool.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionManager {
	private Context mContext = null;
	private ServerSocket mServerSocket = null;		
	private Socket mClientSocket = null;			

	private Thread mThreadClient = null;
	private int mConnectionType;
	private Controller mController;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;
	private static final String WIFI_SERVICE="wifi";

	/**
	 * Each connection type listens on its own port. The ad-hoc port is also the one probed and
	 * dialled by the ad-hoc code.
	 */
	private final int SERVER_PORT_USB = 12571;
	private final int SERVER_PORT_AP = 12581;
	private final int SERVER_PORT_ADHOC = 12591;
	private boolean bServiceStarted = false;
	/**
	 * True while a listen or dial is under way. StartService will not start again while it is set,
	 * and the accept loop ends once it is cleared.
	 */
	private Boolean mListenThreadFlag = false;

	private Handler mHandler;
	private static final int BEGAIN_LISTEN_SOCKET = 1;
	private static final int LISTEN_SOCKET_ERROR  = 2;
	private static final int CLIENT_SOCKET_GETTED = 3;
	
	/**
	 * IPPort comes from the INTENT_PARAM extra in "host:port" form, and ipAddr keeps the host
	 * part. screen is passed to every Controller.
	 */
	private String IPPort,ipAddr,PcName,screen;
	private static final String INTENT_PARAM = "param";
	
	private static final String ACT_ADHOC_CONNECT = "adhoc_conn";
	private static final String EXTRA_ADHOC_CONNECT = "adhoc_extra";
	private static final String STATE_ADHOC_CONNECT_OK = "S_OK";
	private static final String STATE_ADHOC_CONNECT_FAIL = "S_FAIL";
	public ConnectionManager (Context context, int connectionType,String scr) {
		mContext = context;
		mConnectionType = connectionType;	
		screen=scr;
	}
	public void StopService(int connectionType) {
		mListenThreadFlag = false;
		// Pending messages are dropped so that a queued listen or client hand-off cannot start
		// work after the stop.
		if(mHandler != null){
			mHandler.removeMessages(BEGAIN_LISTEN_SOCKET);
			mHandler.removeMessages(CLIENT_SOCKET_GETTED);
			mHandler.removeMessages(LISTEN_SOCKET_ERROR);
		}

		if(mWifiLock!=null && mWifiLock.isHeld()){
			mWifiLock.release();
		}
		try{
			if(mClientSocket != null){
				mClientSocket.close();
				mClientSocket = null;
			}
			if (mServerSocket != null) {
				// Closing the server socket makes a blocked accept throw, which clears the flag
				// and ends the accept thread.
				mServerSocket.close();
				mServerSocket = null;
			}
			if(mThreadClient!=null){
				mThreadClient.interrupt();
				mThreadClient = null;
			}
		} catch (IOException e) {        
			e.printStackTrace();
		}

		if(mController != null){
			mController.destroy();
			mController = null;
		}
		bServiceStarted = false;
	}

	public int StartService(int connectionType, Intent data) {
		// Returns 1 and does nothing while already listening, so a repeated start opens no second
		// server socket.
		if (IsListening()) return 1;
		mListenThreadFlag = true;

		// Wi-Fi and ad-hoc modes hold a Wi-Fi lock so the radio stays up while idle. StopService
		// releases it.
		if(connectionType == ServiceBroadcastReceiver.CONNECTION_WIFI){
			mWifiManager = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
			mWifiLock = mWifiManager.createWifiLock("cPhone_ap");
			mWifiLock.acquire();
		}else if(connectionType == ServiceBroadcastReceiver.CONNECTION_ADHOC){
			// Ad-hoc mode needs the Intent extras for the PC address, so a null Intent clears the
			// flag again and returns 0.
			if(data==null){
				mListenThreadFlag = false;
				return 0;
			}
			Bundle b=data.getExtras();
			if(b!=null)
			{
				try{
					IPPort = b.getString(INTENT_PARAM);
					if(screen==null)
						screen=b.getString("screen");
					PcName=b.getString("PcName");
				}catch(Exception e){}
				if(IPPort!=null&&IPPort.length()>1){
					int index = IPPort.indexOf(":");
					if(index!=-1)
						ipAddr = IPPort.substring(0, index);
				}	
				mWifiManager = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
				mWifiLock = mWifiManager.createWifiLock("cPhone_adhoc");
				mWifiLock.acquire();
			}
		}

		mHandler=new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case BEGAIN_LISTEN_SOCKET:
					// The connection type arrives in msg.obj as a boxed Integer, set when the
					// first message is sent below.
					doListen((Integer) msg.obj);
					break;
				case CLIENT_SOCKET_GETTED:
					Socket client = (Socket) msg.obj;
					// Every accepted socket gets its own Controller. mController keeps only the
					// newest one, and that is the one StopService destroys.
					mController = new Controller(mContext, client, screen);
					mController.start();
					break;
				case LISTEN_SOCKET_ERROR:
					sendEmptyMessage(BEGAIN_LISTEN_SOCKET);
					break;
				}
			}
		};

		if(mHandler!=null)
		{
			Message msg = mHandler.obtainMessage(BEGAIN_LISTEN_SOCKET);
			msg.obj = connectionType;
			mHandler.sendMessage(msg);
		}
		return 1;
	}

	/**
	 * Dials out to a PC instead of listening. It returns -1 for an address without a port part,
	 * and 0 otherwise, including when the extras are missing.
	 */
	public int adHocControl(Intent data){
		Bundle b=data.getExtras();
		if(b!=null)
		{
			try{
				IPPort = b.getString(INTENT_PARAM);
				if(screen==null)
					screen=b.getString("screen");
				PcName=b.getString("PcName");
			}catch(Exception e){}
			if(IPPort!=null&&IPPort.length()>1){
				int index = IPPort.indexOf(":");
				if(index==-1||index+1>=IPPort.length()){
					mListenThreadFlag=false;
					return -1;
				}
				ipAddr = IPPort.substring(0, index);
				mWifiManager = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
				mWifiLock = mWifiManager.createWifiLock("cPhone_adhoc");
				mWifiLock.acquire();		
				mHandler=new Handler() {
					public void handleMessage(Message msg) {
						switch(msg.what)
						{
						case BEGAIN_LISTEN_SOCKET:
							doListenEx();
							break;
						case CLIENT_SOCKET_GETTED:
							if(mClientSocket!=null)
							{
								// This reads the field mClientSocket, which mRunnable set before
								// posting the message, not msg.obj.
								mController = new Controller(mContext, mClientSocket, screen);
								mController.start();
							}
							break;
						case LISTEN_SOCKET_ERROR:
							sendEmptyMessage(BEGAIN_LISTEN_SOCKET);
							break;
						}
					}
				};	
				mHandler.sendEmptyMessage(BEGAIN_LISTEN_SOCKET);
			}
		}
		return 0;
	}
	private void doListen(int nConnectionType) {
		if (nConnectionType == ServiceBroadcastReceiver.CONNECTION_USB) {
			ServerRecvThread recv = new ServerRecvThread(SERVER_PORT_USB);
			new Thread(recv).start();

		} else if (nConnectionType == ServiceBroadcastReceiver.CONNECTION_WIFI) {			
			ServerRecvThread recv = new ServerRecvThread(SERVER_PORT_AP);
			new Thread(recv).start();

		} else if (nConnectionType == ServiceBroadcastReceiver.CONNECTION_ADHOC){			
			ServerRecvThread recv = new ServerRecvThread(SERVER_PORT_ADHOC);
			new Thread(recv).start();
		}
	}
	private void doListenEx() {
		mListenThreadFlag = true;	    

		// The thread is kept in mThreadClient so that StopService can interrupt it.
		mThreadClient = new Thread(mRunnable);
		mThreadClient.start();
	}
	public boolean IsListening() {
		return mListenThreadFlag;
	}
	/**
	 * Accepts clients on mServerPort in a daemon thread. For the ad-hoc port, the calling thread
	 * also probes ipAddr until it answers and broadcasts ACT_ADHOC_CONNECT with S_OK or S_FAIL.
	 */
	class ServerRecvThread implements Runnable {
		private int mServerPort = 0;
		public ServerRecvThread(int serverPort) {
			mServerPort = serverPort;
		}
		public void run() {
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					try {
						mServerSocket = new ServerSocket(mServerPort);
						// One ServerSocket serves clients in turn. The loop stops at the first
						// accept failure, including the one caused by StopService closing the
						// socket.
						while(mListenThreadFlag)
						{
							try {
								mClientSocket = mServerSocket.accept();
								Message msg = mHandler.obtainMessage(CLIENT_SOCKET_GETTED, mClientSocket);
								mHandler.sendMessage(msg);

							} catch (IOException e) {
								Log.d("cPhone Service",Thread.currentThread().getName() + "---->" + 
										"serverSocket accept error");
								e.printStackTrace();
								mListenThreadFlag = false;
							}
						}
					} catch (IOException e) {                        
						Log.d("cPhone Service",Thread.currentThread().getName() + "---->" + 
								"serverSocket create error");
						e.printStackTrace();
						mListenThreadFlag = false;
					}
				}
			};
			thread.setDaemon(true);
			thread.start();

			// Probe the ad-hoc port until it answers or the retries run out
			if(mServerPort==SERVER_PORT_ADHOC){
				final String ip=ipAddr;
				// A 1.5 s wait comes before every attempt. count rises on failures 1 to 10, and
				// the 11th failure broadcasts S_FAIL, so giving up takes about 16.5 s.
				int count = 0;
				while (true) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						Intent it = new Intent();
						it.setAction(ACT_ADHOC_CONNECT);
						// A successful connect only confirms that the port answers. The socket is
						// closed at once and S_OK is broadcast.
						Socket socket = new Socket(ip, SERVER_PORT_ADHOC);
						if(socket != null){
							socket.close();
							it.putExtra(EXTRA_ADHOC_CONNECT, STATE_ADHOC_CONNECT_OK);
						}
						mContext.sendBroadcast(it);
						break;

					} catch (Exception e) {
						e.printStackTrace();
						if (count < 10) {
							count++;
						}
						else {
							mListenThreadFlag = false;
							Intent it = new Intent();
							it.setAction(ACT_ADHOC_CONNECT);
							it.putExtra(EXTRA_ADHOC_CONNECT, STATE_ADHOC_CONNECT_FAIL);
							mContext.sendBroadcast(it);
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * Runs on mThreadClient. It connects to ipAddr on the ad-hoc port, posts the socket to
	 * mHandler so that a Controller starts on the Handler's thread, and broadcasts S_OK. A connect
	 * failure clears the flag and broadcasts S_FAIL.
	 */
	private Runnable mRunnable = new Runnable()
	{

		public void run()
		{
			try{
				mClientSocket = new Socket(ipAddr,SERVER_PORT_ADHOC);
				if(mClientSocket!=null)
				{
					Message msg = mHandler.obtainMessage(CLIENT_SOCKET_GETTED);
					msg.obj=mClientSocket;
					mHandler.sendMessage(msg);
					Intent it = new Intent();
					it.setAction(ACT_ADHOC_CONNECT);						
					it.putExtra(EXTRA_ADHOC_CONNECT, STATE_ADHOC_CONNECT_OK);
					mContext.sendBroadcast(it);
				}
				else
				{
					Intent it = new Intent();
					it.setAction(ACT_ADHOC_CONNECT);
					it.putExtra(EXTRA_ADHOC_CONNECT, STATE_ADHOC_CONNECT_FAIL);
					mContext.sendBroadcast(it);
				}
			}catch (Exception e) {
				e.printStackTrace();
				mListenThreadFlag=false;
				Intent it = new Intent();
				it.setAction(ACT_ADHOC_CONNECT);
				it.putExtra(EXTRA_ADHOC_CONNECT, STATE_ADHOC_CONNECT_FAIL);
				mContext.sendBroadcast(it);
			}
		}
	};

}
