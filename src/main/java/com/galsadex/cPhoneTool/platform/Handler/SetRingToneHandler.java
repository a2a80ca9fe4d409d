/*
 * Sets a ringtone, alarm or notification sound from a file path. doCmd strips the first four
 * characters from args[0] to get the path and maps args[1] to a RingtoneManager type and its
 * matching IS_* flag. setRingtoneType then updates or inserts the file's media-store row and makes
 * that URI the default for the chosen type. The result code is written to mBuilder's input param.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;

public class SetRingToneHandler extends BaseHandler implements FactoryHandler {
	public static final String DEFAULT_RING_PATH_PREFIX = "/sdcard/media/audio/";
	private static final String PHONE_RING_TONE = "ringtones";
	private static final String ALARMS = "alarms";
	private static final String SMS_NOTIFICATIONS = "notifications";
	/**
	 * These flags are written into the IS_RINGTONE, IS_ALARM and IS_NOTIFICATION columns; doCmd
	 * sets one of them to true according to the type.
	 */
	boolean bPhoneRingTone = false;
	boolean bAlarm = false;
	boolean bNotification = false;
	int defaultType = 0;

	private Builder mBuilder;
	public SetRingToneHandler(Context context) {
		super();
		mContext = context;
		mBuilder = new Builder();
	}
	

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {

		Log.d("FactoryHandler",
				"*******************    do SET RING TONE cmd    ********************");

		try {
			getApiParams(mBuilder, cmd, inputParam);
			String name = args[0];
			// Drops the first four characters of args[0]; a value shorter than four throws, and
			// the catch below logs it.
			String path = name.substring(4, name.length()).toString();

			String type = args[1];
			File file = null;
			mValues = new ContentValues();

			if (PHONE_RING_TONE.equals(type)) {
				file = new File(path);
				bPhoneRingTone = true;
				defaultType = RingtoneManager.TYPE_RINGTONE;
			} else if (ALARMS.equals(type)) {
				file = new File(path);
				bAlarm = true;
				defaultType = RingtoneManager.TYPE_ALARM;
			} else if (SMS_NOTIFICATIONS.equals(type)) {
				file = new File(path);
				bNotification = true;
				defaultType = RingtoneManager.TYPE_NOTIFICATION;
			} else {
				mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
			}
			// An unrecognised type leaves file null, so the error code ends as NO_FILE_FOUND.
			if (file == null) {
				mBuilder.getInputParam().setErrorCode(Constants.NO_FILE_FOUND);

			} else {
				setRingtoneType(file, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mBuilder;
	}

	@Override
	public int getCmdType() {
		return CMD_SET_RING_TONE;
	}

	@Override
	public boolean needContinue() {
		return false;
	}


	private void setRingtoneType(File file, String type) {

		// Picks the audio table URI for the storage volume the path lies on.
		Uri uri = MediaStore.Audio.Media
				.getContentUriForPath(file.getAbsolutePath());
		String id = null;
		// 127 marks "not set". It becomes 1 if the update throws, and otherwise 0 after the
		// branch.
		byte res = 127;
		mCursor = mContext.getContentResolver().query(uri, null, "_data=?",
				new String[] { file.getAbsolutePath() }, null);
		mValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		mValues.put(MediaStore.MediaColumns.TITLE, file.getName());
		mValues.put(MediaStore.MediaColumns.SIZE, file.length());
		mValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		mValues.put(MediaStore.Audio.Media.IS_RINGTONE, bPhoneRingTone);
		mValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, bNotification);
		mValues.put(MediaStore.Audio.Media.IS_ALARM, bAlarm);
		mValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri newUri;

		// If a row with the same _data path exists, it is updated in place and its URI is built
		// from the first column's value as the id. Otherwise a new row is inserted and the URI
		// that insert returns is used.
		if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
			id = mCursor.getString(0);
			try {
				mContext.getContentResolver().update(uri, mValues, "_data=?",
						new String[] { file.getAbsolutePath() });
			} catch (Exception e) {
				res = 1;
				e.printStackTrace();
			}
			newUri = ContentUris.withAppendedId(uri, Long.valueOf(id));
		} else {
			newUri = mContext.getContentResolver().insert(uri, mValues);

		}
		if(res == 127)
			res = 0;
			
		// Runs in both branches, including after a failed update, with the URI built above.
		RingtoneManager.setActualDefaultRingtoneUri(mContext, defaultType,
				newUri);
		mBuilder.getInputParam().setErrorCode(res);
		mCursor.close();
		// Clearing mValues makes the next call start from empty values.
		mValues.clear();
	}

}
