/*
 * Runs as a foreground service that answers UDP discovery requests and opens the connection each
 * start intent asks for. onCreate posts an ongoing notification and starts a thread listening on
 * UDP port ap_port. When that thread sees the identify code, it replies with the device model and
 * starts this service in WiFi mode. onStartCommand reads the CONNECTION_TYPE extra and lazily
 * creates and starts one of three ConnectionManagers (WiFi, USB or ADHOC), skipping any that is
 * already listening. onDestroy ends the discovery loop, cancels the notification and stops every
 * connection that was created.
 */
package com.galsadex.cPhoneTool.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.galsadex.cPhoneTool.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class cPhoneService extends Service
{
	public static final String TAG = "cPhone Service";
	private static final int ONGOIN_NOTIFICATION = 1;
	/**
	 * Set in onCreate and cleared in onDestroy; the discovery loop runs only while it is true.
	 */
	public static boolean bServiceStarted = false;
	/**
	 * Assigned only by the NetstateReceiver constructor and shared by all its instances.
	 */
	private static Handler mHandler = null;
	/**
	 * Static, so the screen value from the first start intent that carries one is kept for the
	 * process and handed to every ConnectionManager created later.
	 */
	private static String screen;
	
	private Controller mController;
	private Context mContext;
	private NotificationManager nManager;
	
	/**
	 * Each one is created on the first request for its type and reused for the life of this
	 * service instance.
	 */
	ConnectionManager connectAP;
	ConnectionManager connectUSB;
	ConnectionManager connectADHOC;
	
	private static final String ACT_ADHOC_DISCONN = "adhoc_disconn";
	
	public static final  int IS_CONNECTED = 5;
	public static final  int IS_NOT_CONNECTED = 6;
	
	/**
	 * The same port is used for listening and as the destination of the reply.
	 */
	private final int ap_port = 5678;
	private DatagramSocket ap_ds = null;
	private final String IDENTIFY_CODE = "16DE7DCF-F61C-49fe-B4D2-8B707030ADDA";
	
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onCreate()
	{
		super.onCreate();        
        
        mContext = getApplicationContext();
        
		nManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.icon,TAG,System.currentTimeMillis());
		
        // Any failure while building or posting the notification is swallowed so the service still
        // starts.
        try
        {
        	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,null, 0);
            notification.setLatestEventInfo(this,TAG,TAG + " started",contentIntent);
            nManager.notify(ONGOIN_NOTIFICATION,notification);
        }
        catch (Exception e)
        {

        }
        
        setForeground(true);
        
        bServiceStarted = true;

        new Thread(new Runnable() {

			public void run() 
			{
				// Allocated once and reused for every packet; datagrams longer than 1024 bytes are
				// cut to fit it.
				byte []recvbuf = new byte[1024];
				
				try {
					ap_ds = new DatagramSocket(ap_port);
					ap_ds.setReuseAddress(true);
					ap_ds.setBroadcast(true);
					
					// onDestroy clears this flag and closes the socket. The close makes the
					// blocked receive throw, which leaves the loop through the catch and finally
					// blocks.
					while(bServiceStarted)
					{
						DatagramPacket dp = new DatagramPacket(recvbuf, recvbuf.length);
						
						ap_ds.receive(dp);
						
						// Only the first bytes, up to the code's length, are compared after
						// decoding with the platform charset. Extra trailing bytes therefore still
						// match, while a shorter packet never does.
						String code = new String(recvbuf, 0 ,Math.min(dp.getLength(), IDENTIFY_CODE.length()));

						if (code.equals(IDENTIFY_CODE))
						{
							String model = Build.MODEL;
							byte []sendbuf = model.getBytes();
							// The reply goes to the address in the cphone.broadcast system
							// property, or to the default given here, not to the sender of the
							// request.
							InetAddress client_addr = InetAddress.getByName(System.getProperty("cphone.broadcast", "255.255.255.255"));
							DatagramPacket send_dp = new DatagramPacket(sendbuf, sendbuf.length, client_addr, ap_port);
							ap_ds.send(send_dp);					

							//收到客户端的识别码后广播回复本机型号，
							//并以WiFi方式启动服务等待客户端的连接。
							Intent startService = new Intent(mContext,cPhoneService.class);
							startService.putExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, ServiceBroadcastReceiver.CONNECTION_WIFI);
							// Every matching request sends another start command; onStartCommand
							// starts the WiFi listener only if it is not already listening.
							startService(startService);
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (ap_ds != null )
					{
						ap_ds.close();
					}
				}
			}        	
        }
        ).start();
	}


	@Override
	public void onDestroy()
	{
		// Closing the socket and clearing the flag first lets the discovery thread leave its
		// blocking receive and exit.
		if(ap_ds != null )
		{
			ap_ds.close();
			ap_ds = null;
		}
		bServiceStarted = false;
		if(mController != null)
		{
			mController.destroy();
			mController = null;
		}
		
		if(nManager != null)
		{
			nManager.cancel(ONGOIN_NOTIFICATION);
			nManager = null;
		}
		if (connectAP!= null)
		{
			connectAP.StopService(ServiceBroadcastReceiver.CONNECTION_WIFI);
		}
		if (connectUSB != null)
		{
			connectUSB.StopService(ServiceBroadcastReceiver.CONNECTION_USB);
		}
		if (connectADHOC != null)
		{
			connectADHOC.StopService(ServiceBroadcastReceiver.CONNECTION_ADHOC);
		}
		super.onDestroy();
	}

	
	/**
	 * Posts IS_CONNECTED or IS_NOT_CONNECTED to the static mHandler on each broadcast, depending
	 * only on whether the WiFi network is connected.
	 */
	private class NetstateReceiver extends BroadcastReceiver
	{
		private NetstateReceiver mReceiver;
		
		private Activity mAct;
		
		public NetstateReceiver(Handler handler, Activity act)
		{
			mHandler = handler;
			mAct= act;
			if(mReceiver == null)
			{
				mReceiver = new NetstateReceiver();
			}
			
		}
		
		private NetstateReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(!netInfo.isConnected())
			{
				mHandler.sendEmptyMessage(IS_NOT_CONNECTED);
			}
			else
			{
				mHandler.sendEmptyMessage(IS_CONNECTED);
			}	
		}
	}
    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        Log.d(TAG,"  onBind");       
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent != null)
    	{
    		// The screen extra is read only while screen is still null, so later intents cannot
    		// change it.
    		if(screen == null)
    		{
	    		Bundle bundle = intent.getExtras();
	    		if(bundle != null)
	    		{
	    			try
	            	{
	            		screen = bundle.getString("screen");
	            	}
	            	catch (Exception e)
	            	{
	            		
	            	}
	    		}
    		}
    		
    		// A missing extra gives -1, which falls through to the final branch and is handled as
    		// an ADHOC request.
    		int nConnectionType = intent.getIntExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, -1);
    		
    		if (nConnectionType == ServiceBroadcastReceiver.CONNECTION_WIFI)
			{
                if (connectAP == null)
                {
                	connectAP = new ConnectionManager(mContext, ServiceBroadcastReceiver.CONNECTION_WIFI,screen);
                }

                if (!connectAP.IsListening())
                {
                	connectAP.StartService(ServiceBroadcastReceiver.CONNECTION_WIFI,intent);
                }
			}
    		else if (nConnectionType == ServiceBroadcastReceiver.CONNECTION_USB)
    		{
                if (connectUSB == null)
                {
                    connectUSB = new ConnectionManager(mContext,ServiceBroadcastReceiver.CONNECTION_USB,screen);
                }
                if (!connectUSB.IsListening())
                {
                    connectUSB.StartService(ServiceBroadcastReceiver.CONNECTION_USB,intent);
                }
            }
    		else if (nConnectionType == ServiceBroadcastReceiver.CONNECTION_RESTART )
    		{
    			
    		}
    		else
			{
				//按 "param" 参数断开或开启 ADHOC 连接的监听
			    Bundle bundle = intent.getExtras();
		        if(bundle != null)
		        {
                    String param = bundle.getString("param");
                    // A missing param, or one of length 0 or 1, is ignored entirely.
                    if(param != null && param.length() > 1)
                    {
    			        if (param.equals(ACT_ADHOC_DISCONN))
    			        {
    			            if (connectADHOC != null)
    			            {
    			            	connectADHOC.StopService(ServiceBroadcastReceiver.CONNECTION_ADHOC);
    			            }
    			        }
    			        else
    			        {
    			        	if (connectADHOC == null)
    			        	{
    			        		connectADHOC = new ConnectionManager(mContext, ServiceBroadcastReceiver.CONNECTION_ADHOC,screen);
    			        	}
    			        	if (!connectADHOC.IsListening())
    			        	{
    			        		connectADHOC.StartService(ServiceBroadcastReceiver.CONNECTION_ADHOC,intent);
    			        	}
    			        }
                    }
		        }
			}
    	}

        // START_STICKY asks the system to recreate the service after it is killed, which can
        // deliver a null intent; the null check at the top skips that case.
        return START_STICKY;
    }
}
