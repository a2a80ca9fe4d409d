/*
 * Lists videos from the media store as Builder elements, each with a JPEG thumbnail when one can
 * be found. doCmd loads the request into mBuilder and calls getExternalVideo when external storage
 * is mounted. getExternalVideo walks every video row and skips those whose file is missing. For
 * each remaining row it looks up the thumbnail by video id and appends a nine-slot element at a
 * running index. picPath is shared across rows and reset before each thumbnail lookup.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SelectVideoHandler extends BaseHandler implements FactoryHandler {

	public static final String TAG = "SelectSongsHandler";
	private ContentResolver contentResolver;
	private ContentValues values;
	File file;
	/**
	 * Thumbnail file path for the row currently being built.
	 */
	private String picPath;
	private int VideosNum = 0;
	private Builder mBuilder;

	public SelectVideoHandler(Context context) {
		super();
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam Req) {
		Log.d(TAG,
				"*******************    do list pic Cmd    ********************");
		getApiParams(mBuilder, cmd, Req);
		
		 String path = getSDPath();
		   if(path == null)
		   {
			   return mBuilder;
		   } else
		   {
		    getExternalVideo();
		   }
		   return mBuilder;
		 
	}

	public String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) // 获取根目录
		{
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	@Override
	public int getCmdType() {
		return CMD_SELECT_VIDEO;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	private Builder getExternalVideo() {
		Cursor cursor = null;
		try {
			// No selection is given, so every video row is read. The index comments give the
			// cursor positions used below. DISPLAY_NAME comes from MediaColumns, so the Audio
			// constant names the same column.
			cursor = mContext.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { 
								MediaStore.Video.VideoColumns._ID/*0*/, 
							   MediaStore.Video.VideoColumns.SIZE/*1*/,
							   MediaStore.Video.VideoColumns.DURATION/*2*/,
				  			   MediaStore.Audio.AudioColumns.DISPLAY_NAME,/*3*/
				  			   MediaStore.Video.VideoColumns.DATA,/*4*/
				  			   MediaStore.Video.VideoColumns.ARTIST,/*5*/
				  			   MediaStore.Video.VideoColumns.ALBUM,/*6*/
				  			   MediaStore.Video.VideoColumns.TITLE,/*7*/
				  			   MediaStore.Video.VideoColumns.MIME_TYPE/*8*/ },
					null, null, null);
			
			if(!cursor.moveToFirst())
			{
				cursor.close();
				return mBuilder;
			}
			VideosNum =0;
			do {
				SingleElement mSingleElement = new SingleElement();
				byte[] type = mBuilder.getInputParam().getProjectionType();
				if (type == null)
					return null;
				
				File f = new File(cursor.getString(4));
				// Inside a do-while, continue moves on through moveToNext, so a missing file takes
				// no index.
				if(!f.exists())
					continue;
				
				String[] thumbColumns = new String[] {
			        MediaStore.Video.Thumbnails.DATA,
			        MediaStore.Video.Thumbnails.VIDEO_ID };
				// This id selects the thumbnail rows whose VIDEO_ID matches; only the first
				// match's DATA path is used.
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
			 
				
				String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
				String[] selectionArgs = new String[] { id + "" };
				Cursor cur = mContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,  selection, selectionArgs, null);
				// a video without a thumbnail row is listed too, with the text fallback below
				picPath = null;
				if(cur.moveToFirst())
				{
					int picIdx = cur.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
					picPath = cur.getString(picIdx);
				}
				cur.close();

				// If no thumbnail path was found or the file cannot be decoded, bitmap is null and
				// the text fallback below is used.
				Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(picPath);
				ByteArrayOutputStream bos = null;
				 if(bitmap != null)
				 { 
					  bos = new ByteArrayOutputStream(); 
					  // Encodes the thumbnail as JPEG at quality 50; these bytes go into slot 7.
					  bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos); 

				 } 

				// Slot 0 is the size of the file on disk, not the SIZE column.
				mSingleElement.addAtomElement(0, mBuilder.buildAtomElement(
						type[0], projection[0], f.length()));

				// Milliseconds become seconds before formatting: 3725000 becomes 3725, which
				// formats as "1:02:05".
				String duration = DateUtils.formatElapsedTime(cursor.getLong(2) / 1000);
				mSingleElement.addAtomElement(1, mBuilder.buildAtomElement(
						type[1], projection[1], duration));

				// Slots 2 to 6 take display name, path, artist, album and title from cursor
				// columns 3 to 7.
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

				 if(bitmap != null)
				 { 
					 mSingleElement.addAtomElement(7, mBuilder.buildAtomElement(
							type[7], projection[7], bos.toByteArray() ));
				 }else
				 {
					 // Without a thumbnail, slot 7 holds the fixed text "Video_path" instead of
					 // bytes, so readers must accept either form.
					 mSingleElement.addAtomElement(7, mBuilder.buildAtomElement(
							type[7], projection[7], "Video_path"));
				 }
				// Slot 8 is the MIME type from cursor column 8.
				mSingleElement.addAtomElement(8, mBuilder.buildAtomElement(
						type[8], projection[8], cursor.getString(8)));

				mSingleElement.reCalculateSize();
				mBuilder.addSingleElement(VideosNum++, mSingleElement);

			} while (cursor.moveToNext());
			cursor.close();
			mBuilder.reCalculateSize();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on every exit, including an exception and the early null return.
			if (cursor != null)
				cursor.close();
		}
		
		return mBuilder;
	}
}
