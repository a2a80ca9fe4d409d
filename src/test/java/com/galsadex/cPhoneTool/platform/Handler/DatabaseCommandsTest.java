/*
 * Checks the content-provider and phone commands a PC sends to cPhoneService over its USB
 * listener. setUp registers SystemProvider, mounts external storage and starts the service with
 * the USB connection type and a 480*800 screen extra. Each test seeds rows through Phone.insert,
 * sends binary commands built by PcClient.command, and compares the decoded replies with the
 * provider rows afterwards. talk opens one connection per use and closes it even if the talk
 * throws. call sends requests strictly one after another, so every reply belongs to the request
 * just sent.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.SmsManager;

import com.galsadex.cPhoneTool.Phone;
import com.galsadex.cPhoneTool.service.ServiceBroadcastReceiver;
import com.galsadex.cPhoneTool.service.cPhoneService;

import host.PcClient;
import host.SystemProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCommandsTest {
	private static final String SMS = "content://sms";
	private static final String RAW = "content://com.android.contacts/raw_contacts";
	private static final String DATA = "content://com.android.contacts/data";
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	/**
	 * Column type codes passed beside each projected name; a reply's values come back as int or
	 * text to match.
	 */
	private static final byte INT = PcClient.TYPE_INT, STR = PcClient.TYPE_STRING;

	/** The USB listener's port (adb forwards the PC's connection to it). */
	private static final int PORT = 12571;

	private ServiceController<cPhoneService> service;
	private ContentResolver resolver;

	/**
	 * Body of one connection's exchange; it may send, call and read in any order and returns the
	 * replies the test checks.
	 */
	private interface Talk {
		List<PcClient.Reply> with(PcClient pc) throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		SystemProvider.register();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cPhoneService.class)
				.putExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, ServiceBroadcastReceiver.CONNECTION_USB)
				.putExtra("screen", "480*800");
		service = Robolectric.buildService(cPhoneService.class, intent).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** Opens one PC connection, runs the talk while the main looper idles, closes it. */
	private List<PcClient.Reply> talk(final Talk talk) throws Exception {
		return Phone.idleUntilDone(() -> {
			PcClient pc = Phone.connectPc(PORT);
			try {
				return talk.with(pc);
			} finally {
				pc.close();
			}
		});
	}

	/** Sends the requests one after the other on one connection; one reply each. */
	private List<PcClient.Reply> call(final byte[]... requests) throws Exception {
		return talk(pc -> {
			List<PcClient.Reply> replies = new ArrayList<PcClient.Reply>();
			for (byte[] request : requests) {
				replies.add(pc.call(request));
			}
			return replies;
		});
	}

	/**
	 * Uses type as the cmdId too, so a reply's cmdId equals the command type sent.
	 */
	private static byte[] cmd(int type, String uri, String[] projection, byte[] types, String[] selection,
			String... args) {
		return PcClient.command(type, type, uri, projection, types, selection, args);
	}

	private static String[] s(String... values) {
		return values;
	}

	/**
	 * columnValues alternates names and values, for example "address","10086","body","hi"; the new
	 * row's id is parsed from the returned URI.
	 */
	private long insert(String uri, String... columnValues) {
		return ContentUris.parseId(Phone.insert(Uri.parse(uri), (Object[]) columnValues));
	}

	/** The rows of the query, each as its columns' text. */
	private List<List<String>> rows(String uri, String... columns) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// Sorted by _id so rows come back in insertion order.
		Cursor c = resolver.query(Uri.parse(uri), columns, null, null, "_id");
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			// Every column is read as text, so numbers compare as strings such as "1".
			for (int i = 0; i < columns.length; i++) {
				row.add(c.getString(i));
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}

	private static List<Object> row(Object... fields) {
		return Arrays.asList(fields);
	}

	@Test
	public void querySmsRowsBySelection() throws Exception {
		long id = insert(SMS, "address", "10086", "body", "hi", "date", "1700000000000", "type", "1");
		insert(SMS, "address", "10010", "body", "other", "date", "1700000000000", "type", "1");
		// Two selection clauses with their two args; only the 10086 row matches both.
		PcClient.Reply reply = call(cmd(1, SMS, s("_id", "address", "body", "date"), new byte[] { INT, STR, STR, STR },
				s("address=?", "type=?"), "10086", "1")).get(0);
		assertEquals(1, reply.cmdId);
		assertEquals(0, reply.error);
		// _id comes back as an int and date as text formatted yyyy-MM-dd HH:mm in the default time
		// zone.
		assertEquals(Arrays.asList(row((int) id, "10086", "hi",
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(1700000000000L)))),
				reply.elements);
	}

	@Test
	public void failedQueryGivesErrorAndNoElement() throws Exception {
		insert(SMS, "address", "10086");
		// Three requests on one connection, showing that a failed request leaves the connection
		// usable for the next one.
		List<PcClient.Reply> replies = call(
				cmd(1, "content://no.such.provider/rows", s("_id"), new byte[] { INT }, null),
				cmd(1, SMS, s("address"), new byte[] { STR }, null),
				cmd(1, "", s("address"), new byte[] { STR }, null)); // no uri: not the last one's
		assertEquals(1, replies.get(0).error);
		assertEquals(0, replies.get(0).elements.size());
		assertEquals(0, replies.get(1).error);
		assertEquals(Arrays.asList(row("10086")), replies.get(1).elements);
		assertEquals(1, replies.get(2).error);
		assertEquals(0, replies.get(2).elements.size());
	}

	@Test
	public void insertRawContactDataRowAndSms() throws Exception {
		// Selection names are the columns to write and args their values, paired in order.
		List<PcClient.Reply> replies = call(
				cmd(2, RAW, s("_id"), new byte[] { INT }, s("account_name", "account_type"), "me", "local"),
				cmd(2, DATA, s("_id"), new byte[] { INT }, s("raw_contact_id", "mimetype", "data1"), "1", NAME, "Ann"),
				cmd(2, SMS, s("_id"), new byte[] { INT }, s("address", "body", "date", "type"),
						"10086", "hello", "2024-05-06 07:08", "1"));
		// Each insert replies with the new row's _id, which is 1 in the empty tables.
		assertEquals(Arrays.asList(row(1)), replies.get(0).elements);
		assertEquals(Arrays.asList(row(1)), replies.get(1).elements);
		for (PcClient.Reply reply : replies) {
			assertEquals(0, reply.error);
		}
		assertEquals(Arrays.asList(Arrays.asList("1", "me", "local")),
				rows(RAW, "_id", "account_name", "account_type"));
		assertEquals(Arrays.asList(Arrays.asList("1", NAME, "Ann")),
				rows(DATA, "raw_contact_id", "mimetype", "data1"));
		// The SMS date text is stored as epoch milliseconds parsed in the default time zone.
		long date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 07:08").getTime();
		assertEquals(Arrays.asList(Arrays.asList("10086", "hello", String.valueOf(date))),
				rows(SMS, "address", "body", "date"));
	}

	@Test
	public void importContactLinksDataRowsToNewRawContact() throws Exception {
		// This row takes _id 1, so the raw contact made by the import gets 2.
		insert(RAW, "account_name", "old");
		List<PcClient.Reply> replies = talk(pc -> {
			// Sent without waiting for replies; only one reply, the 31's, is read back.
			pc.send(cmd(30, RAW, s("flag", "_id"), new byte[] { INT, INT }, s("account_name"), "me"));
			pc.send(cmd(32, DATA, s("_id"), new byte[] { INT }, s("raw_contact_id", "mimetype", "data1"), "0", NAME, "Ann"));
			pc.send(cmd(31, DATA, s("_id"), new byte[] { INT }, s("raw_contact_id", "mimetype", "data1"), "0", PHONE, "111"));
			return Arrays.asList(pc.read(false));
		});
		PcClient.Reply reply = replies.get(0);
		assertEquals(31, reply.cmdId);
		assertEquals(0, reply.error);
		assertEquals(3, reply.elements.size());
		// Both data rows sent with raw_contact_id 0 end up linked to raw contact 2.
		assertEquals(Arrays.asList(Arrays.asList("2", NAME, "Ann"), Arrays.asList("2", PHONE, "111")),
				rows(DATA, "raw_contact_id", "mimetype", "data1"));
	}

	@Test
	public void updateSmsRowById() throws Exception {
		long id = insert(SMS, "address", "10086", "body", "old", "read", "0");
		insert(SMS, "address", "10010", "body", "keep", "read", "0");
		// The first selection value picks the row by _id and the rest are new values for body and
		// read; the reply carries the count of rows changed.
		PcClient.Reply reply = call(cmd(3, SMS, s("count"), new byte[] { INT }, s("_id", "body", "read"),
				String.valueOf(id), "new", "1")).get(0);
		assertEquals(0, reply.error);
		assertEquals(Arrays.asList(row(1)), reply.elements);
		// The other row keeps its old body and read flag.
		assertEquals(Arrays.asList(Arrays.asList("new", "1"), Arrays.asList("keep", "0")),
				rows(SMS, "body", "read"));
	}

	@Test
	public void deleteSmsRowById() throws Exception {
		long id = insert(SMS, "address", "10086");
		insert(SMS, "address", "10010");
		// No selection columns are given; the only arg is the _id to delete.
		PcClient.Reply reply = call(cmd(4, SMS, s("count"), new byte[] { INT }, null, String.valueOf(id))).get(0);
		assertEquals(0, reply.error);
		assertEquals(Arrays.asList(row(1)), reply.elements);
		assertEquals(Arrays.asList(Arrays.asList("10010")), rows(SMS, "address"));
	}

	@Test
	public void phoneInfoHoldsModelAndScreen() throws Exception {
		// Sixteen string fields are requested; only the first three are checked.
		String[] names = new String[16];
		byte[] types = new byte[16];
		for (int i = 0; i < 16; i++) {
			names[i] = "f" + i;
			types[i] = STR;
		}
		PcClient.Reply reply = call(cmd(8, "", names, types, null)).get(0);
		assertEquals(0, reply.error);
		assertEquals(1, reply.elements.size());
		assertEquals(Build.MODEL, reply.elements.get(0).get(0));
		assertEquals(Build.VERSION.RELEASE, reply.elements.get(0).get(1));
		// Comes from the screen extra passed to the service in setUp.
		assertEquals("480*800", reply.elements.get(0).get(2));
	}

	@Test
	public void sendSmsIsRecordedAsSent() throws Exception {
		PcClient.Reply reply = talk(pc -> Arrays.asList(sendSms(pc, Activity.RESULT_OK))).get(0);
		assertEquals(0, reply.error);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("hello", sent.getText());
		// The sent message is recorded in the sms table with type 2.
		assertEquals(Arrays.asList(Arrays.asList("10086", "hello", "2")),
				rows(SMS, "address", "body", "type"));
	}

	/** Command 20 to 10086; once SmsManager has it, the radio's sent broadcast with the result. */
	private static PcClient.Reply sendSms(PcClient pc, int result) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		pc.send(cmd(20, "", null, null, null, "10086", "hello"));
		// Polls every 50 ms and gives up after about 400 tries, some 20 seconds, since the send
		// reaches SmsManager off the test's thread.
		for (int i = 0; sms.getLastSentTextMessageParams() == null; i++) {
			if (i > 400) throw new AssertionError("no SMS sent");
			Thread.sleep(50);
		}
		// Fires the sent PendingIntent with the given result code, as the radio would; the reply
		// is read only after that.
		sms.getLastSentTextMessageParams().getSentIntent().send(result);
		return pc.read(false);
	}

	@Test
	public void insertWithUnpairedColumnsFails() throws Exception {
		// Two column names but one value.
		PcClient.Reply reply = call(cmd(2, SMS, s("_id"), new byte[] { INT }, s("address", "body"), "10086")).get(0);
		assertEquals(3, reply.error);
		assertEquals(0, reply.elements.size());
		assertEquals(0, rows(SMS, "address").size());
	}

	@Test
	public void sendSmsFailsWithoutSimOrWhenRadioFails() throws Exception {
		final org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf(
				RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class));
		// With no SIM the command must fail before anything is sent.
		phone.setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
		List<PcClient.Reply> replies = talk(pc -> {
			PcClient.Reply noSim = pc.call(cmd(20, "", null, null, null, "10086", "hello"));
			// Restored so the next two sends reach SmsManager.
			phone.setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
			PcClient.Reply empty = pc.call(cmd(20, "", null, null, null, "10086", "")); // SmsManager refuses it
			return Arrays.asList(noSim, sendSms(pc, SmsManager.RESULT_ERROR_GENERIC_FAILURE), empty);
		});
		// Error 9 for the missing SIM, and 3 both for the radio's failure result and for the empty
		// body.
		assertEquals(9, replies.get(0).error);
		assertEquals(3, replies.get(1).error);
		assertEquals(3, replies.get(2).error);
		assertEquals(0, rows(SMS, "address").size()); // neither is in the sent box
	}

	@Test
	public void listContactsJoinsPhoneNumbers() throws Exception {
		// Data rows of two raw contacts, interleaved; the email row must not show up.
		insert(DATA, "raw_contact_id", "1", "mimetype", NAME, "data1", "Ann");
		insert(DATA, "raw_contact_id", "1", "mimetype", PHONE, "data1", "111");
		insert(DATA, "raw_contact_id", "2", "mimetype", NAME, "data1", "Bob");
		insert(DATA, "raw_contact_id", "1", "mimetype", PHONE, "data1", "222");
		insert(DATA, "raw_contact_id", "2", "mimetype", "vnd.android.cursor.item/email_v2", "data1", "b@x");
		PcClient.Reply reply = call(cmd(24, "", s("id", "name", "numbers"), new byte[] { INT, STR, STR }, null)).get(0);
		assertEquals(0, reply.error);
		// Raw contact 1's numbers are joined by commas in _id order; Bob has none and gets a
		// single space.
		assertEquals(Arrays.asList(row(1, "Ann", "111,222"), row(2, "Bob", " ")), reply.elements);
	}

	@Test
	public void batteryLevelFollowsStickyBroadcastOnEachQuery() throws Exception {
		// Level 21 on a scale of 50 is reported as 42, that is 21*100/50.
		battery(21, 50);
		List<PcClient.Reply> replies = talk(pc -> {
			PcClient.Reply first = pc.call(cmd(26, "", s("level"), new byte[] { STR }, null));
			// A new sticky broadcast between the two queries; 90 of 100 gives 90, showing the
			// level is read again on each query.
			battery(90, 100);
			return Arrays.asList(first, pc.call(cmd(26, "", s("level"), new byte[] { STR }, null)));
		});
		assertEquals(Arrays.asList(row("42")), replies.get(0).elements);
		assertEquals(Arrays.asList(row("90")), replies.get(1).elements);
	}

	/**
	 * Replaces the sticky ACTION_BATTERY_CHANGED intent with the given level and scale extras.
	 */
	private static void battery(int level, int scale) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
	}
}
