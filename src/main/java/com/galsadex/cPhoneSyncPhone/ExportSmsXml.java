/*
 * Exports the SMS provider to one XML file, oldest message first by date. The file has a root sms
 * element with one item element per message, whose attributes are the six COLUMNS. ImportSms reads
 * the file back using these same constants, so tag and attribute names must stay in step on both
 * sides.
 */
package com.galsadex.cPhoneSyncPhone;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Xml;

import com.galsadex.cPhoneTool.platform.MmsSms.SmsConsts;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes every message of content://sms to &lt;external storage&gt;/cPhone/cPhone_message.xml.
 */
public class ExportSmsXml {
	static final String FILE_NAME = "cPhone/cPhone_message.xml";
	static final String TAG_SMS = "sms";
	static final String TAG_ITEM = "item";
	static final String ADDRESS = "address";
	static final String PERSON = "person";
	static final String[] COLUMNS = { ADDRESS, PERSON, SmsConsts.DATE, SmsConsts.BODY,
			SmsConsts.TYPE, SmsConsts.READ };

	private Context mContext;

	public ExportSmsXml(Context context) {
		mContext = context;
	}

	/** Writes the file; with no message there is no file, so none is sent. */
	public void createXml() throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
		// The old export is removed first, so a run that finds no messages leaves no stale file
		// behind.
		file.delete();
		Cursor cursor = mContext.getContentResolver().query(SmsConsts.CONTENT_URI, COLUMNS, null,
				null, SmsConsts.DATE);
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.getCount() == 0) {
				return;
			}
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(out, "UTF-8");
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, TAG_SMS);
				while (cursor.moveToNext()) {
					serializer.startTag(null, TAG_ITEM);
					// The cursor columns follow COLUMNS, so index i reads the column named
					// COLUMNS[i]. A null value is written as an empty attribute.
					for (int i = 0; i < COLUMNS.length; i++) {
						String value = cursor.getString(i);
						serializer.attribute(null, COLUMNS[i], value == null ? "" : value);
					}
					serializer.endTag(null, TAG_ITEM);
				}
				serializer.endTag(null, TAG_SMS);
				serializer.endDocument();
			} finally {
				// Closed in finally, so the stream is released even when serializing throws.
				out.close();
			}
		} finally {
			cursor.close();
		}
	}
}
