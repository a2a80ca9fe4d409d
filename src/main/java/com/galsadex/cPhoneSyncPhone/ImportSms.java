/*
 * Restores messages from the XML that ExportSmsXml writes. getSmsItemsFromXml parses every item
 * element into an SmsItem with its selected flag off. The caller ticks the messages to keep, and
 * InsertSMS writes only those into the SMS provider. The file path and all tag and attribute names
 * come from ExportSmsXml, so both classes use the same layout.
 */
package com.galsadex.cPhoneSyncPhone;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.galsadex.cPhoneTool.platform.MmsSms.SmsConsts;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the received cPhone_message.xml and inserts the chosen messages into content://sms.
 */
public class ImportSms {
	private Context mContext;

	public ImportSms(Context context) {
		mContext = context;
	}

	/** The messages of the received file, or null when it is missing. */
	public List<SmsItem> getSmsItemsFromXml() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), ExportSmsXml.FILE_NAME);
		if (!file.exists()) {
			return null;
		}
		List<SmsItem> items = new ArrayList<SmsItem>();
		FileInputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Walks every parse event but uses only item start tags, so the root sms tag and any
			// text are skipped.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && ExportSmsXml.TAG_ITEM.equals(parser.getName())) {
					// A missing attribute comes back as null, while a column that was null at
					// export arrives as an empty string.
					items.add(new SmsItem(parser.getAttributeValue(null, ExportSmsXml.ADDRESS),
							parser.getAttributeValue(null, ExportSmsXml.PERSON),
							parser.getAttributeValue(null, SmsConsts.DATE),
							parser.getAttributeValue(null, SmsConsts.BODY),
							parser.getAttributeValue(null, SmsConsts.TYPE),
							parser.getAttributeValue(null, SmsConsts.READ)));
				}
			}
		} finally {
			in.close();
		}
		return items;
	}

	/** Inserts the selected messages. */
	public void InsertSMS(List<SmsItem> items) {
		// Each selected item gives one insert. Nothing compares items with messages already
		// stored, so an item imported twice is stored twice.
		for (SmsItem item : items) {
			if (!item.selected) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put(ExportSmsXml.ADDRESS, item.getAddress());
			values.put(ExportSmsXml.PERSON, item.getPerson());
			// Date, type and read are put as strings, just as they were read from the file.
			values.put(SmsConsts.DATE, item.getDate());
			values.put(SmsConsts.BODY, item.getBody());
			values.put(SmsConsts.TYPE, item.getType());
			values.put(SmsConsts.READ, item.getRead());
			mContext.getContentResolver().insert(SmsConsts.CONTENT_URI, values);
		}
	}
}
