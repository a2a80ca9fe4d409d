/*
 * Drives the Wi-Fi hotspot screens under Robolectric and checks their effects through the shadow
 * Wi-Fi manager, the name table behind MyAdb, the values every new ConnectSocket sees and
 * SyncPhoneActivity's remote label. Radio takes over the soft-AP calls so a test can read whether
 * a hotspot runs and under which SSID, and radio() sets the address, DHCP server and scan that the
 * join path reads. setUp clears Radio.apOn, the ConnectSocket values and SyncPhoneActivity's
 * statics before each test, because all of them outlive a single test's activities. tearDown
 * destroys every service a test created, and the helpers at the end turn dialog answers, list
 * labels and waits into single calls.
 */
package com.galsadex.cPhoneTool.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsadex.cPhoneSyncPhone.SyncPhoneActivity;
import com.galsadex.cPhoneTool.AdHocActivity.ConnectPhoneActivity;
import com.galsadex.cPhoneTool.AndroidService.AndroidService;
import com.galsadex.cPhoneTool.AndroidService.WifiService;
import com.galsadex.cPhoneTool.Phone;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;
import com.galsadex.cPhoneTool.manager.MyAdb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The hotspot screens (WifiAdHocActivity, ConnectPhoneActivity), WifiActivity and SyncPhoneActivity's link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiScreensTest.Radio.class)
public class WifiScreensTest {
	/** Robolectric's startTetheredHotspot and stopSoftAp return false and keep no state; this keeps it. */
	@Implements(WifiManager.class)
	public static class Radio extends ShadowWifiManager {
		/**
		 * Set by startTetheredHotspot and cleared by stopSoftAp. It is static because Robolectric
		 * creates the shadow instance itself, so tests reach the flag through the class, and setUp
		 * resets it because it outlives each test.
		 */
		static boolean apOn;

		@Implementation
		protected boolean startTetheredHotspot(SoftApConfiguration config) {
			// The config argument is ignored here. hotspot() reads the SSID from
			// getSoftApConfiguration() instead, and this line only records that the AP is on and
			// reports success.
			return apOn = true;
		}

