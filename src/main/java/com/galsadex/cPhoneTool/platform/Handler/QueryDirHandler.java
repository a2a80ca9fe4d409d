/*
 * Lists the direct entries of the directory named by the first request argument and returns four
 * projected values for each entry: byte length, a kind flag (1 for a directory, 2 for a file, 0
 * for neither), last-modified time as "yyyy-MM-dd HH:mm:ss" text, and name. getApiParams must run
 * first, because it fills args and projection and attaches the request to the shared Builder. Each
 * entry becomes one SingleElement, whose size is recalculated before it is added. The Builder's
 * total size is recalculated last. Listing failures are reported through the error code on the
 * Builder's InputParam.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * query the entries of a directory: size, attribute, modified time, name
 * 
 * */

public class QueryDirHandler extends BaseHandler implements FactoryHandler {
	
	/**
	 * Created once per handler and reused by every doCmd call, so each command writes into the
	 * same Builder object.
	 */
	private Builder mBuilder;

	public QueryDirHandler(Context mContext) {
		this.mContext = mContext;
		
		mBuilder = new Builder(); 
	}

	@Override
	public Builder doCmd(int cmd, InputParam iParam) {
		Log.d("FactoryHandler", "*******************    do QUERY DIR cmd    ********************");
		
		try {
			getApiParams(mBuilder, cmd, iParam);
			
			String dirPath = args[0];
			File file = new File(dirPath);
			File[] f = file.listFiles();
			
			// listFiles returns null when the path is missing, is not a directory or cannot be
			// read. Under /sdcard with mounted storage the code 9 is set. Any other path gets
			// NO_FILE_FOUND. Under /sdcard with storage not mounted, no code is set and an empty
			// listing is returned.
			if(f == null){				
				if(dirPath.startsWith("/sdcard")){
					String state = Environment.getExternalStorageState();
					if(state.equals(Environment.MEDIA_MOUNTED)){
						mBuilder.getInputParam().setErrorCode((byte) 9);
						return mBuilder;
					}
				}
				else{
					mBuilder.getInputParam().setErrorCode(Constants.NO_FILE_FOUND);
					return mBuilder;
				}
			}
			
			if(f != null){
				for (int i = 0;i < f.length; i ++) {
					
					SingleElement mSingleElement = new SingleElement();
					
					// The projection types are read for every entry. A null type array makes doCmd
					// return null instead of the Builder.
					byte[] type = mBuilder.getInputParam().getProjectionType();
					if(null == type) return null;
					
					//save the file size
					mSingleElement.addAtomElement(0, 
							mBuilder.buildAtomElement(type[0], super.projection[0], f[i].length()));
					
					//save the file attribute,directory or file
					long lfileAttribute = 0;
					if(f[i].isDirectory()){
						lfileAttribute = 1;
					}else if(f[i].isFile()){
						lfileAttribute = 2;
					}
					mSingleElement.addAtomElement(1, 
							mBuilder.buildAtomElement(type[1], super.projection[1], lfileAttribute));
						
					//save the file modified time as yyyy-MM-dd HH:mm:ss
					Calendar cal = Calendar.getInstance(); 
					// A new SimpleDateFormat uses the device's default time zone, so a value of 0
					// ms prints as 1970-01-01 00:00:00 only on a device set to UTC.
					long time = f[i].lastModified();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					cal.setTimeInMillis(time);
					String timeString = formatter.format(cal.getTime());
					mSingleElement.addAtomElement(2, 
							mBuilder.buildAtomElement(type[2], super.projection[2], timeString));
					
					//save file name
					mSingleElement.addAtomElement(3, 
							mBuilder.buildAtomElement(type[3], super.projection[3], f[i].getName()));
					
					mSingleElement.reCalculateSize();
					
					// Element indices follow the order listFiles returns, which is not sorted.
					mBuilder.addSingleElement(i, mSingleElement);
					
				}
			}
			
			//total size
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
		return CMD_QUERY_DIR;
	}

}
