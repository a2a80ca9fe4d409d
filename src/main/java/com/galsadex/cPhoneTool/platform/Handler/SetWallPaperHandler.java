/*
 * Sets the device wallpaper from the image file named by the first command argument, then returns
 * the shared Builder. Any failure is only printed, and needContinue reports the command as done
 * after one call.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.IOException;

public class SetWallPaperHandler extends BaseHandler implements FactoryHandler{

	public SetWallPaperHandler(Context context){
		mContext = context;
		mBuilder = new Builder();
	}
	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d("FactoryHandler", "*******************    do SET WALL PAPER cmd    ********************");
		try{
			this.getApiParams(mBuilder, cmd,inputParam);
			// getApiParams must run first because the path is read from the InputParam it leaves
			// in mBuilder. An empty argument array throws here and lands in the outer catch.
			String filepath=mBuilder.getInputParam().getArgs()[0];
			
			BitmapDrawable bm = new BitmapDrawable(filepath);
			try {
				mContext.getApplicationContext().setWallpaper(bm.getBitmap());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mBuilder;
	}
	@Override
	public int getCmdType() {
		return CMD_SET_WALL_PAPER;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	private Builder mBuilder;
}
