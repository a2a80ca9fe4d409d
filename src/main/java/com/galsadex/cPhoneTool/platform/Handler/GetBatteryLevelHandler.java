/*
 * Answers the battery-level command with a percentage. A receiver for the sticky
 * ACTION_BATTERY_CHANGED broadcast, registered at construction, keeps that percentage current. The
 * receiver writes level and doCmd only reads it, so the reply reflects the last broadcast
 * received.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public class GetBatteryLevelHandler extends BaseHandler implements FactoryHandler {
	private Builder mBuilder;

	/**
	 * Holds 0 until the first broadcast arrives. It is -1 when the broadcast lacks a usable level
	 * or scale.
	 */
	private int level;

	public GetBatteryLevelHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		mContext.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	public BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			level = -1;
			if (rawLevel >= 0 && scale > 0) {
				// The level is scaled to 0–100 with integer division. For example, rawLevel 37 and
				// scale 50 give 3700 / 50 = 74.
				level = (rawLevel * 100) / scale;
			}
		}
	};

	@Override
	public int getCmdType() {
		return CMD_GET_BATTERY_LEVEL;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d(TAG, "*******************    do QUERY PHONE INFO cmd    ********************");
		getApiParams(mBuilder, cmd, inputParam);

		// The value is sent as a one-element string row under the request's projection.
		String[] ret = { Long.toString(level) };

		mSingleElement = mBuilder.buildSingleElement(mBuilder.getInputParam().getProjection(), ret);
		mBuilder.addSingleElement(mSingleElement);
		mBuilder.reCalculateSize();

		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

}
