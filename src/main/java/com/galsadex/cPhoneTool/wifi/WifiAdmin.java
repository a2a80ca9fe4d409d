/*
 * Wraps one WifiManager for turning Wi-Fi on, running the phone's hotspot with a fixed key,
 * scanning, and joining WPA-PSK networks either by DHCP or with a static address. Joining a
 * hotspot goes through onConnectWifi, then createWifiInfo, then addNetwork. addNetwork blocks for
 * up to about twenty seconds while it polls for an address, then hands the DHCP server's address
 * to ConnectSocket as the server IP. The static-address path adds the network without waiting.
 * resetStaticIpAndConnect undoes it by putting every saved network that has a static configuration
 * back on DHCP.
 */
package com.galsadex.cPhoneTool.wifi;

import android.content.Context;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;

import com.galsadex.cPhoneTool.manager.ConnectSocket;

import java.net.InetAddress;
import java.util.List;

/**
 * The app's helper over WifiManager: Wi-Fi on, the phone's hotspot, scanning and joining networks.
 */
public class WifiAdmin {
	private static final String TAG = "WifiAdmin";
	// the key of every "cPhone-" hotspot
	private static final String HOTSPOT_KEY = "ivtivt123";
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		// The application context is used so that the manager does not keep a reference to the
		// context that was passed in.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void OpenWifi() {
		// It only asks when Wi-Fi is off, so calling it before each join does nothing on repeat.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void closeWifiAp() {
		setWifiApEnabled(false, null);
	}

	/** Starts the hotspot with that SSID and the hotspot key, or stops it. */
	public boolean setWifiApEnabled(boolean enabled, String ssid) {
		try {
			if (!enabled) {
				return mWifiManager.stopSoftAp();
			}
			SoftApConfiguration config = new SoftApConfiguration.Builder()
					.setSsid(ssid)
					.setPassphrase(HOTSPOT_KEY, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
					.build();
			// The && short-circuits, so the hotspot is started only after the configuration has
			// been stored; if either step fails, the method returns false.
			return mWifiManager.setSoftApConfiguration(config) && mWifiManager.startTetheredHotspot(config);
		} catch (Exception e) {
			Log.d(TAG, "hotspot: " + e);
			return false;
		}
	}

	public void StartScan() {
		mWifiManager.startScan();
	}

	/** The networks of the last scan, null while there is none. */
	public List<ScanResult> GetWifiList() {
		List<ScanResult> results = mWifiManager.getScanResults();
		// An empty list is turned into null, so callers only need to test for null.
		return results == null || results.isEmpty() ? null : results;
	}

	public String GetIpAddr() {
		// getIpAddress gives the address as an int with the first octet in the low byte, and
		// formatIpAddress turns it into dotted text; 0 means there is no address yet.
		return Formatter.formatIpAddress(mWifiManager.getConnectionInfo().getIpAddress());
	}

	public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// The SSID and key are put in double quotes, which is the form WifiConfiguration takes for
		// text names and passphrases.
		config.SSID = "\"" + ssid + "\"";
		config.preSharedKey = "\"" + password + "\"";
		config.status = WifiConfiguration.Status.ENABLED;
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		return config;
	}

	/** Adds and enables the network, then waits for an address; the DHCP server becomes the server IP. */
	public boolean addNetwork(WifiConfiguration config) {
		// A netId of -1 from addNetwork means the system refused the configuration.
		int netId = mWifiManager.addNetwork(config);
		if (netId == -1 || !mWifiManager.enableNetwork(netId, true)) {
			return false;
		}
		// Polls once a second up to 20 times, so the calling thread is blocked for about 20
		// seconds at most.
		for (int i = 0; i < 20; i++) {
			if (mWifiManager.getConnectionInfo().getIpAddress() != 0) {
				// The DHCP server of the joined network, which is the hotspot phone, becomes the
				// server the app talks to.
				new ConnectSocket().SetServerIp(Formatter.formatIpAddress(mWifiManager.getDhcpInfo().serverAddress));
				return true;
			}
			SystemClock.sleep(1000);
		}
		return false;
	}

	/** Joins a "cPhone-" hotspot with the hotspot key. */
	public boolean onConnectWifi(String ssid) {
		OpenWifi();
		return addNetwork(createWifiInfo(ssid, HOTSPOT_KEY, 19));
	}

	/** Joins the network with a static address; the network has no DHCP server. */
	public void setStaticIpAndConnect(String ip, String ssid, String password, int type) {
		OpenWifi();
		WifiConfiguration config = createWifiInfo(ssid, password, type);
		try {
			StaticIpConfiguration staticIp = new StaticIpConfiguration.Builder()
					.setIpAddress(new LinkAddress(InetAddress.getByName(ip), 24)).build();
			config.setIpConfiguration(new IpConfiguration.Builder().setStaticIpConfiguration(staticIp).build());
		} catch (Exception e) {
			Log.d(TAG, "static ip: " + e);
		}
		int netId = mWifiManager.addNetwork(config);
		mWifiManager.enableNetwork(netId, true);
		// Returns without waiting for the link to come up, unlike addNetwork.
		mWifiManager.reconnect();
	}

	/** Puts the networks joined with a static address back on DHCP and reconnects. */
	public void resetStaticIpAndConnect() {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Only networks that carry a static configuration are changed; the others are left
				// as saved.
				if (config.getIpConfiguration().getStaticIpConfiguration() != null) {
					// An empty IpConfiguration means the network goes back to DHCP.
					config.setIpConfiguration(new IpConfiguration.Builder().build());
					mWifiManager.updateNetwork(config);
				}
			}
		}
		mWifiManager.reconnect();
	}
}
