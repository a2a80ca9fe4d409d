/*
 * Holds one message read from the exchanged XML. All six fields are strings, kept exactly as
 * parsed, alongside the selected flag that ImportSms.InsertSMS checks.
 */
package com.galsadex.cPhoneSyncPhone;

/**
 * One message of the exchanged cPhone_message.xml.
 */
public class SmsItem {
	private String address;
	private String person;
	private String date;
	private String body;
	private String type;
	private String read;

	/** The list's check box. */
	public boolean selected = false;

	/**
	 * Any argument may be null, because an attribute missing from the file arrives as null.
	 */
	public SmsItem(String address, String person, String date, String body, String type, String read) {
		this.address = address;
		this.person = person;
		this.date = date;
		this.body = body;
		this.type = type;
		this.read = read;
	}

	public String getAddress() {
		return address;
	}

	public String getPerson() {
		return person;
	}

	/** The time in milliseconds, as text. */
	public String getDate() {
		return date;
	}

	public String getBody() {
		return body;
	}

	public String getType() {
		return type;
	}

	public String getRead() {
		return read;
	}
}
