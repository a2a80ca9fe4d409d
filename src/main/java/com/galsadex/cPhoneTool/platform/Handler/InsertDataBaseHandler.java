/*
 * Inserts one row into raw contacts, contact data or SMS, chosen by comparing the request URI.
 * Column names come from the selection array and values from args at the same index. Each branch
 * replies with the new row id, parsed from the last path segment of the returned URI. During
 * contact import, the raw contact id from one call is kept in raw_id and written into
 * raw_contact_id on later data inserts. The raw contact must therefore be inserted first.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.util.Tools;

import java.util.Date;

public class InsertDataBaseHandler extends BaseHandler implements FactoryHandler {
	private Builder mBuilder;
	/**
	 * Being static, it is shared by all instances and survives between commands. It holds the id
	 * from the most recent raw contact insert.
	 */
	static int raw_id;

	public InsertDataBaseHandler(Context context) {
		mContext = context;
		cmdtype = 0x0;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_ADD_DATABASE;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {

		Log.d(TAG, "*******************    do INSERT cmd    ********************");
		try {
			getApiParams(mBuilder, cmd, inputParam);

			mResolver = mContext.getContentResolver();

			// Columns and values pair by index, so a length mismatch aborts with error code 0x03
			// before anything is written. A null array throws instead and ends the same way.
			if (selection.length != args.length) {
				throw new ArithmeticException("Column size not equal to Value size");
			}

			// The three checks are independent, and a URI equals at most one target. Any other URI
			// inserts nothing and returns the builder with no new element.
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				ContentValues rawValues = new ContentValues();
				for (int i = 0; i < selection.length; i++) {
					rawValues.put(selection[i], args[i]);
				}
				Uri raw_uri = mResolver.insert(uri, rawValues);
				raw_id = Integer.parseInt(raw_uri.getLastPathSegment());
				if (cmd == CMD_IMPORT_CONTACT || cmd == CMD_IMPORT_CONTACT_LAST
						|| cmd == CMD_IMPORT_CONTACT_LAST_SEC) {
					mSingleElement = mBuilder.buildSingleElement(projection,
							new int[] { CMD_CONTACT_ID_FLAG, raw_id });
				} else {
					mSingleElement = mBuilder.buildSingleElement(projection, new int[] { raw_id });
				}
				mBuilder.addSingleElement(mSingleElement);
				mBuilder.reCalculateSize();
			}

			if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
				ContentValues dataValues = new ContentValues();
				for (int i = 0; i < selection.length; i++) {
					// During import, the client's raw_contact_id value is replaced by the stored
					// raw_id. The column name is matched ignoring case.
					if ((cmd == CMD_IMPORT_CONTACT || cmd == CMD_IMPORT_CONTACT_LAST
							|| cmd == CMD_IMPORT_CONTACT_LAST_SEC)
							&& selection[i].equalsIgnoreCase("raw_contact_id")) {
						dataValues.put(selection[i], String.valueOf(raw_id));
					} else {
						dataValues.put(selection[i], args[i]);
					}

				}
				Uri data_uri = mResolver.insert(uri, dataValues);
				int data_id = Integer.parseInt(data_uri.getLastPathSegment());
				mSingleElement = mBuilder.buildSingleElement(projection, new int[] { data_id });
				mBuilder.addSingleElement(mSingleElement);
				mBuilder.reCalculateSize();
				dataValues.clear();
			}

			if (uri.equals(Uri.parse("content://sms"))) {
				ContentValues smsValues = new ContentValues();
				for (int i = 0; i < selection.length; i++) {
					
					if(selection[i].equals("date")){
						// The date column is converted through Tools.strToDateLong and stored as
						// its getTime() milliseconds. Every other column is stored as the string
						// it arrived as.
						Date dat = Tools.strToDateLong(args[i]) ;
						smsValues.put(selection[i],String.valueOf(dat.getTime()));
					}
					else
						smsValues.put(selection[i], args[i]);
				}
				Uri data_uri = mResolver.insert(uri, smsValues);
				int data_id = Integer.parseInt(data_uri.getLastPathSegment());
				mSingleElement = mBuilder.buildSingleElement(projection, new int[] { data_id });
				mBuilder.addSingleElement(mSingleElement);
				mBuilder.reCalculateSize();
				smsValues.clear();
				mBuilder.reset();
			}
		} catch (Exception e) {
			// Every failure lands here, including an insert that returns null or a non-numeric
			// last segment. All of them set error code 0x03.
			mBuilder.getInputParam().setErrorCode((byte) 0x03);
			e.printStackTrace();
		}
		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

}
