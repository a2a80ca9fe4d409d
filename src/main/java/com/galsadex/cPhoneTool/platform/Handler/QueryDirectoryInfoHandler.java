/*
 * Reports the total size of the directory tree named by the first request argument, as one element
 * whose single projected value is the summed byte length. getFileDir walks the tree recursively
 * and adds into the totalLength field. For that reason doCmd resets the field before the walk and
 * reads it afterwards, so the walk and the field are shared per handler instance rather than per
 * call.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;
import java.io.FileInputStream;

public class QueryDirectoryInfoHandler extends BaseHandler implements FactoryHandler {

	public static final String TAG = "SelectSongsHandler";
	/**
	 * Counts every entry visited, across all walks; doCmd never resets it.
	 */
	private int fileCount = 0;
	private long totalLength = 0;
	File file;
	private String path;
	private FileInputStream fis;
	private Builder mBuilder;


	public QueryDirectoryInfoHandler(Context mContext) {
		this.mContext = mContext;
		mBuilder = new Builder(); 
	}

	@Override
	public Builder doCmd(int cmd, InputParam iParam) {
		Log.d(TAG, "*******************    do list pic Cmd    ********************");

		try {
			getApiParams(mBuilder, cmd, iParam);
			path = args[0];
			totalLength = 0;
			getFileDir(path);
			System.out.println("size" + totalLength);
			
			SingleElement mSingleElement = new SingleElement();
			byte[] type = mBuilder.getInputParam().getProjectionType();
			// A null projection type array makes doCmd return null instead of the Builder.
			if(null == type) return null;
			mSingleElement.addAtomElement(0, 
					mBuilder.buildAtomElement(type[0], super.projection[0], totalLength));
			mBuilder.addSingleElement(0, mSingleElement);
			mBuilder.reCalculateSize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mBuilder;
	}

	/**
	 * Returns the external storage root as text when storage is in the MEDIA_MOUNTED state.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir.toString();

	}

	// recursively adds the sizes of all entries below strPath to totalLength
	private void getFileDir(String strPath) {
		// Subdirectories are summed first, then every entry at this level adds its own length(),
		// directories included. For example, a folder holding a 100-byte file and a subfolder
		// (length 4096) that contains a 50-byte file gives 50 + 100 + 4096 = 4246.
		file = new File(strPath);
		File[] files = file.listFiles();
		if(files == null)
		{
			totalLength = totalLength;
		}
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					getFileDir(files[i].getPath());
				}
			}
			for (int i = 0; i < files.length; i++) {
				fileCount++;
				totalLength += files[i].length();
			}
		}
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	@Override
	public int getCmdType() {
		return CMD_DIRECTORY_INFO;
	}
}
