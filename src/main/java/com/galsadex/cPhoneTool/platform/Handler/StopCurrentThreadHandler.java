/*
 * Passes the first command argument to a new ConnectSocket as its action and returns the Builder
 * with no added result. Exceptions, such as an empty argument array, are printed and swallowed,
 * and needContinue marks the command complete after one call.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.manager.ConnectSocket;

public class StopCurrentThreadHandler extends BaseHandler implements FactoryHandler{

	public StopCurrentThreadHandler(Context context){
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		try{
			Log.d("FactoryHandler", "*******************    do DELETE FILE cmd    ********************");
			// This runs first so that mBuilder holds the InputParam whose arguments are read next.
			this.getApiParams(mBuilder, cmd,inputParam);

			String action=mBuilder.getInputParam().getArgs()[0];
			ConnectSocket mConnectSocket =new ConnectSocket();
			mConnectSocket.setAction(action);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mBuilder;
	}

	@Override
	public int getCmdType() {
		return CMD_STOP_CURRENT_THREAD;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	private Builder mBuilder;
}
