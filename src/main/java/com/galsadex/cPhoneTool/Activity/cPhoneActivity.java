/*
 * Acts as a launcher that shows no lasting screen. With command extra CMD_INSTALL, it opens the
 * system delete prompt for the package named in the value extra and stops. Otherwise it checks
 * whether cPhoneService is among the running services. If it is not, it starts the service with
 * the screen size and pixel format; if it is, it opens MainActivity. In every path it finishes
 * itself.
 */
package com.galsadex.cPhoneTool.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.service.cPhoneService;

import java.util.List;

public class cPhoneActivity extends Activity {

	public static final String TAG_CMD_INSTALL = "Tag_Cmd_Install";
	public static final String TAG_VALUE_INSTALL = "Tag_Value_Install";
	public static final int CMD_INSTALL = 1;
	private String screen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		Bundle bundl = getIntent().getExtras();
		if (bundl != null) {
			// Bundle.getInt returns 0 for a missing key, so extras without this command skip to
			// the normal start.
			int cmd = bundl.getInt(TAG_CMD_INSTALL);
			if (cmd == CMD_INSTALL) {
				String filePath = bundl.getString(TAG_VALUE_INSTALL);
				String uriString = "package:" + filePath;
				Uri packageURI = Uri.parse(uriString);
				// ACTION_DELETE with a "package:" URI asks the system to uninstall that package.
				// FLAG_ACTIVITY_NEW_TASK lets the prompt run in its own task after this activity
				// finishes.
				Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
				return;
			}
		}
		
		ActivityManager mActivityManager =  (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only up to 50 running services are returned, so a service beyond that cap would count as
		// not running.
		List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(50);
		boolean serviceRunning = cPhoneServiceIsStart(mServiceList,"com.galsadex.cPhoneTool.service.cPhoneService");
		
	    //屏幕参数
    	DisplayMetrics dm=new DisplayMetrics();
        Display display=getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int pixelformat=display.getPixelFormat();
        PixelFormat localPixelFormat=new PixelFormat();
        PixelFormat.getPixelFormatInfo(pixelformat,localPixelFormat);
	    // The format is width*height*bitsPerPixel*bytesPerPixel*formatCode. For example, a
	    // 720x1280 display using 32 bits and 4 bytes per pixel with format code f gives
	    // "720*1280*32*4*f".
	    screen = dm.widthPixels + "*" + dm.heightPixels + "*" + localPixelFormat.bitsPerPixel + "*" + localPixelFormat.bytesPerPixel + "*" + pixelformat;
		
		if(serviceRunning == false){
	        Intent intent = new Intent(this, cPhoneService.class);
	        Bundle bundle = new Bundle();
	        // These extras are sent only when the service is started here, never when MainActivity
	        // is opened instead.
	        bundle.putString("param", "0");
	        bundle.putString("screen", screen);
	        intent.putExtras(bundle);
	        startService(intent);
		}else{
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		finish();		
	}
	
	@SuppressLint("ParserError")
	public static boolean cPhoneServiceIsStart(
			List<ActivityManager.RunningServiceInfo> mServiceList, String className) {
		// Each entry's full class name is compared exactly. An empty list returns false, and a
		// null className would throw at equals.
		for (int i = 0; i < mServiceList.size(); i++) {
			if (className.equals(mServiceList.get(i).service.getClassName()) == true) {
				return true;
			}
		}
		return false;	
	}
}
