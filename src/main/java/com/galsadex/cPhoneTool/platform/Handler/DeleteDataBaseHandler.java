/*
 * Deletes one content-provider row and answers with the number of rows removed. The URI comes from
 * the request and the numeric row id from the first argument. Any exception becomes GENERAL_FAILED
 * on the returned builder.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public class DeleteDataBaseHandler extends BaseHandler implements FactoryHandler{

	private Builder mBuilder;

	public DeleteDataBaseHandler(Context context) {
		mContext = context;
		cmdtype = 0x0;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_DEL_DATABASE;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		try {
			Log.d(TAG, "*******************    do DELETE cmd    ********************");

			getApiParams(mBuilder, cmd, inputParam);

			mResolver = mContext.getContentResolver();

			// If getApiParams left uri null, this throws and the catch reports GENERAL_FAILED.
			Uri delUri = Uri.parse(uri.toString());

			int data_row = mResolver.delete(ContentUris.withAppendedId(delUri, Long.parseLong(args[0])), null, null);
			// The deleted-row count goes back as one int under the request's projection.
			mSingleElement = mBuilder.buildSingleElement(projection, new int[] { data_row });
			mBuilder.addSingleElement(mSingleElement);
			mBuilder.reCalculateSize();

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
