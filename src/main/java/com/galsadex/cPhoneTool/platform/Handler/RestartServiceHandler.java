/*
 * Restarts the phone-side connection by broadcasting a "connect" action and then starting
 * cPhoneService with CONNECTION_TYPE set to CONNECTION_RESTART. doCmd returns null, so this
 * command produces no Builder response.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.service.cPhoneService;

/***
 *  Stop and restart the PC tools connect to the phone
 * 
 * */

public class RestartServiceHandler extends BaseHandler implements FactoryHandler {
	/**
	 * The Intent extra key and value sent to cPhoneService. Both are mutable statics, so changing
	 * either one alters every later restart.
	 */
	public static String CONNECTION_TYPE = "android.connection.type";
	public static int CONNECTION_RESTART = 4;

	public RestartServiceHandler(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public Builder doCmd(int cmd, InputParam iParam) {
		Log.d("FactoryHandler", "*******************    do INSTALL APK cmd    ********************");
		
		try {
			Intent intent = new Intent();
			intent.setAction("connect");
			// The broadcast is sent before the service is started, and Context.sendBroadcast
			// returns without waiting for receivers.
			mContext.sendBroadcast(intent);
			Intent iUsbIntent = new Intent(mContext, cPhoneService.class);
			iUsbIntent.putExtra(CONNECTION_TYPE, CONNECTION_RESTART);
			mContext.startService(iUsbIntent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	@Override
	public int getCmdType() {
		return CMD_RESTART_SERVICE;
	}
	
}
