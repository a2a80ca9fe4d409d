/*
 * Answers the app list command with one element per installed package whose application is not
 * flagged as a system app. Each element has five fields: label, package name, version name, APK
 * path and APK size in bytes. They are typed by the request's projection types in that order.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;
import java.util.List;

/**
 * list the installed apps that are not system apps: label, package name, version name, apk path,
 * apk size
 * */

public class QueryApkHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public QueryApkHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d("FactoryHandler", "*******************    do QUERY APK cmd    ********************");
		try {
			getApiParams(mBuilder, cmd, inputParam);

			byte[] type = mBuilder.getInputParam().getProjectionType();
			// Without projection types no field can be typed, so no builder is returned.
			if (null == type) return null;

			PackageManager pm = mContext.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for (PackageInfo info : packages) {
				ApplicationInfo app = info.applicationInfo;
				// FLAG_SYSTEM is tested as a bit, so updated system apps, which keep the flag, are
				// left out too.
				if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;
				}
				String apkPath = app.sourceDir;
				// File.length gives 0 for a missing file, and a null path also counts as 0.
				long apkSize = apkPath == null ? 0 : new File(apkPath).length();

				SingleElement mSingleElement = new SingleElement();
				mSingleElement.addAtomElement(0,
						mBuilder.buildAtomElement(type[0], projection[0], app.loadLabel(pm).toString()));
				mSingleElement.addAtomElement(1,
						mBuilder.buildAtomElement(type[1], projection[1], info.packageName));
				mSingleElement.addAtomElement(2,
						mBuilder.buildAtomElement(type[2], projection[2], info.versionName));
				mSingleElement.addAtomElement(3,
						mBuilder.buildAtomElement(type[3], projection[3], apkPath));
				mSingleElement.addAtomElement(4,
						mBuilder.buildAtomElement(type[4], projection[4], apkSize));
				// Sizes are recalculated once the fields are in place: each element first, then
				// the builder after the loop.
				mSingleElement.reCalculateSize();
				mBuilder.addSingleElement(mSingleElement);
			}
			mBuilder.reCalculateSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	@Override
	public int getCmdType() {
		return CMD_QUERY_APK;
	}
}
