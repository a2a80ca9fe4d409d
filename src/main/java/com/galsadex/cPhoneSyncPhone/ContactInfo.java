/*
 * Models a phone-book contact and moves contacts between the contacts provider, vCard 3.0 backup
 * files and new raw contacts. getContactInfo groups Data rows by raw contact id into ContactInfo
 * objects. backupContacts writes such a list to a file, and restoreContacts reads one back into
 * new objects, which addContacts can insert one at a time. Every export or import shares the
 * static stop flag, and backupContacts checks it once per contact. The flag stays set until a
 * caller sets it back to false.
 */
package com.galsadex.cPhoneSyncPhone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Telephone;

/**
 * One contact of the phone book: name, phone numbers and e-mail addresses.
 */
public class ContactInfo {

	/** Set to cancel a running export or import; volatile, as the cancel comes on another thread. */
	public static volatile boolean stop = false;

	/** The list's check box. */
	public boolean selected = false;

	/**
	 * Raw contact id taken from the Data rows; stays 0 for contacts built by restoreContacts or by
	 * the public constructor.
	 */
	private long id;
	private String name;
	/**
	 * getPhones returns this list itself, not a copy, so changes a caller makes reach the contact.
	 */
	private List<String> phones = new ArrayList<String>();
	private List<String> emails = new ArrayList<String>();

	public ContactInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The raw contact id it was read under. */
	public long getId() {
		return id;
	}

	public List<String> getPhones() {
		return phones;
	}

	/**
	 * Reads the contacts of ContactsContract, writes them to and reads them from the vCard backup
	 * &lt;external storage&gt;/cPhone/&lt;name&gt;.vcf, and adds a contact to ContactsContract.
	 */
	public static class ContactHandler {

		/**
		 * Created when the class loads; the handler has no instance fields, so one shared instance
		 * serves all callers.
		 */
		private static ContactHandler instance = new ContactHandler();

		public static ContactHandler getInstance() {
			return instance;
		}

		/** The phone's contacts, empty when it has none, or null when they can't be read. */
		public List<ContactInfo> getContactInfo(Context context) {
			// One query fetches name, phone and e-mail rows together, sorted by raw contact id,
			// with DATA1 holding the value for all three kinds.
			Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1 },
					Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?",
					new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
							Email.CONTENT_ITEM_TYPE },
					Data.RAW_CONTACT_ID);
			if (cursor == null) {
				return null;
			}
			// LinkedHashMap keeps contacts in the order of their first row, which with the sort
			// means ascending raw contact id. For example, rows (7, name), (7, phone), (9, email)
			// give two contacts: 7 with one phone, and 9 with one e-mail and a null name.
			Map<Long, ContactInfo> contacts = new LinkedHashMap<Long, ContactInfo>();
			try {
				while (cursor.moveToNext()) {
					ContactInfo info = contacts.get(cursor.getLong(0));
					if (info == null) {
						info = new ContactInfo(null);
						info.id = cursor.getLong(0);
						contacts.put(cursor.getLong(0), info);
					}
					String mimetype = cursor.getString(1);
					String value = cursor.getString(2);
					if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
						// A second name row for the same raw contact overwrites the first.
						info.name = value;
					} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
						info.phones.add(value);
					} else {
						info.emails.add(value);
					}
				}
			} finally {
				cursor.close();
			}
			return new ArrayList<ContactInfo>(contacts.values());
		}

		/** Writes the contacts as vCard; false when it can't, or once stop is set. */
		public boolean backupContacts(Context context, List<ContactInfo> infos, String name) {
			List<VCard> vcards = new ArrayList<VCard>();
			for (ContactInfo info : infos) {
				// Checked before each contact, so a cancel returns before any file is touched and
				// an earlier backup stays as it was.
				if (stop) {
					return false;
				}
				VCard vcard = new VCard();
				vcard.setFormattedName(info.name);
				for (String phone : info.phones) {
					vcard.addTelephoneNumber(phone);
				}
				for (String email : info.emails) {
					vcard.addEmail(email);
				}
				vcards.add(vcard);
			}
			try {
				File file = getBackupFile(name);
				// Creates the cPhone folder on first use.
				file.getParentFile().mkdirs();
				file.createNewFile(); // ez-vcard opens the Path with TRUNCATE_EXISTING only, without CREATE
				// Writes all cards in one pass as vCard 3.0, replacing the file's previous
				// content.
				Ezvcard.write(vcards).version(VCardVersion.V3_0).go(file.toPath());
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/** Reads the backup back, or null when it is missing. */
		public List<ContactInfo> restoreContacts(String name) {
			File file = getBackupFile(name);
			if (!file.exists()) {
				return null;
			}
			try {
				List<ContactInfo> infos = new ArrayList<ContactInfo>();
				// Each card becomes a new contact with id 0; a card without a formatted name gives
				// a null name.
				for (VCard vcard : Ezvcard.parse(file.toPath()).all()) {
					ContactInfo info = new ContactInfo(
							vcard.getFormattedName() == null ? null : vcard.getFormattedName().getValue());
					for (Telephone phone : vcard.getTelephoneNumbers()) {
						// Numbers are read back as text, matching how backupContacts added them.
						info.phones.add(phone.getText());
					}
					for (ezvcard.property.Email email : vcard.getEmails()) {
						info.emails.add(email.getValue());
					}
					infos.add(info);
				}
				return infos;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		/** Inserts the contact: a raw contact with its name, phones and e-mails. */
		public void addContacts(Context context, ContactInfo info) {
			ContentResolver resolver = context.getContentResolver();
			// An empty raw contact is inserted first to get the id that every Data row below must
			// reference.
			Uri rawContact = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
			long rawContactId = ContentUris.parseId(rawContact);
			// The name row is inserted even when the name is null.
			insertData(resolver, rawContactId, StructuredName.CONTENT_ITEM_TYPE, info.name);
			for (String phone : info.phones) {
				insertData(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, phone);
			}
			for (String email : info.emails) {
				insertData(resolver, rawContactId, Email.CONTENT_ITEM_TYPE, email);
			}
		}

		/**
		 * Inserts one Data row; the MIME type decides whether DATA1 holds a display name, a phone
		 * number or an e-mail address.
		 */
		private static void insertData(ContentResolver resolver, long rawContactId, String mimetype,
				String value) {
			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, mimetype);
			values.put(Data.DATA1, value);
			resolver.insert(Data.CONTENT_URI, values);
		}

		private static File getBackupFile(String name) {
			// Backup names map to a file under the cPhone folder; for example, the name all gives
			// cPhone/all.vcf.
			return new File(Environment.getExternalStorageDirectory(), "cPhone/" + name + ".vcf");
		}
	}
}
