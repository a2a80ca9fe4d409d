/*
 * Prepares a file transfer: it resolves the requested path, checks that the file exists and
 * attaches the file and its length to a FileBuilder, which it returns. Every call works on the
 * same fb field, and needContinue is false.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.FileBuilder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.util.StringUtils;

import java.io.File;

public class SendFileHandler extends BaseHandler implements FactoryHandler {
	public static final String TAG = "SendFileHandler";
	private  FileBuilder fb = new FileBuilder();
	public SendFileHandler(Context context) {
	}

	@Override
	public Builder doCmd(int cmd, InputParam Req) {
		Log
				.d(TAG,
						"*******************    do Send File Cmd    ********************");
		try {
			getApiParams(fb, cmd, Req);
		
			// Success is set first. A missing file then sets NO_FILE_FOUND on Req, the incoming
			// parameter, and fb is returned at once.
			fb.getInputParam().setErrorCode(Constants.SUCCESS);		
			String filepath=StringUtils.toUCSString(fb.getInputParam().getFileNamePath());
			File file = new File(filepath);
			if(!file.exists()){
				Log.d(TAG, "file DO nOT exist");
				Req.setErrorCode(Constants.NO_FILE_FOUND);
				return fb;
			}
			// The long length is narrowed to int, so this value is exact only for files under 2^31
			// bytes.
			fb.setTotolReturnLength((int)file.length());
			fb.setFile(file);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fb;
	}

	@Override
	public int getCmdType() {
		return CMD_SEND_FILE;
	}

	@Override
	public boolean needContinue() {		
		return false;
	}


}
