/*
 * Runs add, update and delete commands against the Android contacts provider and records each
 * outcome in a Builder. doCmd resets the builder and reads the command type, id, URI, projection,
 * selection names and arguments from the InputParam, then hands them to one helper. Each helper
 * appends one SingleElement holding an inserted row id or an affected row count, recalculates the
 * size and resets the builder. doCmd needs the three-argument constructor, because the
 * one-argument one leaves the builder and resolver unset.
 */
package com.galsadex.cPhoneTool.platform.Contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.data.Parser.Parser;
import com.galsadex.cPhoneTool.platform.Handler.BaseHandler;
import com.galsadex.cPhoneTool.util.StringUtils;
import com.galsadex.cPhoneTool.util.Tools;

public class ContactManager {
	public static final String TAG = "ContactManager";

	public static final int GET_CONTACT_SETTING = 1;

	public static final int GET_CONTACT_GROUPS = 2;

	public static final int GET_CONTACT_CONTACTS = 3;

	public static final int GET_CONTACT_RAWCONTACT = 4;

	public static final int GET_CONTACT_DATA = 5;

	private ContentResolver mResolver;

	private long begain_time = 0;

	private long end_time = 0;

	private Context mContext;

	/**
	 * Static, so all instances share it and each three-argument construction replaces it. The
	 * helpers use their own local ContentValues instead.
	 */
	public static ContentValues mValues;

	private Builder mBuilder;

	private SingleElement mSingleElement;

	private int cmd;

	private int cmdid;

	private Cursor mCursor;

	public ContactManager(Context context) {
		mContext = context;

	}

	public ContactManager(Context context, Parser mParser, Builder mbuilder) {
		mContext = context;
		mValues = new ContentValues();
		mBuilder = mbuilder;
		mResolver = mContext.getContentResolver();
	}

	public Builder doCmd(InputParam mInputParam) {
		// A null parameter returns null without touching the builder.
		if (mInputParam == null) {

			return null;
		}

		if (mBuilder != null) {
			mBuilder.reset();
		}
		mBuilder.setInputParam(mInputParam);

		Tools.LogBuffer<String> lb = new Tools.LogBuffer<String>();
		cmd = mBuilder.getInputParam().getCmdType();
		cmdid = mBuilder.getInputParam().getCmdId();

		mBuilder.setCmdId(cmdid);
		Uri contact_contentUri = Uri.parse(StringUtils.toUCSString(mBuilder
				.getInputParam().getUriType()));

		String projection[] = mBuilder.getInputParam().getProjection();
		lb.setBuffer(projection);

		lb.setBufferName("Projection");
		lb.log();

		String selection[] = mBuilder.getInputParam().getSelection();
		lb.setBuffer(selection);
		lb.setBufferName("Selection");
		lb.log();

		// Only delete uses the joined selection string; add and update use the selection array as
		// column names.
		String selectionString = mBuilder.getInputParam().getSelectionString(
				selection);

		String selectionArgs[] = mBuilder.getInputParam().getArgs();

		begain_time = Tools.start_record();

		// Any other command type does nothing, and the builder comes back holding just the input
		// and the command id.
		switch (cmd) {

		case BaseHandler.CMD_ADD_DATABASE:
			doContactAdd(cmd, contact_contentUri, projection, selection,
					selectionArgs);
			break;

		case BaseHandler.CMD_UPDATE_DATABASE:
			doContactUpdate(cmd, contact_contentUri, projection, selection,
					selectionArgs);
			break;

		case BaseHandler.CMD_DEL_DATABASE:
			doContactDelete(cmd, contact_contentUri, projection, selectionString,
					selectionArgs);
			break;

		}

		end_time = Tools.stop_record();

		return mBuilder;
	}

	private void doContactAdd(int cmd, Uri uri, String[] projection,
			String[] Columu, String[] arg) {
		mResolver = mContext.getContentResolver();
		// Column names and values pair by index, so unequal lengths throw ArithmeticException,
		// which doCmd does not catch.
		if (Columu.length != arg.length) {
			throw new ArithmeticException("Column size not equal to Value size");
		}
		// Only the RawContacts and Data URIs are handled; any other URI inserts nothing and adds
		// no element.
		if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
			ContentValues mValues = new ContentValues();
			for (int mi = 0; mi < Columu.length; mi++) {
				mValues.put(Columu[mi], arg[mi]);
			}
			Uri raw_uri = mResolver.insert(uri, mValues);
			// The new row id is the last path segment of the URI the insert returns, for example
			// .../raw_contacts/42 gives 42.
			int raw_id = Integer.parseInt(raw_uri.getLastPathSegment());

			mSingleElement = mBuilder.buildSingleElement(projection,
					new int[] { raw_id });
			mBuilder.addSingleElement(mSingleElement);
			mBuilder.reCalculateSize();
			mBuilder.reset();

		}
		if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
			ContentValues mValues = new ContentValues();
			for (int mi = 0; mi < Columu.length; mi++) {
				mValues.put(Columu[mi], arg[mi]);
			}
			Uri data_uri = mResolver.insert(uri, mValues);
			int data_id = Integer.parseInt(data_uri.getLastPathSegment());
			mSingleElement = mBuilder.buildSingleElement(projection,
					new int[] { data_id });
			mBuilder.addSingleElement(mSingleElement);
			mBuilder.reCalculateSize();
			mBuilder.reset();

