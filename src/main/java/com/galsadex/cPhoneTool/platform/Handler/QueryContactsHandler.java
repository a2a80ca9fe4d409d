/*
 * Answers the contacts command from ContactInfo's Data query. Each contact with a name becomes one
 * element holding its raw contact id, its name and all its phone numbers joined by commas.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galsadex.cPhoneSyncPhone.ContactInfo;
import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.util.List;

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
		try {
			getApiParams(mBuilder, cmd, inputParam);

			byte[] type = mBuilder.getInputParam().getProjectionType();
			if (null == type) return null;

			for (ContactInfo contact : ContactInfo.ContactHandler.getInstance().getContactInfo(mContext)) {
				// Contacts without a name row, such as one holding only an e-mail, are left out.
				if (contact.getName() == null) continue;
				List<String> phones = contact.getPhones();
				SingleElement mSingleElement = new SingleElement();
				mSingleElement.addAtomElement(0, mBuilder.buildAtomElement(
						type[0], projection[0], (int) contact.getId()));
				mSingleElement.addAtomElement(1, mBuilder.buildAtomElement(
						type[1], projection[1], contact.getName()));
				mSingleElement.addAtomElement(2, mBuilder.buildAtomElement(
						type[2], projection[2], phones.isEmpty() ? null : TextUtils.join(",", phones)));
				mSingleElement.reCalculateSize();
				mBuilder.addSingleElement(mSingleElement);
			}
			mBuilder.reCalculateSize();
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
		return CMD_QUERY_CONTACTS;
	}
}