		@Implementation
		protected boolean stopSoftAp() {
			apOn = false;
			// Always reports success and leaves the stored configuration in place, so only apOn
			// tells hotspot() that the AP is down.
			return true;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * Every service a test creates is added here so that tearDown destroys each one after the
	 * test, whatever its result.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void setUp() throws Exception {
		Radio.apOn = false;
		// A fresh instance is enough to clear the server IP, connection and user name, since the
		// tests read them back through other new instances. A value left by an earlier test would
		// decide the assertions on them.
		ConnectSocket cs = new ConnectSocket();
		cs.SetServerIp(null);
		cs.setConnect(null);
		cs.setUsername(null);
		// SyncPhoneActivity keeps its instance and connection type in statics, which outlive the
		// previous test's activity.
		SyncPhoneActivity.act = null;
		SyncPhoneActivity.connType = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Runs even when the test failed, destroying the services in the order they were created.
		for (ServiceController<?> s : services) {
			s.destroy();
		}
	}

	@Test
	public void createAsksForNameOnceThenUsesTheKeptName() {
		ConnectPhoneActivity phone = Robolectric.setupActivity(ConnectPhoneActivity.class);
		phone.findViewById(R.id.button1).performClick();
		// Cancelling must leave the name table empty, so the next click has to ask again.
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		assertNull(storedName());
		phone.findViewById(R.id.button1).performClick();
		answer("Lab", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lab", storedName());
		assertEquals("cPhone-Lab", hotspot());
		// Kept so that later clicks can prove no new dialog appeared: the latest dialog stays this
		// same object when the kept name is reused.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		phone.findViewById(R.id.button1).performClick(); // ConnectPhoneActivity toggles: now off
		assertNull(hotspot());
		// Turning the hotspot back on must reuse the stored name without asking.
		phone.findViewById(R.id.button1).performClick();
		assertEquals("cPhone-Lab", hotspot());
		assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());

		// Dropping the database removes the kept name, so WifiAdHocActivity must ask again and
		// store "Two".
		app.deleteDatabase("cPhone.db");
		WifiAdHocActivity adhoc = Robolectric.setupActivity(WifiAdHocActivity.class);
		adhoc.findViewById(R.id.button1).performClick();
		answer("Two", DialogInterface.BUTTON_POSITIVE);
		assertEquals("cPhone-Two", hotspot());
		asked = ShadowAlertDialog.getLatestAlertDialog();
		// The test expects the second click to leave the hotspot on as cPhone-Two and ask nothing,
		// so this screen is not expected to toggle the way ConnectPhoneActivity does.
		adhoc.findViewById(R.id.button1).performClick();
		assertEquals("cPhone-Two", hotspot());
		assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void connectListsOnlyCPhoneHotspotsAndJoinsTheChosenOne() throws Exception {
		keepName("Me");
		// The scan holds cPhone-Lab, Office and cPhone, yet joinFirst expects the single label
		// Lab. The list must therefore drop SSIDs without the cPhone- prefix (the bare cPhone
		// among them) and show the rest with the prefix removed.
		radio("10.0.0.2", "cPhone-Lab", "Office", "cPhone");

		WifiAdHocActivity adhoc = Robolectric.setupActivity(WifiAdHocActivity.class);
		adhoc.findViewById(R.id.button2).performClick();
		joinFirst(adhoc.<ListView>findViewById(R.id.listView1));
		assertNotNull(adhoc.findViewById(R.id.button1)); // the hotspot screen is back

		// Clears the server IP that the first join set, so the second joinFirst proves that
		// ConnectPhoneActivity sets it again.
		new ConnectSocket().SetServerIp(null);
		final ConnectPhoneActivity phone = Robolectric.setupActivity(ConnectPhoneActivity.class);
		phone.findViewById(R.id.button2).performClick();
		// Unlike the adhoc screen, this one is waited for: the test idles until the list view
		// exists and has an adapter before choosing.
		Phone.idleUntil(() -> list(phone) != null && list(phone).getAdapter() != null);
		joinFirst(list(phone));
	}

	@Test
	public void joinFailureOpensWifiSettings() throws Exception {
		keepName("Me");
		radio("10.0.0.2", "cPhone-Lab");
		// Makes addNetwork fail, so choosing the hotspot takes the failure path on both screens.
		// Each screen is then expected to open the system Wi-Fi settings and come back to its
		// hotspot view.
		shadowOf(wifi).setAddNetworkFailure();
		final WifiAdHocActivity adhoc = Robolectric.setupActivity(WifiAdHocActivity.class);
		adhoc.findViewById(R.id.button2).performClick();
		Phone.choose(adhoc.<ListView>findViewById(R.id.listView1), 0);
		Phone.idleUntil(() -> wifiSettingsOpened(adhoc));
		Phone.idleUntil(() -> adhoc.findViewById(R.id.button2) != null); // the hotspot screen is back
		final ConnectPhoneActivity phone = Robolectric.setupActivity(ConnectPhoneActivity.class);
		phone.findViewById(R.id.button2).performClick();
		Phone.idleUntil(() -> list(phone) != null && list(phone).getAdapter() != null);
		Phone.choose(list(phone), 0);
		Phone.idleUntil(() -> wifiSettingsOpened(phone));
		Phone.idleUntil(() -> phone.findViewById(R.id.button2) != null); // the hotspot screen is back
	}

	@Test
	public void wifiTabHearsThePhoneAndConnectsToIt() throws Exception {
		final List<Intent> reports = Phone.hear("connect"); // AndroidService's
		final SyncPhoneActivity sync = Robolectric.setupActivity(SyncPhoneActivity.class);
		// Both services are only created, not started, and are kept for tearDown.
		services.add(Robolectric.buildService(AndroidService.class).create());
		services.add(Robolectric.buildService(WifiService.class).create());
		WifiActivity tab = Robolectric.setupActivity(WifiActivity.class);
		tab.findViewById(R.id.button2).performClick();
		final ListView lv = tab.findViewById(R.id.listView1);
		Phone.idleUntil(() -> lv.getAdapter() != null);
		assertEquals(Arrays.asList(Build.MODEL), labels(lv));
		Phone.choose(lv, 0);
		// Waits until one heard report carries the content "sucess"; the checks below read the
		// state in place at that point.
		Phone.idleUntil(() -> reports.stream().anyMatch(i -> "sucess".equals(i.getStringExtra("content"))));
		assertEquals("127.0.0.1", new ConnectSocket().getAddressIp());
		assertEquals("sucess", new ConnectSocket().getConnect());
		assertEquals(Build.MODEL, remote(sync));
		// A successful connect is expected to finish the tab.
		assertTrue(tab.isFinishing());
	}

	@Test
	public void disconnectClearsThePeerAndStopsOwnHotspot() throws Exception {
		final SyncPhoneActivity sync = Robolectric.setupActivity(SyncPhoneActivity.class);
		services.add(Robolectric.buildService(AndroidService.class).create());
		keepName("Me");
		Robolectric.setupActivity(WifiAdHocActivity.class).findViewById(R.id.button1).performClick();
		assertEquals("cPhone-Me", hotspot());
		// The assertion here is that starting the hotspot leaves connType at
		// CONNECT_TYPE_BLUETOOTH.
		assertEquals(SyncPhoneActivity.CONNECT_TYPE_BLUETOOTH, SyncPhoneActivity.connType);
		Phone.idleUntilDone(() -> { // the other phone joins and says hello on 10010
			for (int i = 0; ; i++) {
				try (Socket s = new Socket("127.0.0.1", 10010)) {
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeUTF("sucess");
					// writeBytes sends the low byte of each char with no length prefix, so the
					// name follows the writeUTF string directly. The test expects "Peer" to reach
					// the remote label.
					out.writeBytes("Peer");
					return null;
				} catch (java.net.ConnectException e) {
					// Refused connects are retried every 50 ms while the listener may not be up
					// yet. On the attempt with i = 101, after about 5 s of sleeps, the
					// ConnectException is rethrown and fails the test.
					if (i > 100) throw e;
					Thread.sleep(50);
				}
			}
		});
		Phone.idleUntil(() -> "Peer".equals(remote(sync)));

		sync.findViewById(R.id.Button_connect).performClick();
		// Confirming the disconnect dialog must stop this phone's hotspot, blank the remote label
		// and leave ConnectSocket's connection and user name null.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		Phone.idleUntil(() -> hotspot() == null);
		Phone.idleUntil(() -> "".equals(remote(sync)));
		assertNull(new ConnectSocket().getConnect());
		assertNull(new ConnectSocket().getUsername());
	}

	/** Chooses the only listed hotspot "Lab"; the join reaches the ping, which this machine lacks. */
	private void joinFirst(ListView lv) throws Exception {
		assertEquals(Arrays.asList("Lab"), labels(lv));
		// Clears earlier toasts so that the wait below matches only the toast this join shows.
		ShadowToast.reset();
		Phone.choose(lv, 0);
		// The connect_fail toast is taken as the sign that the join attempt has finished.
		Phone.idleUntil(() -> app.getString(R.string.connect_fail).equals(ShadowToast.getTextOfLatestToast()));
		List<WifiConfiguration> nets = wifi.getConfiguredNetworks();
		// The join adds a network, and the last configured one must carry the SSID in double
		// quotes, as WifiConfiguration expects for a plain SSID.
		assertEquals("\"cPhone-Lab\"", nets.get(nets.size() - 1).SSID);
		// The server IP comes from the DHCP server address set in radio().
		assertEquals("127.0.0.1", new ConnectSocket().getServerIp());
	}

	/** Plays the radio: this phone's address, the DHCP server 127.0.0.1 and the scan. */
	private void radio(String ip, String... ssids) throws Exception {
		shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName(ip));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 0x0100007f;
		shadowOf(wifi).setDhcpInfo(dhcp);
		List<ScanResult> scan = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			// Every entry shares BSSID, security, level and frequency, so only the SSID differs
			// between entries.
			scan.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412));
		}
		shadowOf(wifi).setScanResults(scan);
	}

	private String hotspot() {
		// Radio never clears the stored configuration, so apOn alone tells off from on: null when
		// it is off, otherwise the SSID the shadow holds.
		return Radio.apOn ? wifi.getSoftApConfiguration().getSsid() : null;
	}

	private void keepName(String name) {
		// Writes the name through the app's own MyAdb, so the screens find it kept and show no
		// name dialog.
		MyAdb db = new MyAdb(app);
		db.setName(name);
		db.close();
	}

	private String storedName() {
		MyAdb db = new MyAdb(app);
		Cursor c = db.getName();
		// Null when the table holds no row, as after the cancelled dialog; otherwise the first
		// column of the first row.
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return name;
	}

	private static boolean wifiSettingsOpened(android.app.Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call inside an idle loop
		// looks at the next started activity. Any other activity started before the settings one
		// is dropped on the way.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next != null && Settings.ACTION_WIFI_SETTINGS.equals(next.getAction());
	}

	private static ListView list(android.app.Activity a) {
		return a.findViewById(R.id.listView1);
	}

	private static String remote(SyncPhoneActivity sync) {
		return ((TextView) sync.findViewById(R.id.textView_remote)).getText().toString();
	}

	private static void answer(String name, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Works on the newest dialog only and fails if that dialog is no longer showing.
		assertTrue(dialog.isShowing());
		if (name != null) {
			((EditText) dialog.findViewById(R.id.create_name_edit)).setText(name);
		}
		// With a null name the edit field keeps whatever it holds, and only the chosen button is
		// clicked.
		dialog.getButton(button).performClick();
		// Idles the main looper so the button's handler, and anything it posts, has run before the
		// test checks the result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<String> labels(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each adapter item must be a map whose "itemname" entry is the shown label; any other
			// item type fails with a ClassCastException.
			names.add((String) ((Map<?, ?>) lv.getAdapter().getItem(i)).get("itemname"));
		}
		return names;
	}
}
