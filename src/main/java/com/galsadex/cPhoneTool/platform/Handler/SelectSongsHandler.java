/*
 * Lists songs from the device media store as Builder elements. doCmd loads the request into
 * mBuilder and calls getExternalAudio only when external storage is mounted. getExternalAudio
 * queries MP3 and WMA rows, drops rows whose file is no longer on disk and appends one nine-slot
 * element per remaining row at a running index. saveMediaEntry is a separate path that writes a
 * new audio row into the media store from a file path, reading the duration by preparing a
 * MediaPlayer. All results go into the one Builder created in the constructor.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;
import java.io.IOException;

public class SelectSongsHandler extends BaseHandler implements FactoryHandler {


	public static final String TAG = "SelectSongsHandler";
	private ContentResolver contentResolver;
	private ContentValues values;
	File file;
	/**
	 * Running element index; it is reset to 0 only once the query returns at least one row.
	 */
	private int SongsNum = 0;
	private Builder mBuilder;

	public SelectSongsHandler(Context context) {
		super();
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam Req) {
		Log.d(TAG,
				"*******************    do list pic Cmd    ********************");
		getApiParams(mBuilder, cmd, Req);
		
		 // A null path means storage is not mounted, and the Builder is returned with no song rows
		 // added.
		 String path = getSDPath();
		   if(path == null)
		   {
			   return mBuilder;
		   } else
		   {
			   // The return value is not used; getExternalAudio fills mBuilder directly.
			   getExternalAudio();
		   }
		    return mBuilder;
 
	}
	

	
	/**
	 * Returns the external storage root when its state is MEDIA_MOUNTED, otherwise null.
	 */
	public String getSDPath() 
	{
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED );   //判断sd卡是否存在
		if(sdCardExist)   //获取根目录
		{
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	@Override
	public int getCmdType() {
		return CMD_LIST_MUSIC;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	/**
	 * The duration comes from a prepared MediaPlayer, in milliseconds. Artist, album and year are
	 * stored as the fixed text "<unknow>", and the MIME type is always "audio/mpeg". The row _ID
	 * is the path's String.hashCode(), so the same path always gives the same id. Returns the URI
	 * from ContentResolver.insert.
	 */
	public Uri saveMediaEntry(String audioPath, String title,
			String displayName, String description, long dateTaken,
			int orientation, Location loc) {
		try {
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(audioPath);
				mp.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 播放时长单位为毫秒
			String duration = String.valueOf(mp.getDuration());
			// Releases the player once the duration is read, freeing its native resources.
			mp.release();

			values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, title);
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
			values.put(MediaStore.Audio.Media.DURATION, duration);
			values.put(MediaStore.Audio.Media.ARTIST, "<unknow>");
			values.put(MediaStore.Audio.Media.ALBUM, "<unknow>");
			values.put(MediaStore.Audio.Media.YEAR, "<unknow>");
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
			File f = new File(audioPath);
			values.put(MediaStore.Audio.Media._ID, audioPath.hashCode());
			values.put(MediaStore.Audio.Media.SIZE, f.length());

			values.put(MediaStore.Audio.Media.DATA, audioPath);
			contentResolver = mContext.getContentResolver();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	private Builder getExternalAudio() {
		Cursor cursor = null;
		try {
			// The trailing numbers give each column's cursor index, and the getString and getLong
			// calls below depend on them. Reordering the projection means changing those indexes
			// too.
			cursor = mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.AudioColumns._ID, //0
							MediaStore.Audio.AudioColumns.SIZE, //1
							MediaStore.Audio.AudioColumns.DURATION, //2
							MediaStore.Audio.AudioColumns.DISPLAY_NAME, //3
							MediaStore.Audio.AudioColumns.DATA, //4
							MediaStore.Audio.AudioColumns.ARTIST, //5
							MediaStore.Audio.AudioColumns.ALBUM, //6
							MediaStore.Audio.AudioColumns.TITLE, //7
							MediaStore.Audio.AudioColumns.YEAR, //8
							MediaStore.Audio.AudioColumns.MIME_TYPE }, //9
					MediaStore.Audio.AudioColumns.MIME_TYPE
							+ "=? or " + MediaStore.Audio.AudioColumns.MIME_TYPE
							+ "=?",
					new String[] { "audio/mpeg", "audio/x-ms-wma" }, null);

			// An empty result returns early, leaving SongsNum and the Builder's size as they were.
			if(!cursor.moveToFirst())
			{
				cursor.close();
				return mBuilder;
			}
			SongsNum = 0;
			
			do {
				SingleElement mSingleElement = new SingleElement();
				byte[] type = mBuilder.getInputParam().getProjectionType();
				// Returns null from this method only; doCmd ignores that value and still returns
				// mBuilder.
				if (type == null)
					return null;
				
				File f = new File(cursor.getString(4));
				// Inside a do-while, continue jumps to moveToNext, so a row whose file is gone is
				// skipped and uses no index.
				if(!f.exists())
					continue;

				// Slot 0 is the size of the file on disk, not the value of the SIZE column.
				mSingleElement.addAtomElement(0, mBuilder.buildAtomElement(
						type[0], projection[0], f.length()));

				// DURATION is in milliseconds, and dividing by 1000 gives seconds: 3725000 becomes
				// 3725, which formats as "1:02:05".
				String duration = DateUtils.formatElapsedTime(cursor.getLong(2) / 1000);

				mSingleElement.addAtomElement(1, mBuilder.buildAtomElement(
						type[1], projection[1], duration));

				// Slots 2 to 8 take display name, path, artist, album, title, year and MIME type,
				// which are cursor columns 3 through 9 in order.
				mSingleElement.addAtomElement(2, mBuilder.buildAtomElement(
						type[2], projection[2], cursor.getString(3)));

				mSingleElement.addAtomElement(3, mBuilder.buildAtomElement(
						type[3], projection[3], cursor.getString(4)));

				mSingleElement.addAtomElement(4, mBuilder.buildAtomElement(
						type[4], projection[4], cursor.getString(5)));

				mSingleElement.addAtomElement(5, mBuilder.buildAtomElement(
						type[5], projection[5], cursor.getString(6)));

				mSingleElement.addAtomElement(6, mBuilder.buildAtomElement(
						type[6], projection[6], cursor.getString(7)));
				
				mSingleElement.addAtomElement(7, mBuilder.buildAtomElement(
						type[7], projection[7],cursor.getString(8)));
				
				mSingleElement.addAtomElement(8, mBuilder.buildAtomElement(
				 				type[8], projection[8], cursor.getString(9)));
				
				mSingleElement.reCalculateSize();
				mBuilder.addSingleElement(SongsNum++, mSingleElement);
				
			} while (cursor.moveToNext());
			cursor.close();
			mBuilder.reCalculateSize();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on every exit, including an exception and the early return when
			// the types are null.
			if (cursor != null)
				cursor.close();
		}
		return mBuilder;
	}
}
