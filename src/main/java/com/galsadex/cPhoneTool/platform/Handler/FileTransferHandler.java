/*
 * Listens for two file-transfer broadcast actions from the moment it is constructed. Unlike the
 * other handlers, it does not extend BaseHandler, so getApiParams and the shared request fields
 * are not available. doCmd returns null rather than a builder, and getCmdType returns 0.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public class FileTransferHandler implements FactoryHandler {
	public static final String TAG = "FileTransferHandler";
	private Context mContext;

	public FileTransferHandler(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galsadex.cPhoneTool.action.get_file_from_pc");
		filter.addAction("com.galsadex.cPhoneTool.action.send_file_to_pc");
		// Field initializers run before the constructor body, so receiver is already built here.
		// It stays registered on mContext until something unregisters it.
		mContext.registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				intent.getStringExtra("filepath");
				if (!action.equals("com.galsadex.cPhoneTool.action.get_file_from_pc"))
					action.equals("com.galsadex.cPhoneTool.action.send_file_to_pc");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		return null;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	@Override
	public int getCmdType() {
		return 0;
	}

}
