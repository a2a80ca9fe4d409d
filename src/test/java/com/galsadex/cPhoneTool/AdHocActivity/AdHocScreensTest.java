/*
 * Robolectric tests that join the PC's "cPhone" network from AdHocActivity and ConnectPCActivity,
 * then leave it again. setUp fakes a Wi-Fi scan of three networks and clears the PC address.
 * join() presses the scan button, picks the single listed row, confirms the address dialog, and
 * returns the cPhoneService intent that results. The tests then check three things: the network
 * saved with a static address or back on DHCP, the octets kept in the "IpAddress" preferences, and
 * the screens and service requests that follow. All waits idle the paused main looper through
 * Phone.idleUntil.
 */
package com.galsadex.cPhoneTool.AdHocActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galsadex.cPhoneTool.Phone;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;
import com.galsadex.cPhoneTool.manager.MyAdb;
import com.galsadex.cPhoneTool.service.cPhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The PC's "cPhone" network: AdHocActivity, InternetShareActivity and its ConnectPCActivity tab. */
@RunWith(RobolectricTestRunner.class)
public class AdHocScreensTest {
	private static final String[] TYPED = { "127", "0", "0", "1" };
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * Set only by tests that build the service, and destroyed after them in tearDown.
	 */
	private ServiceController<cPhoneService> service;

