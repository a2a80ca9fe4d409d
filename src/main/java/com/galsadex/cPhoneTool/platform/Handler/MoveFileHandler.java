/*
 * Handles the move-file command. After getApiParams fills args from the request, it renames the
 * file at args[0] to args[1]. The outcome is reported as the error code of the returned builder.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;

/**
 * move a file: args[0] the file, args[1] its new path
 * */

public class MoveFileHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public MoveFileHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d("FactoryHandler", "*******************    do MOVE FILE cmd    ********************");
		try {
			getApiParams(mBuilder, cmd, inputParam);

			File srcFile = new File(args[0]);
			File destFile = new File(args[1]);
			byte errorCode;
			// Checks run in order: missing source, existing target (never overwritten), then the
			// rename. For example, moving a.txt onto an existing b.txt gives NOT_OVER_WRITE and
			// leaves both files as they were.
			if (!srcFile.exists()) {
				errorCode = Constants.SRC_FILE_NOT_EXIST;
			} else if (destFile.exists()) {
				errorCode = Constants.NOT_OVER_WRITE;
			} else if (!srcFile.renameTo(destFile)) {
				errorCode = Constants.MOVE_FILE_FAILED;
			} else {
				errorCode = Constants.SUCCESS;
			}
			mBuilder.getInputParam().setErrorCode(errorCode);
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
		return CMD_MOVE_FILE;
	}
}
