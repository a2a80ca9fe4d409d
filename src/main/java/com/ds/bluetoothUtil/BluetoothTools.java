/*
 * Holds the Bluetooth link's service identity and the connected socket. Both connection threads
 * store the socket here on success, so any instance made later can read it back.
 */
package com.ds.bluetoothUtil;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.UUID;

/**
 * The Bluetooth link's shared state. Every caller makes its own instance, so the values are
 * static.
 */
public class BluetoothTools {

	/** The app's RFCOMM service, the same on server and client. */
	public static final UUID PRIVATE_UUID = UUID.fromString("5e6b3c1a-8f2d-4c7e-9a41-c0f1e2d3b4a5");
	public static final String SERVICE_NAME = "cPhone";

	private static BluetoothSocket socket;
	private static String connect;
	private static String username;
	private static Context context;

	public BluetoothSocket getBluetoohSocket() {
		return socket;
	}

	/**
	 * Called by both connection threads right after the socket connects; it replaces any socket
	 * stored before.
	 */
	public void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
		socket = bluetoothSocket;
	}

	public String getConnect() {
		return connect;
	}

	public void setConnect(String state) {
		connect = state;
	}

	public void setUsername(String name) {
		username = name;
	}

	public void setContext(Context mContext) {
		context = mContext;
	}
}
