/*
 * Offers two ways to start an SMS. SendSMS opens the platform compose screen for a fixed recipient
 * with aContent prefilled. SendSMSHide gets the default SmsManager, builds a broadcast
 * PendingIntent for the SMS_SENT action and shows a short toast.
 */
package com.galsadex.cPhoneTool.platform.MmsSms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsTool{
	String strUriInbox="content://sms";
	private Context mContext=null;
	public SmsTool(Context c){
		this.mContext=c;
	}
	public void SendSMS(String aContent){
		Intent iIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:158********"));      
		iIntent.putExtra("sms_body", aContent);      
		mContext.startActivity(iIntent);      
	}
	public void SendSMSHide(String aPhoneNUM,String aContent){
		SmsManager smsManager = SmsManager.getDefault();  
        String aSent="SMS_SENT";
        // With request code 0 and no flags, an existing matching PendingIntent is reused rather
        // than replaced.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(aSent), 0);
        Toast.makeText(mContext, "\u942d\ue15d\u4fca\u95ab\u4f78\u56ad\u93b4\u612c\u59db!!", Toast.LENGTH_SHORT).show();
	}
}
