/*
 * Runs the server side of the Bluetooth link on its own thread. It registers the app's RFCOMM
 * service under SERVICE_NAME and PRIVATE_UUID, then waits for the client. The accepted socket is
 * stored in BluetoothTools and posted to the handler.
 */
package com.ds.bluetoothUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;

/**
 * Listens for the other phone on the app's RFCOMM service and hands the accepted socket to the
 * service handler as message 2.
 */
public class BluetoothServerConnThread extends Thread {

	// shared, so that a new instance can cancel the running one
	private static BluetoothServerSocket serverSocket;
	private Handler serviceHandler;

	public BluetoothServerConnThread(Handler handler) {
		this.serviceHandler = handler;
	}

	@Override
	public void run() {
		try {
			serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
					BluetoothTools.SERVICE_NAME, BluetoothTools.PRIVATE_UUID);
			// Blocks until one client connects, or until cancel() from any instance closes
			// serverSocket, which makes this call throw so the thread ends.
			BluetoothSocket socket = serverSocket.accept();
			new BluetoothTools().setBluetoothSocket(socket);
			serviceHandler.obtainMessage(2, socket).sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void cancel() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
