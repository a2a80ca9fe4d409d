/*
 * Runs the Bluetooth link under Robolectric. BluetoothFirstActivity starts a server or client
 * service, shadow sockets play the other phone, and SyncPhoneActivity shows the peer's model name.
 * Each test clicks the real buttons, uses startRecorded to create the service the activity asked
 * for, and connects a peer. It then feeds writeUTF strings into the socket for the app to read and
 * reads back what the app wrote. The handshake is the string "sucess" followed by a device model;
 * "cancel", "contacts" and a closed stream are the other inputs tested. The app keeps the link in
 * static state, so setUp clears it before each test.
 */
package com.ds.bluetoothUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.galsadex.cPhoneSyncPhone.SyncPhoneActivity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
	/**
	 * Used to read the recorded service starts and the app's strings.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service built by startRecorded is kept here so that tearDown can destroy it and end
	 * its threads.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void setUp() {
		// External storage is mounted so the contacts export has somewhere to write its file under
		// cPhone/.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SystemProvider.register();
		// The static server socket is cleared so that peerConnects waits for this test's server,
		// not one left from an earlier test.
		ReflectionHelpers.setStaticField(BluetoothServerConnThread.class, "serverSocket", null);
		// Fresh instances reset the link state because the tests rely on it being shared:
		// peerConnects reads it back through yet another new BluetoothTools.
		BluetoothTools tools = new BluetoothTools();
		tools.setBluetoothSocket(null);
		tools.setConnect(null);
		tools.setUsername(null);
		ConnectSocket cs = new ConnectSocket();
		cs.setConnect(null);
		cs.setUsername(null);
		// Clears the static activity reference left by an earlier test.
		SyncPhoneActivity.act = null;
	}

	@After
	public void tearDown() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
	}

	/** Creates the service that the activity asked Android to start, as Android would. */
	private <T extends Service> T startRecorded(Class<T> type) {
		Intent started;
		// Skips recorded starts of other services; if none matches, getNextStartedService returns
		// null and the loop ends with a NullPointerException.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(type.getName()));
		// Creates the service and then delivers onStartCommand with flags 0 and startId 1, as the
		// system would.
		ServiceController<T> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
		services.add(service);
		return service.get();
	}

	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The other phone connects to the listening server service; returns the server's socket. */
	private static BluetoothSocket peerConnects() throws Exception {
		// The listening socket is a static field on the server thread; the test waits until that
		// thread has opened it.
		Phone.idleUntil(() -> ReflectionHelpers.getStaticField(BluetoothServerConnThread.class, "serverSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getStaticField(BluetoothServerConnThread.class, "serverSocket");
		// deviceConnected makes the pending accept return, and it gives back the socket the server
		// side now holds.
		final BluetoothSocket socket = shadowOf(server).deviceConnected(device("00:11:22:33:44:55", "Peer"));
		// Waits until the service has stored the accepted socket, so bytes fed next reach its
		// reader.
		Phone.idleUntil(() -> new BluetoothTools().getBluetoohSocket() == socket);
		return socket;
	}

	private static Intent nextActivity(Activity from, Class<?> type) {
		// Drains the activity starts in order, skipping any that are not the wanted class.
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				return next;
			}
		}
		throw new AssertionError("not started: " + type.getName());
	}

	private static String remoteName(Activity sync) {
		return ((TextView) sync.findViewById(R.id.textView_remote)).getText().toString();
	}

	@Test
	public void serverAcceptsPeerAndSyncPhoneShowsItConnected() throws Exception {
		BluetoothFirstActivity first = Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get();
		first.findViewById(R.id.startServerBtn).performClick();
		startRecorded(BluetoothServerService.class);
		BluetoothSocket socket = peerConnects();

		// Bytes written to the input stream feeder are what the app reads from the socket.
		DataOutputStream peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		// The server expects "sucess", spelled exactly so, and then the peer's model, each in
		// writeUTF form: two length bytes followed by the text.
		peer.writeUTF("sucess");
		peer.writeUTF("PeerModel");
		peer.flush();
		// The first screen finishes once the handshake has been read.
		Phone.idleUntil(first::isFinishing);

		// The sync screen is started from the intent the first screen sent, as it would be on a
		// device.
		Activity sync = Robolectric.buildActivity(SyncPhoneActivity.class, nextActivity(first, SyncPhoneActivity.class))
				.setup().get();
		assertEquals("PeerModel", remoteName(sync));
	}

	@Test
	public void peerCancelShowsSyncPhoneDisconnectedAndStopsServer() throws Exception {
		// The sync screen is set up before the link, so it is already showing when the connection
		// update arrives.
		Activity sync = Robolectric.buildActivity(SyncPhoneActivity.class).setup().get();
		BluetoothFirstActivity first = Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get();
		first.findViewById(R.id.startServerBtn).performClick();
		BluetoothServerService server = startRecorded(BluetoothServerService.class);
		BluetoothSocket socket = peerConnects();
		DataOutputStream peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		peer.writeUTF("sucess");
		peer.writeUTF("PeerModel");
		peer.flush();
		Phone.idleUntil(() -> "PeerModel".equals(remoteName(sync)));
		assertTrue(first.isFinishing());

		// A "cancel" from the peer makes the service stop itself, drop the shared socket and close
		// it; the next assertions check each of these.
		peer.writeUTF("cancel");
		peer.flush();
		Phone.idleUntil(() -> remoteName(sync).isEmpty());
		assertTrue(shadowOf(server).isStoppedBySelf());
		assertNull(new BluetoothTools().getBluetoohSocket());
		assertFalse(socket.isConnected());
	}

	@Test
	public void clientListsBondedDevicesConnectsAndUpdatesSyncPhone() throws Exception {
		BluetoothDevice peer = device("00:11:22:33:44:66", "PeerPhone");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(peer)));
		// The test relies on this being the socket the client service then gets for the same
		// device and UUID, since it reads the app's output from it.
		BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(BluetoothTools.PRIVATE_UUID);
		Activity sync = Robolectric.buildActivity(SyncPhoneActivity.class).setup().get();
		BluetoothFirstActivity first = Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get();

		first.findViewById(R.id.startClientBtn).performClick();
		startRecorded(BluetoothClientService.class);
		ListView list = (ListView) first.findViewById(R.id.listView1);
		// There is one bonded device, so the list has one row.
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the row starts the connection to that device.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		Phone.idleUntil(first::isFinishing);
		// The output stream sink yields what the app wrote to the socket.
		DataInputStream link = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		assertEquals("sucess", link.readUTF());
		// The client's hello mirrors the server handshake: "sucess" and then this phone's own
		// model.
		assertEquals(Build.MODEL, link.readUTF());
		assertEquals("PeerPhone", remoteName(sync));
	}

	@Test
	public void refusingDeviceGivesConnectErrorToast() throws Exception {
		BluetoothDevice peer = device("00:11:22:33:44:77", "Refuser");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(peer)));
		BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(BluetoothTools.PRIVATE_UUID);
		// connect on this socket throws, so the client never gets a link.
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		BluetoothFirstActivity first = Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get();
		first.findViewById(R.id.startClientBtn).performClick();
		startRecorded(BluetoothClientService.class);
		ListView list = (ListView) first.findViewById(R.id.listView1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		String error = app.getString(R.string.action_connect_error);
		Phone.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		// On a failed connect the first screen stays open so the user can pick again.
		assertFalse(first.isFinishing());
	}

	/** sendInfoFile reads the hard-coded /sdcard/cPhone/, which this machine lacks; the export before it is checked. */
	@Test
	public void contactsRequestWithoutContactsIsAnsweredNoContact() throws Exception {
		// Only the server is started here; the peer then asks for contacts over the accepted
		// socket.
		Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get()
				.findViewById(R.id.startServerBtn).performClick();
		startRecorded(BluetoothServerService.class);
		BluetoothSocket socket = peerConnects();

		DataOutputStream peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		peer.writeUTF("contacts");
		peer.flush();
		DataInputStream link = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		// With no contacts, the answer is "noContact".
		assertEquals("noContact", Phone.idleUntilDone(link::readUTF));
		File backup = new File(Environment.getExternalStorageDirectory(), "cPhone/cPhone_Contacts.vcf");
		// The export still creates the vcf file, and it is empty.
		assertTrue(backup.exists());
		assertEquals(0, backup.length());
	}

	/** The address book can't be read: server and client alike answer contact_fail. */
	@Test
	public void unreadableContactsAreAnsweredContactFail() throws Exception {
		// Replaces the contacts provider so that every query returns a null cursor.
		Robolectric.setupContentProvider(NoContacts.class, "com.android.contacts");
		Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get()
				.findViewById(R.id.startServerBtn).performClick();
		startRecorded(BluetoothServerService.class);
		assertEquals("contact_fail", ask(peerConnects(), "contacts"));
		// The client side is connected after the server's and is asked the same request on its own
		// socket.
		assertEquals("contact_fail", ask(clientConnects(), "contacts"));
	}

	/** The other phone goes away: server and client alike close their end of the link. */
	@Test
	public void peerLeavingClosesTheLink() throws Exception {
		Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get()
				.findViewById(R.id.startServerBtn).performClick();
		startRecorded(BluetoothServerService.class);
		// Each link is tried in turn: first the accepted server socket, then the client's.
		for (BluetoothSocket socket : new BluetoothSocket[] { peerConnects(), clientConnects() }) {
			// Closing the feeder gives the app end-of-stream, as if the peer had gone away.
			shadowOf(socket).getInputStreamFeeder().close();
			InputStream sink = shadowOf(socket).getOutputStreamSink();
			// Reads until -1, which comes only once the app closes its end of the socket.
			Phone.idleUntilDone(() -> { while (sink.read() != -1) {} return null; });
		}
	}

	/** This phone, as client, connects to a bonded peer; returns the socket, its hello read. */
	private BluetoothSocket clientConnects() throws Exception {
		BluetoothDevice peer = device("00:11:22:33:44:88", "PeerPhone");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(peer)));
		BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(BluetoothTools.PRIVATE_UUID);
		BluetoothFirstActivity first = Robolectric.buildActivity(BluetoothFirstActivity.class).setup().get();
		first.findViewById(R.id.startClientBtn).performClick();
		startRecorded(BluetoothClientService.class);
		// Row 0 is the only bonded device.
		Phone.choose(first.<ListView>findViewById(R.id.listView1), 0);
		Phone.idleUntil(first::isFinishing);
		DataInputStream link = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		// The two hello strings are read and dropped so that the next read in ask gets the answer.
		link.readUTF();
		link.readUTF();
		return socket;
	}

	/** The peer sends a request; returns this phone's answer. */
	private static String ask(BluetoothSocket socket, String request) throws Exception {
		DataOutputStream peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		peer.writeUTF(request);
		peer.flush();
		return Phone.idleUntilDone(new DataInputStream(shadowOf(socket).getOutputStreamSink())::readUTF);
	}

	/** A contacts provider that can't be queried. */
	public static class NoContacts extends SystemProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null cursor is the unreadable case; the test above expects "contact_fail" for it.
			return null;
		}
	}
}
