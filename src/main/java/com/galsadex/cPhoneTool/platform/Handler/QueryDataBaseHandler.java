/*
 * Runs a generic query for the PC. getApiParams fills uri, projection, selection and its arguments
 * from the request. Each cursor row becomes one element, built column by column from the
 * projection.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

/**
 * query the rows of the request's uri: one element per row, fields in the order of the projection
 * */

public class QueryDataBaseHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public QueryDataBaseHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d("FactoryHandler", "*******************    do QUERY DATABASE cmd    ********************");
		getApiParams(mBuilder, cmd, inputParam);
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, projection, selectionString, args, null);
			if (cursor == null) {
				// A null cursor, as for a uri no provider serves, is reported as GENERAL_FAILED
				// with no rows.
				mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
				return mBuilder;
			}
			while (cursor.moveToNext()) {
				SingleElement element = mBuilder.buiSingleElementFromCursor(projection, cursor);
				if (element != null) {
					mBuilder.addSingleElement(element);
				}
			}
			mBuilder.reCalculateSize();
		} catch (Exception e) {
			e.printStackTrace();
			// On an error the builder is reset and then marked GENERAL_FAILED; finally still
			// closes the cursor.
			mBuilder.reset();
			mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	@Override
	public int getCmdType() {
		return CMD_QUERY_DATABASE;
	}
}
