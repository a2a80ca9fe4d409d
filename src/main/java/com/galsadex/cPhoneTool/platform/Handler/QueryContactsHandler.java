package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * list the contacts: id, display name and phone numbers joined by ","
 * */

public class QueryContactsHandler extends BaseHandler implements FactoryHandler {

	private Builder mBuilder;

	public QueryContactsHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d("FactoryHandler", "*******************    do QUERY CONTACTS cmd    ********************");
		Cursor cursor = null;
		try {
			getApiParams(mBuilder, cmd, inputParam);

			byte[] type = mBuilder.getInputParam().getProjectionType();
			if (null == type) return null;

			cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1 },
					Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?",
					new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE },
					Data.RAW_CONTACT_ID);
			Map<Integer, String> names = new LinkedHashMap<Integer, String>();
			Map<Integer, String> numbers = new LinkedHashMap<Integer, String>();
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String value = cursor.getString(2);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
					names.put(id, value);
				} else {
					String joined = numbers.get(id);
					numbers.put(id, joined == null ? value : joined + "," + value);
				}
			}
			for (Map.Entry<Integer, String> contact : names.entrySet()) {
				SingleElement mSingleElement = new SingleElement();
				mSingleElement.addAtomElement(0, mBuilder.buildAtomElement(
						type[0], projection[0], contact.getKey().intValue()));
				mSingleElement.addAtomElement(1, mBuilder.buildAtomElement(
						type[1], projection[1], contact.getValue()));
				mSingleElement.addAtomElement(2, mBuilder.buildAtomElement(
						type[2], projection[2], numbers.get(contact.getKey())));
				mSingleElement.reCalculateSize();
				mBuilder.addSingleElement(mSingleElement);
			}
			mBuilder.reCalculateSize();
		} catch (Exception e) {
			e.printStackTrace();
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
		return CMD_QUERY_CONTACTS;
	}
}
