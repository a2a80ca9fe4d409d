package com.galsadex.cPhoneSyncPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ds.bluetoothUtil.BluetoothTools;
import com.galsadex.cPhoneTool.AndroidService.AndroidService;
import com.galsadex.cPhoneTool.Phone;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;

import host.SystemProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Contacts and SMS sync: one AndroidService on 10010 plays both phones (peer 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Contacts are stored as data rows, keyed by raw_contact_id and told apart by mimetype.
	 */
	private static final Uri DATA = Uri.parse("content://com.android.contacts/data");
	private static final Uri SMS = Uri.parse("content://sms");
	private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

	private ServiceController<AndroidService> service;
	private ActivityController<? extends Activity> screen;
	private File dir;
	/**
	 * Broadcasts with the "connect" and "endofsending" actions are collected here, and
	 * lastBroadcast searches them.
	 */
	private List<Intent> heard;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "cPhone");
		SystemProvider.register();
		// With this peer address, what the app sends to the other phone reaches this test's own
		// service.
		new ConnectSocket().SetAddressIp("127.0.0.1");
		heard = Phone.hear("connect", "endofsending");
		service = Robolectric.buildService(AndroidService.class).create();
		// An empty connection is retried until the listener accepts it, so every test starts with
		// the service up.
		send(null, null); // the listener is up
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.destroy();
		}
		service.destroy();
		// Static state set during a test is reset so that the next test starts clean.
		ContactInfo.stop = false;
		SyncContactActivity.notifyEvent = null;
		SyncSMSActivity.notifyEvent = null;
		new ConnectSocket().setSendData(true);
		new BluetoothTools().setBluetoothSocket(null);
	}

	@Test
	public void contactsAreFetchedListedAndSaved() throws Exception {
		addContact(1, "Ann", "111");
		addContact(2, "Bob", "222");
		addContact(3, "Cy", "333");
		Activity a = open(SyncContactActivity.class);
		// The label reads selected over total: nothing checked yet, out of three fetched contacts.
		Phone.idleUntil(() -> "( 0 / 3 )".equals(text(a, R.id.textView_selected)));
		ListView list = (ListView) a.findViewById(R.id.listView_contacts);
		// Lays out the list rows so that getChildAt can return them.
		shadowOf(list).populateItems();
		assertEquals("Ann", text(list.getChildAt(0), R.id.textView_name));
		assertEquals("Cy", text(list.getChildAt(2), R.id.textView_name));

		// Saving with nothing checked only shows a toast; the count of three names proves nothing
		// was written.
		a.findViewById(R.id.button_save).performClick();
		assertEquals(a.getString(R.string.sel_contact), ShadowToast.getTextOfLatestToast());
		assertEquals(3, Phone.count(DATA, "mimetype=?", NAME));

		// Rows 0 and 2 are checked, which are Ann and Cy.
		list.getChildAt(0).findViewById(R.id.checkBox_contact).performClick();
		list.getChildAt(2).findViewById(R.id.checkBox_contact).performClick();
		assertEquals("( 2 / 3 )", text(a, R.id.textView_selected));
		a.findViewById(R.id.button_save).performClick();
		Phone.idleUntil(() -> a.getString(R.string.save_contact_ok).equals(ShadowToast.getTextOfLatestToast()));
		// Ann and Cy's number now appear twice, because the saved copies are added next to the
		// originals; Bob, who was not checked, appears once.
		assertEquals(2, Phone.count(DATA, "data1=?", "Ann"));
		assertEquals(2, Phone.count(DATA, "data1=?", "333"));
		assertEquals(1, Phone.count(DATA, "data1=?", "Bob"));
	}

	@Test
	public void smsAreFetchedListedAndSaved() throws Exception {
		addSms("555", "Ann", 1000L, "hello");
		addSms("666", "Bob", 2000L, "bye");
		Activity a = open(SyncSMSActivity.class);
		Phone.idleUntil(() -> "( 0 / 2 )".equals(text(a, R.id.textView_selected)));
		ListView list = (ListView) a.findViewById(R.id.listView_sms);
		shadowOf(list).populateItems();
		// Each row shows the sender as person followed by the address in brackets.
		assertEquals("From: Ann(555)", text(list.getChildAt(0), R.id.textView_name));
		assertEquals("bye", text(list.getChildAt(1), R.id.textView_content));

		a.findViewById(R.id.button_save).performClick();
		assertEquals(a.getString(R.string.sel_sms), ShadowToast.getTextOfLatestToast());
		assertEquals(2, Phone.count(SMS, null));

		list.getChildAt(1).findViewById(R.id.checkBox_sms).performClick();
		a.findViewById(R.id.button_save).performClick();
		Phone.idleUntil(() -> a.getString(R.string.save_sms_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The saved copy keeps its address and date, so it matches the original, making two rows.
		assertEquals(2, Phone.count(SMS, "body=? AND address=? AND date=?", "bye", "666", "2000"));
		assertEquals(1, Phone.count(SMS, "body=?", "hello"));

		// The second message is still checked; with an SMS provider that throws on insert, saving
		// shows the failure toast.
		Robolectric.setupContentProvider(SmsRefused.class, "sms");
		a.findViewById(R.id.button_save).performClick();
		Phone.idleUntil(() -> a.getString(R.string.sync_sms_fail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void phoneWithoutContactsOrSmsSaysSo() throws Exception {
		Activity a = open(SyncContactActivity.class);
		Phone.idleUntil(() -> a.getString(R.string.no_contact).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("( 0 / 0 )", text(a, R.id.textView_selected));
		screen.destroy();
		Activity b = open(SyncSMSActivity.class);
		Phone.idleUntil(() -> b.getString(R.string.no_sms).equals(ShadowToast.getTextOfLatestToast()));
		// With no messages, no message file is written.
		assertFalse(new File(dir, "cPhone_message.xml").exists());
		// Selecting all on an empty list leaves the count at zero.
		b.findViewById(R.id.checkBox_all).performClick();
		assertEquals("( 0 / 0 )", text(b, R.id.textView_selected));
	}

	@Test
	public void answerThatComesWhileTheRequestIsWrittenIsKept() throws Exception {
		answerWhileAsking(SyncContactActivity.class, "noContact", R.string.no_contact);
		screen.destroy();
		answerWhileAsking(SyncSMSActivity.class, "noSMS", R.string.no_sms);
	}

	@Test
	public void contactsRequestThatCannotGoOutFails() throws Exception {
		// Every write to the other phone throws, so the contacts request cannot be sent.
		bluetooth(new PipedOutputStream() {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				throw new IOException("the other phone is gone");
			}
		});
		Activity a = open(SyncContactActivity.class);
		Phone.idleUntil(() -> a.getString(R.string.sync_contact_fail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cancelStopsAnExportUnderWay() throws Exception {
		Robolectric.setupContentProvider(HeldContacts.class, "com.android.contacts");
		try {
			send("contacts", null);
			// await returns false after 20 seconds, which fails the test if the export never
			// reaches its query.
			assertTrue(HeldContacts.holding.await(20, TimeUnit.SECONDS));
			send("cancel_sync_contact", null);
			// The cancel command sets the static stop flag while the export is blocked inside the
			// query.
			Phone.idleUntil(() -> ContactInfo.stop);
		} finally {
			// Always released so that the export thread does not stay blocked after the test; the
			// latches are static, so once released they stay open.
			HeldContacts.released.countDown();
		}
	}

	@Test
	public void cancelIsRecordedAndBroadcast() throws Exception {
		send("cancel", null);
		Phone.idleUntil(() -> "cancel".equals(lastBroadcast("connect", "content")));
		// A cancel also turns off sending in ConnectSocket.
		assertFalse(new ConnectSocket().getSendData());
	}

	@Test
	public void receivedFileKeepsOnlyItsName() throws Exception {
		// The file name carries a parent step; only its last part, x.txt, should be used under
		// cPhone.
		send("../x.txt", "hi");
		File saved = new File(dir, "x.txt");
		Phone.idleUntil(() -> saved.getPath().equals(lastBroadcast("endofsending", "path")));
		assertEquals("hi", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Nothing was written outside cPhone.
		assertFalse(new File(dir.getParentFile(), "x.txt").exists());
	}

	/** The other phone's answer (a download content) comes while the screen still writes its request. */
	private void answerWhileAsking(Class<? extends Activity> cls, String answer, int toast) throws Exception {
		// asking opens when the screen starts its write, and answered lets that write return.
		final CountDownLatch asking = new CountDownLatch(1);
		final CountDownLatch answered = new CountDownLatch(1);
		bluetooth(new PipedOutputStream() {
			@Override
			public void write(byte[] b, int off, int len) {
				// The write blocks, so the screen is still sending its request when the answer
				// arrives.
				asking.countDown();
				try {
					answered.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		Activity a = open(cls);
		assertTrue(asking.await(20, TimeUnit.SECONDS));
		// The answer arrives as a "download" broadcast whose content extra holds the reply.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("download").putExtra("content", answer));
		// Running the main looper delivers the broadcast to the screen while its write is still
		// blocked.
		shadowOf(Looper.getMainLooper()).idle();
		// Releasing the write lets the screen go on; the expected toast shows the answer was kept.
		answered.countDown();
		Phone.idleUntil(() -> a.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Makes Bluetooth the link to the other phone; what the screens send goes to out. */
	private static void bluetooth(PipedOutputStream out) {
		// Shadow.newInstanceOf makes a BluetoothSocket without a device, used only for its output
		// stream.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		shadowOf(socket).setOutputStream(out);
		new BluetoothTools().setBluetoothSocket(socket);
	}

	private Activity open(Class<? extends Activity> cls) {
		screen = Robolectric.buildActivity(cls).setup();
		return screen.get();
	}

	/** Sends what the other phone would send to 10010: a command, or a file name and its bytes. */
	private static void send(String head, String body) throws Exception {
		// Retries every 50 ms while nothing is listening, and gives up with the ConnectException
		// after about 200 tries, roughly ten seconds.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 10010)) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				if (head != null) {
					// writeUTF sends two length bytes and then the text; for example, "cancel"
					// takes 8 bytes.
					out.writeUTF(head);
				}
				if (body != null) {
					// The body follows the head as raw bytes with no length; its end is marked by
					// the socket closing when the try block exits.
					out.write(body.getBytes("UTF-8"));
				}
				out.flush();
				return;
			} catch (java.net.ConnectException e) {
				if (i > 200) throw e;
				Thread.sleep(50);
			}
		}
	}

	private String lastBroadcast(String action, String extra) {
		String value = null;
		// Scans every heard broadcast, so the last matching value wins; null means none matched.
		for (Intent it : heard) {
			if (action.equals(it.getAction()) && it.hasExtra(extra)) {
				value = it.getStringExtra(extra);
			}
		}
		return value;
	}

	private static String text(Object view, int id) {
		// An activity is searched from its window's decor view, and any other object is taken to
		// be a view.
		View root = view instanceof Activity ? ((Activity) view).getWindow().getDecorView() : (View) view;
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void addContact(long id, String name, String phone) {
		Phone.insert(DATA, "raw_contact_id", id, "mimetype", NAME, "data1", name);
		Phone.insert(DATA, "raw_contact_id", id, "mimetype", PHONE, "data1", phone);
	}

	private static void addSms(String address, String person, long date, String body) {
		Phone.insert(SMS, "address", address, "person", person, "date", date, "body", body, "type", 1, "read", 1);
	}

	/** An SMS provider that refuses writes, as Android does to an app without the right. */
	public static class SmsRefused extends SystemProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new SecurityException("no right to write messages");
		}
	}

	/** The contacts provider; its query waits until the test lets it go. */
	public static class HeldContacts extends SystemProvider {
		/**
		 * holding opens when the query starts, and released lets the query go on.
		 */
		static final CountDownLatch holding = new CountDownLatch(1);
		static final CountDownLatch released = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			holding.countDown();
			try {
				released.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Once released, the query answers as the normal provider would.
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}
}
