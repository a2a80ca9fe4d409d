/*
 * Robolectric tests that play the PC side of cPhoneService's socket protocol, using host.PcClient
 * over loopback. startWifi builds and starts the service on the Wi-Fi connection type, which
 * answers on 12581. talk runs one client connection on a worker thread through
 * Phone.idleUntilDone, so the main looper keeps running while the service replies. call sends one
 * request and reads one reply. Requests are built by PcClient and replies carry cmdId, error, rows
 * of elements or file bytes. The tests check how the service frames requests: split across writes,
 * several in one write, empty or unsaveable files, and long fields.
 */
package com.galsadex.cPhoneTool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
	/**
	 * Sent as US-ASCII bytes in a UDP datagram to port 5678 by the discovery test.
	 */
	private static final String IDENTIFY_CODE = "16DE7DCF-F61C-49fe-B4D2-8B707030ADDA";
	private ServiceController<cPhoneService> service;
	private Application app;
	private File sd;

	/**
	 * Lets a test keep one connection open across several sends and reads, and throw from inside.
	 */
	private interface Talk<T> {
		T with(PcClient client) throws Exception;
	}

	@Before
	public void setUp() {
		// Storage must be mounted so the external directory gives a usable sd root for every path
		// sent to the phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		app = RuntimeEnvironment.getApplication();
		// A static flag, so each test resets it before the receiver or service can read a value
		// left by an earlier test.
		ServiceBroadcastReceiver.bServiceStarted = false;
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private void startWifi() {
		Intent intent = new Intent(app, cPhoneService.class)
				.putExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, ServiceBroadcastReceiver.CONNECTION_WIFI);
		service = Robolectric.buildService(cPhoneService.class, intent).create().startCommand(0, 1);
	}

	private static <T> T talk(final int port, final Talk<T> talk) throws Exception {
		// The client is created and closed on the worker thread. The finally block closes it even
		// when a send, read or lambda throws.
		return Phone.idleUntilDone(() -> {
			PcClient client = Phone.connectPc(port);
			try {
				return talk.with(client);
			} finally {
				client.close();
			}
		});
	}

	private static PcClient.Reply call(int port, byte[] request) throws Exception {
		return talk(port, client -> client.call(request));
	}

	/**
	 * Command 33 with no uri and one column "path" of type byte 4. The reply's first row must hold
	 * the external storage path as a String.
	 */
	private static byte[] sdPath(int cmdId) {
		return PcClient.command(cmdId, 33, "", new String[] { "path" }, new byte[] { 4 }, null, null);
	}

	private void assertSdPath(int cmdId, PcClient.Reply reply) {
		assertEquals(cmdId, reply.cmdId);
		assertEquals(0, reply.error);
		assertEquals(Arrays.asList((Object) sd.getPath()), reply.elements.get(0));
	}

	/**
	 * Command 7 with columns size, attr, time and name, typed 3, 3, 4, 4. The folder path goes in
	 * the last argument. Each reply row has the size at index 0 and the name at index 3.
	 */
	private static byte[] listFolder(int cmdId, File dir) {
		return PcClient.command(cmdId, 7, "", new String[] { "size", "attr", "time", "name" },
				new byte[] { 3, 3, 4, 4 }, null, new String[] { dir.getPath() });
	}

	@Test
	public void discoveryPacketStartsWifiListener() throws Exception {
		// create() alone starts the discovery listener, with no start command yet.
		service = Robolectric.buildService(cPhoneService.class).create();
		final byte[] code = IDENTIFY_CODE.getBytes("US-ASCII");
		final Intent[] start = new Intent[1];
		try (DatagramSocket pc = new DatagramSocket()) {
			// The datagram is resent every poll, 20 ms apart, until the service asks for a start.
			// A packet sent before the listener binds is simply lost.
			Phone.idleUntil(() -> {
				pc.send(new DatagramPacket(code, code.length, InetAddress.getByName("127.0.0.1"), 5678));
				Thread.sleep(20);
				return (start[0] = shadowOf(app).getNextStartedService()) != null;
			});
		}
		assertEquals(ServiceBroadcastReceiver.CONNECTION_WIFI,
				start[0].getIntExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, -1));
		// Replaying the requested intent opens the Wi-Fi listener, which must then answer on
		// 12581.
		service.withIntent(start[0]).startCommand(0, 2);
		assertSdPath(1, call(12581, sdPath(1)));
	}

	@Test
	public void commandOverUsbAndAdHoc() throws Exception {
		// Registered before any traffic, so the adhoc_conn broadcast is recorded when the looper
		// delivers it.
		final List<Intent> adHoc = Phone.hear("adhoc_conn");
		// 12581, the Wi-Fi way in, is the one every other test here uses
		app.sendBroadcast(new Intent("NotifyServiceStart"));
		shadowOf(Looper.getMainLooper()).idle();
		service = Robolectric.buildService(cPhoneService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 2);
		assertSdPath(2, call(12571, sdPath(2)));

		// The param an ad hoc join sends. Afterwards port 12591 answers and an adhoc_conn
		// broadcast reports "S_OK".
		service.withIntent(new Intent(app, cPhoneService.class).putExtra("param", "127.0.0.1:12591"))
				.startCommand(0, 3);
		assertSdPath(3, call(12591, sdPath(3)));
		Phone.idleUntil(() -> !adHoc.isEmpty());
		assertEquals("S_OK", adHoc.get(0).getStringExtra("adhoc_extra"));
	}

	@Test
	public void listFolderGivesSizesAndNames() throws Exception {
		startWifi();
		File dir = new File(sd, "docs");
		Phone.write(new File(dir, "a.txt"), "hello");
		Phone.write(new File(dir, "b.txt"), "hi");
		PcClient.Reply reply = call(12581, listFolder(7, dir));
		assertEquals(7, reply.cmdId);
		assertEquals(0, reply.error);
		// Keyed by name because the listing order is not fixed. Sizes come back as Long: "hello"
		// gives 5L and "hi" gives 2L.
		Map<Object, Object> sizes = new HashMap<Object, Object>();
		for (List<Object> element : reply.elements) {
			sizes.put(element.get(3), element.get(0));
		}
		Map<Object, Object> expected = new HashMap<Object, Object>();
		expected.put("a.txt", 5L);
		expected.put("b.txt", 2L);
		assertEquals(expected, sizes);

		// A missing folder gives error 2 and no rows, with the cmdId still echoed.
		reply = call(12581, listFolder(8, new File(sd, "missing")));
		assertEquals(8, reply.cmdId);
		assertEquals(2, reply.error);
		assertTrue(reply.elements.isEmpty());
	}

	@Test
	public void fileFromPhoneGivesItsBytes() throws Exception {
		startWifi();
		File file = new File(sd, "photo.bin");
		Phone.write(file, "picture bytes");
		PcClient.Reply reply = call(12581, PcClient.fileFromPhone(6, false, file.getPath()));
		assertEquals(6, reply.cmdId);
		assertEquals(0, reply.error);
		assertArrayEquals("picture bytes".getBytes("UTF-8"), reply.file);

		// A missing file gives error 2 and no file bytes.
		reply = call(12581, PcClient.fileFromPhone(9, false, new File(sd, "none.bin").getPath()));
		assertEquals(9, reply.cmdId);
		assertEquals(2, reply.error);
		assertNull(reply.file);
	}

	@Test
	public void fileToPhoneArrivingInPieces() throws Exception {
		startWifi();
		final File file = new File(sd, "upload.bin");
		// Bytes 0, 1, …, 255, 0, … so any shifted or lost byte changes the file.
		final byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		final byte[] request = PcClient.fileToPhone(5, true, file.getPath(), content);
		// head is the header length before the content, and first is where the second write ends.
		// The file therefore holds first - head bytes after two writes.
		final int head = request.length - content.length, first = 1000;
		PcClient.Reply[] replies = talk(12581, client -> {
			client.send(Arrays.copyOf(request, head - 2)); // ends inside the file's length
			// Waits up to 4000 × 5 ms for the file to appear. The loop ends either way, and the
			// final asserts decide.
			for (int i = 0; i < 4000 && !file.exists(); i++) {
				Thread.sleep(5);
			}
			client.send(Arrays.copyOfRange(request, head - 2, first));
			// Waits until the service has written all content from the second write, so the third
			// write cannot merge with it.
			for (int i = 0; i < 4000 && file.length() < first - head; i++) { // the phone has read the second write
				Thread.sleep(5);
			}
			// the rest of the file and the next command come in one write; each gets its own reply
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			rest.write(request, first, request.length - first);
			rest.write(sdPath(6));
			client.send(rest.toByteArray());
			// read(false) is used here, as for replies without file bytes. read(true) is used
			// where replies carry files.
			return new PcClient.Reply[] { client.read(false), client.read(false) };
		});
		assertEquals(5, replies[0].cmdId);
		assertEquals(0, replies[0].error);
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		assertSdPath(6, replies[1]);
	}

	@Test
	public void emptyFileToPhoneIsAnsweredAndSoIsTheNextCommand() throws Exception {
		startWifi();
		File file = new File(sd, "empty.jpg");
		// The request id is 0x7FFFF105, yet the reply's cmdId must be 5, as the asserts below
		// expect.
		final byte[] request = PcClient.fileToPhone(0x7FFFF105, true, file.getPath(), new byte[0]);
		PcClient.Reply[] replies = talk(12581, client -> new PcClient.Reply[] { client.call(request), client.call(sdPath(6)) });
		assertEquals(5, replies[0].cmdId);
		assertEquals(0, replies[0].error);
		// Even with no content, the file is created, and the next command is parsed and answered.
		assertTrue(file.exists());
		assertSdPath(6, replies[1]);
	}

	@Test
	public void fileThePhoneCannotSaveIsStillReadToItsEnd() throws Exception {
		startWifi();
		// The folder does not exist, so the file cannot be saved. All 6000 bytes must still be
		// consumed so that command 6 is parsed from the right offset.
		final byte[] request = PcClient.fileToPhone(5, true, new File(sd, "no/such/folder/big.bin").getPath(), new byte[6000]);
		PcClient.Reply[] replies = talk(12581, client -> new PcClient.Reply[] { client.call(request), client.call(sdPath(6)) });
		assertEquals(5, replies[0].cmdId);
		assertSdPath(6, replies[1]);
	}

	@Test
	public void pictureInOneWriteIsRegisteredAndNextCommandAnswered() throws Exception {
		SystemProvider.register();
		startWifi();
		File file = new File(sd, "pic.jpg");
		final byte[] request = PcClient.fileToPhone(0x7FFFF105, true, file.getPath(), "jpeg".getBytes("UTF-8"));
		PcClient.Reply[] replies = talk(12581, client -> new PcClient.Reply[] { client.call(request), client.call(sdPath(6)) });
		assertEquals(5, replies[0].cmdId);
		assertEquals(0, replies[0].error);
		assertSdPath(6, replies[1]);
		// The saved picture must appear exactly once among MediaStore images, matched by its _data
		// path.
		assertEquals(1, Phone.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", file.getPath()));
	}

	@Test
	public void twoFilesFromPhoneBackToBack() throws Exception {
		startWifi();
		File a = new File(sd, "a.bin");
		File b = new File(sd, "b.bin");
		Phone.write(a, "first");
		Phone.write(b, "second file");
		final ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(PcClient.fileFromPhone(1, false, a.getPath()));
		both.write(PcClient.fileFromPhone(2, false, b.getPath()));
		// Both requests go in one write. The replies must come back in request order, each with
		// its own file bytes.
		PcClient.Reply[] replies = talk(12581, client -> {
			client.send(both.toByteArray());
			return new PcClient.Reply[] { client.read(true), client.read(true) };
		});
		assertEquals(1, replies[0].cmdId);
		assertArrayEquals("first".getBytes("UTF-8"), replies[0].file);
		assertEquals(2, replies[1].cmdId);
		assertArrayEquals("second file".getBytes("UTF-8"), replies[1].file);
	}

	@Test
	public void sdCardPath() throws Exception {
		startWifi();
		assertSdPath(33, call(12581, sdPath(33)));
	}

	@Test
	public void backToBackCommandsAndRestart() throws Exception {
		startWifi();
		File dir = new File(sd, "one");
		Phone.write(new File(dir, "x"), "x");
		final ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(listFolder(1, dir));
		both.write(sdPath(2));
		PcClient.Reply[] replies = talk(12581, client -> {
			client.send(both.toByteArray());
			PcClient.Reply first = client.read(false);
			PcClient.Reply second = client.read(false);
			// Command 29 is sent without reading any answer. The same connection must still answer
			// command 4 afterwards.
			client.send(PcClient.command(3, 29, "", null, null, null, null));
			return new PcClient.Reply[] { first, second, client.call(sdPath(4)) };
		});
		assertEquals(1, replies[0].cmdId);
		assertEquals("x", replies[0].elements.get(0).get(3));
		assertSdPath(2, replies[1]);
		assertSdPath(4, replies[2]);
	}

	@Test
	public void requestLongerThanTwoReadsIsAnswered() throws Exception {
		SystemProvider.register();
		startWifi();
		char[] body = new char[5000]; // 10000 bytes, more than two of the phone's reads
		Arrays.fill(body, 'x');
		PcClient.Reply reply = call(12581, PcClient.command(2, 2, "content://sms", new String[] { "_id" },
				new byte[] { PcClient.TYPE_INT }, new String[] { "address", "body" }, new String[] { "10086", new String(body) }));
		assertEquals(0, reply.error);
		assertEquals(1, Phone.count(Uri.parse("content://sms"), "body=?", new String(body)));
	}

	@Test
	public void selectionOfMoreThan127BytesIsRead() throws Exception {
		SystemProvider.register();
		Phone.insert(Uri.parse("content://sms"), "address", "10086", "body", "hi");
		startWifi();
		PcClient.Reply reply = call(12581, PcClient.command(1, 1, "content://sms", new String[] { "body" },
				new byte[] { PcClient.TYPE_STRING }, new String[] { "address=? AND body IS NOT NULL AND address IS NOT NULL AND body<>''" },
				new String[] { "10086" }));
		assertEquals(Arrays.asList(Arrays.asList((Object) "hi")), reply.elements);
	}

	@Test
	public void negativeIntAndLongColumnsKeepTheirBytes() throws Exception {
		SystemProvider.register();
		// Phone.insert stores the -1 as the text "-1".
		Phone.insert(Uri.parse("content://sms"), "address", "10086", "status", -1);
		startWifi();
		PcClient.Reply reply = call(12581, PcClient.command(1, 1, "content://sms", new String[] { "status", "status" },
				new byte[] { PcClient.TYPE_INT, PcClient.TYPE_LONG }, null, null));
		// The same column is asked for as int and as long. -1 and -1L prove the sign bits survive
		// in both widths.
		assertEquals(Arrays.asList(Arrays.asList((Object) (-1), -1L)), reply.elements);
	}

	@Test
	public void receiverStopsServiceAndStartsWifiListenerWhenWifiTurnsOn() {
		// NotifyServiceStop makes the receiver stop cPhoneService.
		app.sendBroadcast(new Intent("NotifyServiceStop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cPhoneService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// A change from enabling to enabled must start the service on the Wi-Fi connection type.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
				.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(cPhoneService.class.getName(), start.getComponent().getClassName());
		assertEquals(ServiceBroadcastReceiver.CONNECTION_WIFI,
				start.getIntExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, -1));
	}
}
