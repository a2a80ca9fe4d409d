/*
 * Shows the about screen: it reads this package's version name from the package manager, shows it
 * after a localized label, and goes back to MainActivity and closes itself when the return image
 * or the Back key is pressed.
 */
package com.galsadex.cPhoneTool.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsadex.cPhoneTool.R;

public class AboutActivity extends Activity {
  private ImageView imageReturn;
  private TextView tv;
  @Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.cphone_about);
	
	tv=(TextView) findViewById(R.id.textView3);
	// May be null if the package lookup fails, so the label is then followed by the text "null".
	String version=getVersion();
	tv.setText(getString(R.string.Version)+version);
	
	imageReturn=(ImageView) findViewById(R.id.imageReturn);
	imageReturn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View V) {
			Intent intent=new Intent(AboutActivity.this, MainActivity.class);
			AboutActivity.this. startActivity(intent);
			AboutActivity.this.finish();
		}
	});
}

/*返回键回到主界面*/
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The repeat count of zero means only the first event of a held Back key restarts
	// MainActivity. All keys return false.
	if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
		Intent intent=new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	return false;
}
	
/*获得版本名字*/		
public String getVersion() {  
	String version = null;
	PackageInfo packageInfo;  
	try {  
		// Uses a fixed package name with flags 0. Any failure is only printed and leaves the
		// version null.
		packageInfo = getPackageManager().getPackageInfo("com.galsadex.cPhoneTool", 0);  
		version = packageInfo.versionName;  
	} catch (Exception e) {  

		e.printStackTrace();  
	}  
	return version;  
}  
}