			return;
		}

	}

	private void doContactUpdate(int cmd, Uri uri, String[] projection,
			String[] where, String[] args) {

		// The first name must be _id, with its value first in args, and the rest are column/value
		// pairs. For example, where {_id, data1} with args {7, 555} sets data1 to 555 in row 7.
		// Any other shape updates nothing.
		if(where.length == args.length){
			if(where[0].equals("_id")){
				String whereString = where[0] + "=?";
				String[] argString = new String[]{
						args[0]
				};
				
				String[] columnString = new String[where.length -1 ];		
				for(int mi = 0;mi < where.length - 1;mi ++){
					columnString[mi] = where[mi + 1];
				}
				
				String[] valueString = new String[args.length -1 ];
				for(int mi = 0;mi < args.length - 1;mi ++){
					valueString[mi] = args[mi + 1];
				}
				doContactUpdate(cmd, uri, projection, whereString, argString, columnString, valueString);
				return;
			}
		}
	}
	private void doContactUpdate(int cmd, Uri uri, String[] projection,
			String where, String[] args,String[] Columu,String[] arg) {

		mResolver = mContext.getContentResolver();
		if (Columu.length != arg.length) {
			throw new ArithmeticException("Column size not equal to Value size");
		} 
		// Only the Data URI is updated, and the element holds the number of rows changed.
		if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
			ContentValues mValues = new ContentValues();
			for (int mi = 0; mi < Columu.length; mi++) {
				mValues.put(Columu[mi], arg[mi]);
			}
			int data_row = mResolver.update(uri, mValues, where, args);
			mSingleElement = mBuilder.buildSingleElement(projection,
					new int[] {data_row });
			mBuilder.addSingleElement(mSingleElement);
			mBuilder.reCalculateSize();
			mBuilder.reset();
		}

	}

	private void doContactDelete(int cmd, Uri uri, String[] projection,
			String where, String[] arg) {
		mResolver = mContext.getContentResolver();
	    // Adds the CALLER_IS_SYNCADAPTER flag to the URI as a query parameter before deleting; the
	    // element then holds the number of rows deleted.
	    uri = Uri.parse(new StringBuilder(uri.toString()).append("?").append(ContactsContract.CALLER_IS_SYNCADAPTER).append("= true").toString());

		int data_row = mResolver.delete(uri, where, arg);
		mSingleElement = mBuilder.buildSingleElement(projection,
				new int[] {data_row });
		mBuilder.addSingleElement(mSingleElement);
		mBuilder.reCalculateSize();
		mBuilder.reset();

	}

	/**
	 * Moves the cursor row by row past the last row, but only for the four GET_CONTACT codes that
	 * have cases. No column is read, and GET_CONTACT_CONTACTS has no case.
	 */
	private void printCursorContent(int cmd, Cursor mCursor) {
		mCursor.moveToFirst();

		switch (cmd) {

		case GET_CONTACT_SETTING:

			do {

				mCursor.moveToNext();
			} while (!mCursor.isAfterLast());
			break;

		case GET_CONTACT_GROUPS:

			do {

				mCursor.moveToNext();
			} while (!mCursor.isAfterLast());
			break;

		case GET_CONTACT_RAWCONTACT:

			do {

				mCursor.moveToNext();
			} while (!mCursor.isAfterLast());
			break;

		case GET_CONTACT_DATA:

			do {

				mCursor.moveToNext();
			} while (!mCursor.isAfterLast());
			break;
		}
	}

	private class RawContactIdQuery {

		private String[] projections;

		private String[] argu;

		public RawContactIdQuery(String[] pro, String[] where, String[] arg) {
			projections = pro;

			argu = arg;

			if (where != null) {
				// Joins the names into an AND of equality placeholders bound to argu in order. For
				// example, {account_name, account_type} gives account_name=? AND account_type=?.
				StringBuffer selectionBuffer = new StringBuffer();
				String AND = " AND ";
				for (int mi = 0; mi < where.length; mi++) {
					selectionBuffer.append(where[mi]);
					selectionBuffer.append("=?");
					if (mi + 1 != where.length) {
						selectionBuffer.append(AND);
					}
				}

				selection = selectionBuffer.toString();
			} else {
				// A null selection lets the query match every raw contact.
				selection = null;
			}

		}

		private String selection;

		/**
		 * Returns the _ID of the first matching raw contact. When none match, it returns the _ID
		 * in the last row of an unfiltered raw contact query, and it returns 0 if the provider
		 * gives no cursor. The projection must include _ID or be null.
		 */
		private int query() {

			int rawContactId = 0;
			mCursor = mResolver.query(ContactsContract.RawContacts.CONTENT_URI, projections,
					selection, argu, null);

			if (mCursor == null) {
				Log.d(TAG, "mCusros is null");
				return 0;

			}
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {

				rawContactId = mCursor.getInt(mCursor
						.getColumnIndex(ContactsContract.RawContacts._ID));
			} else {
				mCursor = mResolver.query(ContactsContract.RawContacts.CONTENT_URI,
						projections, null, null, null);
				if (mCursor == null) {
					Log.d(TAG, "mCusros is null");
					return 0;
				}
				mCursor.moveToLast();
				rawContactId = mCursor.getInt(mCursor
						.getColumnIndex(ContactsContract.RawContacts._ID));

			}
			return rawContactId;
		}

	}

}
