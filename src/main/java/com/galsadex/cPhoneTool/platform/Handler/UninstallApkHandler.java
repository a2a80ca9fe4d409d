/*
 * Forwards a package-removal request to cPhoneActivity. The first command argument is kept in
 * filePath, wrapped with the command code into an activity PendingIntent, and sent at once. The
 * Bundle carries the path under TAG_VALUE_INSTALL and CMD_INSTALL under TAG_CMD_INSTALL. The
 * Builder comes back untouched, and the command counts as done after one call.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galsadex.cPhoneTool.Activity.cPhoneActivity;
import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public class UninstallApkHandler extends BaseHandler implements FactoryHandler{
	private String filePath;
	public static final String TAG_VALUE_INSTALL="Tag_Value_Install";
	public static final String TAG_CMD_INSTALL="Tag_Cmd_Install";
	public static final int CMD_INSTALL=1;
	public UninstallApkHandler(Context context){
		mContext = context;
		mBuilder = new Builder();
	}
	@Override
	@SuppressLint("ParserError")
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d("FactoryHandler", "*******************    do UNINSTALL APK  cmd    ********************");
		try {
			this.getApiParams(mBuilder, cmd,inputParam);
			 // This must be set before getPendingIntent runs, because that method reads the field
			 // rather than taking a parameter.
			 filePath=mBuilder.getInputParam().getArgs()[0];
			try {
				getPendingIntent().send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mBuilder;
	}

	private PendingIntent getPendingIntent() {
		Intent intent = new Intent();
		intent.setClass(mContext, cPhoneActivity.class);
		// CLEAR_TOP brings an existing cPhoneActivity in the task to the front and closes the
		// activities above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle b=new Bundle();
		b.putString(TAG_VALUE_INSTALL, filePath);
		b.putInt(TAG_CMD_INSTALL, CMD_INSTALL);
		intent.putExtras(b);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
		// intent, so the one sent always carries the latest path.
		return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	@Override
	public int getCmdType() {
		return CMD_UNINSTALL_APK;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	private Builder mBuilder;
}
