/*
 * Creates the directory named by args[0], along with any missing parents. It reports SUCCESS,
 * CREATE_DIR_FAILED when mkdirs returns false, or GENERAL_FAILED when the path already exists.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;

public class InsertDirHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public InsertDirHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_NEW_DIR;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d(TAG, "*******************    do INSERT DIR cmd    ********************");
		try {
			getApiParams(mBuilder, cmd, inputParam);
			String[] path = mBuilder.getInputParam().getArgs();
			String dirName = path[0];
			File dirFile = new File(dirName);
			// An existing path counts as failure, whether it is a file or a directory.
			if (dirFile != null && !dirFile.exists()) {
				boolean ret = dirFile.mkdirs();
				if (ret) {
					mBuilder.getInputParam().setErrorCode(Constants.SUCCESS);
				} else
					mBuilder.getInputParam().setErrorCode(Constants.CREATE_DIR_FAILED);
			} else {
				mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
			}
		} catch (Exception e) {
			// Exceptions are only printed, and no error code is set here.
			e.printStackTrace();
		}
		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

}
