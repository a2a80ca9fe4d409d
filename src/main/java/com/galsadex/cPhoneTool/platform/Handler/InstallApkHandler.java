/*
 * Launches the system package installer for the APK path in args[0]. It sends an ACTION_VIEW
 * intent with a file URI and the package-archive MIME type. The method returns once the activity
 * is started, so the response says nothing about whether installation happened. Failures are only
 * printed.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public class InstallApkHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public InstallApkHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_INSTALL_APK;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d(TAG, "*******************    do INSTALL APK cmd    ********************");
		try {
			getApiParams(mBuilder, cmd, inputParam);
			String[] path = mBuilder.getInputParam().getArgs();

			String filename = path[0];
			System.out.print(filename);
			Uri uri = Uri.parse("file://" + filename);
			// 执行安装工作
			Intent intent = new Intent();
			// The handler holds only a plain Context, and starting an activity from a non-Activity
			// context requires FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

}
