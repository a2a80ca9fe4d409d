/*
 * Renames one file using key/value pairs sent with the request: getSelection supplies the keys and
 * getArgs the values, paired by index. The ExistingFileName and NewFileName values become the
 * source and destination paths for File.renameTo. The outcome is reported only through the error
 * code: SUCCESS, RENAME_FILE_FAILED when renameTo returns false, or GENERAL_FAILED when the arrays
 * differ in length or the source does not exist.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;

/**
 * modify the file name
 * 
 * */
public class RenameFileHandler extends BaseHandler implements FactoryHandler {
		
	public static final String OVER_WRITE		= "OverWrite";
	public static final String EXIST_FILE_NAME	= "ExistingFileName";
	public static final String NEW_FILE_NAME	= "NewFileName";
	private Builder mBuilder;

	public RenameFileHandler(Context mContext) {
		this.mContext = mContext;
		mBuilder = new Builder(); 
	}

	@Override
	public Builder doCmd(int cmd, InputParam iParam) {
		Log.d("FactoryHandler", "*******************    do RENAME FILE cmd    ********************");
		try {
			getApiParams(mBuilder, cmd, iParam);
			
			String[] keyStrings = mBuilder.getInputParam().getSelection();
			String[] valueStrings = mBuilder.getInputParam().getArgs();
			
			ContentValues values = null;
			
			// Keys and values are paired only when both arrays have the same length. A repeated
			// key keeps its last value, because ContentValues.put replaces.
			if(keyStrings.length == valueStrings.length){
				values = new ContentValues(keyStrings.length);
				for (int i = 0; i < valueStrings.length; i ++) {
					values.put(keyStrings[i], valueStrings[i]);
				}
			}
			
			if(null != values){
				// If ExistingFileName or NewFileName is missing, getAsString yields null and new
				// File(null) throws. The catch prints that exception without this method setting
				// an error code.
				File oldfile = new File(values.getAsString(EXIST_FILE_NAME));
				File newFile = new File(values.getAsString(NEW_FILE_NAME));
				if (oldfile != null && oldfile.exists() && newFile != null) {
					// renameTo reports failure only by returning false, with no reason given.
					if (oldfile.renameTo(newFile)) {
						mBuilder.getInputParam().setErrorCode(Constants.SUCCESS);
					} else {
						mBuilder.getInputParam().setErrorCode(Constants.RENAME_FILE_FAILED);
					}
				} else {
					mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
				}
			} else {
				mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
			}
			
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
		return CMD_RENAME_FILE;
	}
	
}
