/*
 * Sends one SMS and blocks until the platform reports the outcome. doCmd checks the SIM, takes
 * number and text from args and registers the sendMessage receiver for SENT_SMS_ACTION. It then
 * starts the send on a new thread and waits on the static smhSync lock. The receiver, or the
 * thread's catch, stores the result code in mBuilder and calls notifyObject to wake it. On success
 * the message is written to the sent box, and the receiver is unregistered before returning.
 * mBuilder, phone, msg and sentPI are static, so all instances share them.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.galsadex.cPhoneTool.communication.SendPackageHandler;
import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.platform.MmsSms.SmsConsts;

public class SendMessageHandler extends BaseHandler implements FactoryHandler {
	/**
	 * Monitor for the wait/notify handshake between doCmd and the result callbacks.
	 */
	static SendPackageHandler smhSync = new SendPackageHandler();
	public static Builder mBuilder;
	SmsManager sms;
	Intent sentIntent;
	public static String phone;
	public static String msg;
	public static PendingIntent sentPI;
	public String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	public SendMessageHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_NAME_SEND_SMS;
	}

	/**
	 * Only SIM_STATE_READY counts; absent, locked or unknown states all return false.
	 */
	private boolean isSimExist() {
		TelephonyManager mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = false;
		int simState = mTelephonyManager.getSimState();
		switch (simState) {
		case TelephonyManager.SIM_STATE_READY:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	public BroadcastReceiver sendMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code comes from the sent PendingIntent: RESULT_OK maps to SUCCESS, and
			// every other code maps to 3.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				mBuilder.getInputParam().setErrorCode(Constants.SUCCESS);
				break;
			default:
				mBuilder.getInputParam().setErrorCode((byte) 3);
				break;
			}
			notifyObject();
		}
	};

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {

		try {
			getApiParams(mBuilder, cmd, inputParam);
			if (!isSimExist()) {
				// Error code 9 is returned when no SIM is ready, before args are read.
				mBuilder.getInputParam().setErrorCode((byte) 9);
				return mBuilder;
			}
			phone = args[0];
			msg = args[1];
			if (phone != null) {

				if (PhoneNumberUtils.isGlobalPhoneNumber(phone)
						&& (phone.length() > 0)) {

					sms = SmsManager.getDefault();
					sentIntent = new Intent(SENT_SMS_ACTION);
					// sentPI fires the SENT_SMS_ACTION broadcast. The receiver is registered
					// before the send starts, so the result cannot arrive while nobody is
					// listening.
					sentPI = PendingIntent.getBroadcast(mContext, 0,
							sentIntent, 0);
					mContext.registerReceiver(sendMessage, new IntentFilter(
							SENT_SMS_ACTION));
					
					if (sms != null) {
						// the lock is held until wait() starts, so no notify can come before it
						synchronized (smhSync) {
							new Thread() {
								@Override
								public void run() {
									try {
										sms.sendTextMessage(phone, null, msg, sentPI,
												null);
									} catch (Exception e) {
										e.printStackTrace();
										mBuilder.getInputParam().setErrorCode((byte) 3);
										notifyObject();
									}
								}
							}.start();

							try {
								// wait releases smhSync until the receiver or the send thread's
								// catch calls notifyObject.
								smhSync.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (mBuilder.getInputParam().getErrorCode() == Constants.SUCCESS) { // only a sent message goes to the sent box
							ContentValues values = new ContentValues();
							values.put("date", System.currentTimeMillis());
							values.put("read", 0);
							values.put("type", SmsConsts.BasedSmsColums.MESSAGE_TYPE_SENT);
							values.put("address", phone);
							values.put("body", msg);
							mContext.getContentResolver().insert(
									Uri.parse("content://sms/sent"), values);
						}
					}
					mContext.unregisterReceiver(sendMessage);
				} else {
					// A number that fails the global-number check gets code 3 without any send.
					mBuilder.getInputParam().setErrorCode((byte) 3);
				}
			} else {
				mBuilder.getInputParam().setErrorCode((byte) 3);
			}
		} catch (Exception e) {
			mBuilder.getInputParam().setErrorCode((byte) 3);
			e.printStackTrace();
		}
		return mBuilder;
	}

	/**
	 * Wakes the thread waiting in doCmd; Object.notify requires holding the smhSync lock.
	 */
	public void notifyObject() {
		if (smhSync != null) {
			synchronized (smhSync) {
				smhSync.notify();
			}
		}
	}

	@Override
	public boolean needContinue() {
		return false;
	}

}
