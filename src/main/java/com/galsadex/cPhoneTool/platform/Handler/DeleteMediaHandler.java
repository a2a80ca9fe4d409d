/*
 * Deletes the media file named by args[0], then deletes its row, matched on _data, from the
 * content URI given in args[1]. Because the caller names the table, no extension check is made.
 * The error codes follow the same three outcomes as file deletion.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;

public class DeleteMediaHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public DeleteMediaHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_DEL_MEDIA;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		try {
			Log.d(TAG, "*******************    do DELETE FILE cmd    ********************");

			getApiParams(mBuilder, cmd, inputParam);

			String[] path = mBuilder.getInputParam().getArgs();
			String delFileName = path[0];
			// args needs at least two entries. With fewer, this throws and becomes GENERAL_FAILED
			// before any file is touched.
			Uri uri = Uri.parse(path[1]);
			// Only the path is bound to the "_data=?" placeholder, not the whole args array.
			String[] selectionArgs = { delFileName };
			File delFile = new File(delFileName);
			if (delFile != null && delFile.exists()) {
				boolean ret = delFile.delete();
				if (ret) {
					mContext.getContentResolver().delete(uri, "_data=?",
							selectionArgs);

					mBuilder.getInputParam().setErrorCode(Constants.SUCCESS);
				} else
					mBuilder.getInputParam().setErrorCode(Constants.DELETE_FILE_FAILED);
			} else {
				mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
		}
		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}
}
