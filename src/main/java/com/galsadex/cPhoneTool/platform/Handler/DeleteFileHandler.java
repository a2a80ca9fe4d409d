/*
 * Deletes the file whose path is the first request argument. When the extension marks it as audio,
 * image or video, it also removes the matching MediaStore row by its _data column. The outcome is
 * reported only through the error code. SUCCESS means File.delete returned true, and
 * DELETE_FILE_FAILED means it returned false. GENERAL_FAILED means the path does not exist or
 * something threw.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;

public class DeleteFileHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public DeleteFileHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_DEL_FILE;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		try {
			Log.d(TAG, "*******************    do DELETE FILE cmd    ********************");

			getApiParams(mBuilder, cmd, inputParam);

			// The whole args array is passed as the selectionArgs of the "_data=?" deletes below.
			// Its first element is therefore both the file removed from disk and the value matched
			// in MediaStore.
			String[] path = mBuilder.getInputParam().getArgs();
			String delFileName = path[0];
			File delFile = new File(delFileName);
			// A missing path ends in GENERAL_FAILED, not DELETE_FILE_FAILED.
			if (delFile != null && delFile.exists()) {
				boolean ret = delFile.delete();
				if (ret) {
					// Extension checks are case-sensitive. For example, "a.MP3" is removed from
					// disk but no MediaStore delete is issued for it. Files with any other
					// extension never touch an index.
					if (delFileName.endsWith(".mp3") || delFileName.endsWith(".wma"))
						mContext.getContentResolver().delete(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								"_data=?", path);
					else if (delFileName.endsWith(".jpg") || delFileName.endsWith(".bmp")
							|| delFileName.endsWith(".jpeg") || delFileName.endsWith(".png"))
						mContext.getContentResolver().delete(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"_data=?", path);
					else if (delFileName.endsWith(".mp4") || delFileName.endsWith(".avi") || delFileName.endsWith(".rmvb")
							|| delFileName.endsWith(".wmv"))
						mContext.getContentResolver().delete(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								"_data=?", path);

					// SUCCESS depends only on the file deletion. The number of MediaStore rows
					// removed is ignored.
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