	@Before
	public void setUp() throws Exception {
		// Every test starts with no PC address set in ConnectSocket.
		new ConnectSocket().setPcAddressIp(null);
		List<ScanResult> scan = new ArrayList<ScanResult>();
		// All three results share BSSID, security, level and frequency. join expects only "cPhone"
		// to be listed, so "cPhone-Lab" must be dropped even though it starts with that name.
		for (String ssid : new String[] { "cPhone-Lab", "cPhone", "Office" }) {
			scan.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412));
		}
		shadowOf(wifi).setScanResults(scan);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void adHocJoinsWithTypedAddressThenDisconnects() throws Exception {
		// Makes the Wi-Fi connection report 127.0.0.1. Without this, the address is missing and
		// the screens open Wi-Fi settings instead, as the no-address test shows.
		radioAddress("127.0.0.1");
		AdHocActivity adhoc = Robolectric.setupActivity(AdHocActivity.class);
		// The disconnect button stays hidden until a connection exists.
		assertEquals(View.GONE, adhoc.findViewById(R.id.Button_adhoc_disc).getVisibility());
		Intent started = join(adhoc, TYPED);
		assertEquals(Arrays.asList("127", "0", "0", "1"), keptFields());
		assertStaticJoin(true);

		// cPhoneService, told so, listens on 12591 and reports the PC; AdHocActivity comes back connected
		service = Robolectric.buildService(cPhoneService.class, started).create().startCommand(0, 1);
		final Intent[] again = new Intent[1];
		// A one-element array lets the lambda hand back the intent it dequeued. The loop idles
		// until the service relaunches AdHocActivity.
		Phone.idleUntil(() -> (again[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertTrue(adhoc.isFinishing());
		// Launched with the service's intent, the screen shows the connected network name and the
		// disconnect button.
		AdHocActivity connected = Robolectric.buildActivity(AdHocActivity.class, again[0]).setup().get();
		assertEquals("cPhone", ((TextView) connected.findViewById(R.id.textView2)).getText().toString());
		connected.findViewById(R.id.Button_adhoc_disc).performClick();
		assertStaticJoin(false);
		// Disconnecting puts the network back on DHCP and asks the service for "adhoc_disconn".
		assertEquals("adhoc_disconn", shadowOf(app).getNextStartedService().getStringExtra("param"));
	}

	@Test
	public void connectPcTabJoinsWithKeptAddressAndInternetShareDisconnects() throws Exception {
		radioAddress("127.0.0.1");
		// Pre-kept octets make ConnectPCActivity fill its dialog with them, which join(pc, null)
		// checks instead of typing.
		app.getSharedPreferences("IpAddress", Context.MODE_PRIVATE).edit().putString("ip1", "127")
				.putString("ip2", "0").putString("ip3", "0").putString("ip4", "1").commit();
		ConnectPCActivity pc = Robolectric.setupActivity(ConnectPCActivity.class);
		join(pc, null); // the fields hold the kept address
		assertStaticJoin(true);
		// After joining, ConnectPCActivity finishes on its own and launches InternetShareActivity.
		Phone.idleUntil(() -> pc.isFinishing());
		assertEquals(InternetShareActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		InternetShareActivity share = Robolectric.setupActivity(InternetShareActivity.class);
		// The share screen now shows the connected name and a back1 button instead of the tabs.
		assertEquals("cPhone", ((TextView) share.findViewById(R.id.textView1)).getText().toString());
		share.findViewById(R.id.back1).performClick();
		// back1 asks for confirmation. The positive button disconnects, writes "0" to
		// ConnDiret.dat, finishes the screen and relaunches it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertStaticJoin(false);
		assertEquals("adhoc_disconn", shadowOf(app).getNextStartedService().getStringExtra("param"));
		assertEquals("0", read("ConnDiret.dat"));
		assertTrue(share.isFinishing());
		InternetShareActivity tabs = Robolectric.buildActivity(InternetShareActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The relaunched screen has no back1 and again has a "phone" tab.
		assertNull(tabs.findViewById(R.id.back1)); // the tabs are back
		assertNotNull(shadowOf(tabs.<TabHost>findViewById(R.id.tabhost)).getSpecByTag("phone"));
	}

	@Test
	public void noAddressFromTheNetworkOpensWifiSettingsAndStartsNothing() throws Exception {
		// No radioAddress here, so the connection reports no address. Both screens go through the
		// same scan, choose and confirm steps.
		for (Activity screen : new Activity[] { Robolectric.setupActivity(AdHocActivity.class),
				Robolectric.setupActivity(ConnectPCActivity.class) }) {
			screen.findViewById(R.id.button2).performClick();
			Phone.idleUntil(() -> list(screen) != null && list(screen).getAdapter() != null);
			Phone.choose(list(screen), 0);
			typeAndConfirm(TYPED);
			final Intent[] next = new Intent[1];
			Phone.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
			// Instead of starting the service, a missing address opens Wi-Fi settings. The screen
			// then returns to its list view with button2.
			assertEquals(Settings.ACTION_WIFI_SETTINGS, next[0].getAction());
			Phone.idleUntil(() -> screen.findViewById(R.id.button2) != null); // the list screen is back
		}
		// Neither screen may have started a service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Ten scans that find no network end on an empty list, on each screen that scans. */
	@Test
	public void scansWithoutNetworksEndOnAnEmptyList() throws Exception {
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		// A kept hotspot name is what makes ConnectPhoneActivity show a scan button at all.
		MyAdb db = new MyAdb(app); // ConnectPhoneActivity scans once a hotspot name is kept
		db.setName("Me");
		db.close();
		for (Activity screen : new Activity[] { Robolectric.setupActivity(AdHocActivity.class),
				Robolectric.setupActivity(ConnectPCActivity.class), Robolectric.setupActivity(ConnectPhoneActivity.class) }) {
			screen.findViewById(R.id.button2).performClick();
			Phone.idleUntil(() -> list(screen) != null && list(screen).getAdapter() != null);
			// After its scans find nothing, each screen still shows a list, with zero rows.
			assertEquals(0, list(screen).getAdapter().getCount());
		}
	}

	/** Scans, chooses the only listed network "cPhone", confirms the address; returns the started service. */
	private Intent join(final Activity screen, String[] typed) throws Exception {
		// button2 starts the scan. The list and its adapter appear later, after main-looper work,
		// so the loop waits for both.
		screen.findViewById(R.id.button2).performClick();
		Phone.idleUntil(() -> list(screen) != null && list(screen).getAdapter() != null);
		ListView lv = list(screen);
		assertEquals(1, lv.getAdapter().getCount());
		// Rows are maps, and the network name sits under "itemname".
		assertEquals("cPhone", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("itemname"));
		Phone.choose(lv, 0);
		typeAndConfirm(typed);
		final Intent[] started = new Intent[1];
		Phone.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(cPhoneService.class.getName(), started[0].getComponent().getClassName());
		// The param joins the typed address with port 12591. PcName carries the chosen network's
		// name.
		assertEquals("127.0.0.1:12591", started[0].getStringExtra("param"));
		assertEquals("cPhone", started[0].getStringExtra("PcName"));
		return started[0];
	}

	/** Types the four fields, or checks they hold the kept address when typed is null, and confirms. */
	private void typeAndConfirm(String[] typed) {
		// Choosing a row opened this dialog, so it is the latest one shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = { R.id.local_gw_edit_1, R.id.local_gw_edit_2, R.id.local_gw_edit_3, R.id.local_gw_edit_4 };
		for (int i = 0; i < 4; i++) {
			EditText field = dialog.findViewById(ids[i]);
			if (typed == null) {
				assertEquals(TYPED[i], field.getText().toString());
			} else {
				field.setText(typed[i]);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work posted by the confirm click before the caller starts waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last added network is "cPhone", on the static address 127.0.0.1/24 or back on DHCP. */
	private void assertStaticJoin(boolean isStatic) {
		List<WifiConfiguration> nets = wifi.getConfiguredNetworks();
		// The most recently configured network is the one join or disconnect just saved.
		WifiConfiguration net = nets.get(nets.size() - 1);
		assertEquals("\"cPhone\"", net.SSID);
		if (isStatic) {
			// The static configuration holds the typed address with a /24 prefix.
			assertEquals("127.0.0.1/24",
					net.getIpConfiguration().getStaticIpConfiguration().getIpAddress().toString());
		} else {
			assertNull(net.getIpConfiguration().getStaticIpConfiguration());
		}
	}

	private void radioAddress(String ip) throws Exception {
		shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName(ip));
	}

	private List<String> keptFields() {
		SharedPreferences p = app.getSharedPreferences("IpAddress", Context.MODE_PRIVATE);
		return Arrays.asList(p.getString("ip1", ""), p.getString("ip2", ""), p.getString("ip3", ""),
				p.getString("ip4", ""));
	}

	private String read(String name) throws Exception {
		FileInputStream in = app.openFileInput(name);
		// Reads the whole private file and decodes it as UTF-8 text.
		byte[] b = new byte[in.available()];
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}

	private static ListView list(Activity a) {
		// Every scanning screen shows its networks in listView1.
		return a.findViewById(R.id.listView1);
	}
}
