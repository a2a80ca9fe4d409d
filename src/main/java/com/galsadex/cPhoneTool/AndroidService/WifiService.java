package com.galsadex.cPhoneTool.AndroidService;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.galsadex.cPhoneTool.manager.ConnectSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class WifiService extends Service {

	private String username;
	private DatagramSocket datasocket = null;
	private broadIpThread broadIP = null;

    @Override
    public void onCreate(){
    	super.onCreate();
		try {
			// If the port is taken, the exception is only printed and no broadcasts start.
			DatagramSocket ds = new DatagramSocket(5555);
			ds.setBroadcast(true);
			ConnectSocket objcon = new ConnectSocket();
			objcon.setDatagramSocket(ds);
			username = Build.MODEL;
			broadIP = new broadIpThread(username, ds);
			broadIP.start();
		} catch (SocketException e1) {
			e1.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    @Override
    public void onDestroy(){
    	super.onDestroy();
		if (datasocket != null) {
			datasocket.close();

		}
    }
    
    @Override
    public void onStart(Intent intent, int startId){
    	super.onStart(intent, startId);
    }
    @Override
    public IBinder onBind(Intent arg0){
    	return null;
    }

	/**
	 * 线程类
	 * 
	 */
	class broadIpThread extends Thread {

		public broadIpThread(String username, DatagramSocket ds)
				throws Exception {
			// Writes into the service's fields, so onDestroy later closes the socket this thread
			// sends on.
			WifiService.this.username = username;
			WifiService.this.datasocket = ds;

		}

		public void run() {
			try {
				while (true) {
					// The name and destination are read again on every round, so a changed
					// property takes effect on the next send.
					byte[] objByte = username.getBytes();
					DatagramPacket outPacket = new DatagramPacket(objByte,
							objByte.length, InetAddress
									.getByName(System.getProperty("cphone.broadcast", "255.255.255.255")), 5555);
					try {
						datasocket.send(outPacket);
					} catch (IOException e) {
						// A send that fails while the network is down is made again a second
						// later; only onDestroy, closing the socket, ends the broadcasts.
						if (datasocket.isClosed()) {
							throw e;
						}
					}
					Thread.sleep(1000);
				}
			} catch (Exception ex) {

			} finally { // 无论如何都要释放资源
				// Runs whether the loop ended by a send failure after close or by an interrupted
				// sleep.
				if (datasocket != null)
					datasocket.close();
			}
		}
	}
}
