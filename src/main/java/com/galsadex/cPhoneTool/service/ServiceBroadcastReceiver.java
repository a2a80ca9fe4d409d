/*
 * Starts or stops cPhoneService in response to broadcasts, passing the connection type the service
 * should open as an int extra under CONNECTION_TYPE. The custom start action restarts the service
 * in USB mode and the stop action stops it. A WiFi state change starts the service in WiFi mode
 * once per enable cycle, and the other recognised actions are accepted and ignored.
 */
package com.galsadex.cPhoneTool.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class ServiceBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * The start and stop actions are matched ignoring case; the system actions below use exact
	 * equals.
	 */
	private static String START_ACTION = "NotifyServiceStart";
	private static String STOP_ACTION = "NotifyServiceStop";
    private static String USB_DISCONNECT_ACTION = "android.intent.action.UMS_DISCONNECTED";
	private static String WIFI_STATE_AVILABLE = "android.net.wifi.WIFI_STATE_CHANGED";
	public static String CONNECTION_TYPE = "android.connection.type";
	public static String CLOSE_STATIC_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Values read by cPhoneService.onStartCommand to choose which ConnectionManager to create and
	 * start.
	 */
	public static int CONNECTION_USB = 0x01;
	public static int CONNECTION_BLUETOOTH = 0x02;
	public static int CONNECTION_WIFI = 0x03;
	public static int CONNECTION_RESTART = 0x04;
	public static int CONNECTION_ADHOC = 0x05;
		
	/**
	 * Static, so it survives between broadcasts even when each one reaches a new receiver object;
	 * it is a separate field from cPhoneService.bServiceStarted.
	 */
	public static boolean bServiceStarted = false;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{	
		if (intent != null)
		{   
			String action = intent.getAction();
			
			if (START_ACTION.equalsIgnoreCase(action))
			{				
				// Stops any running instance first, then starts it again with the USB connection
				// type.
				context.stopService(new Intent(context,cPhoneService.class));		
				
				Intent mIntent = new Intent(context, cPhoneService.class);
				
				mIntent.putExtra(CONNECTION_TYPE, CONNECTION_USB);
				
				context.startService(mIntent);
			}
			else if (STOP_ACTION.equalsIgnoreCase(action))
			{
				context.stopService(new Intent(context,cPhoneService.class));
			}
			else if (USB_DISCONNECT_ACTION.equals(action))
			{
				
			}			
			else if (WIFI_STATE_AVILABLE.equals(action))
			{
				// Missing state extras read as 0.
				int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
				
				int pre_wifi_state = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,0);
				
				// Only the ENABLING to ENABLED transition starts the service, and only once until
				// WiFi is reported DISABLED. For example, ENABLING to ENABLED starts it, but a
				// later ENABLED broadcast without a DISABLED in between does not.
				if(wifi_state == WifiManager.WIFI_STATE_ENABLED && pre_wifi_state == WifiManager.WIFI_STATE_ENABLING && !bServiceStarted)
				{
					bServiceStarted = true;
					
					Intent mIntent = new Intent(context, cPhoneService.class);
					
					mIntent.putExtra(CONNECTION_TYPE, CONNECTION_WIFI);
					
					context.startService(mIntent);
				}
				else if (wifi_state == WifiManager.WIFI_STATE_DISABLED)
				{
				    bServiceStarted = false;
				}
				
			}
			else if (CLOSE_STATIC_ACTION.equals(action))
			{
			}
		}
	}
}
