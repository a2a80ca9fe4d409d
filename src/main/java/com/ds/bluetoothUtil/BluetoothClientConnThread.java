/*
 * Runs the client side of the Bluetooth link on its own thread. It stops discovery and opens an
 * RFCOMM socket to the given device on PRIVATE_UUID. When connected, it stores the socket in
 * BluetoothTools and posts it to the handler. On any failure it closes what it opened and posts
 * the failure message instead.
 */
package com.ds.bluetoothUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;

/**
 * Connects to the chosen device on the app's RFCOMM service: message 2 with the socket when it
 * connects, message 3 when it can't.
 */
public class BluetoothClientConnThread extends Thread {

	private Handler serviceHandler;
	private BluetoothDevice serverDevice;

	public BluetoothClientConnThread(Handler handler, BluetoothDevice serverDevice) {
		this.serviceHandler = handler;
		this.serverDevice = serverDevice;
	}

	@Override
	public void run() {
		// Discovery is cancelled first, because an ongoing scan slows down or breaks connect().
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		BluetoothSocket socket = null;
		try {
			socket = serverDevice.createRfcommSocketToServiceRecord(BluetoothTools.PRIVATE_UUID);
			// Blocks until the link is up, or throws IOException, which leads to the catch below.
			socket.connect();
			new BluetoothTools().setBluetoothSocket(socket);
			serviceHandler.obtainMessage(2, socket).sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			serviceHandler.obtainMessage(3).sendToTarget();
		}
	}
}
