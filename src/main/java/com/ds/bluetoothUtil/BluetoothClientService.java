/*
 * Runs a Bluetooth client service that finds nearby devices, connects to one the app picks, and
 * then swaps contacts, SMS exports and files with the peer over the socket. App components drive
 * it with broadcasts that controlReceiver handles, and discoveryReceiver passes discovery results
 * back out as broadcasts. BluetoothClientConnThread is given handler, and a message 2 carrying a
 * socket starts a BluetoothCommunThread on that socket. That thread reads control words or
 * incoming files in a loop. It answers contact and SMS requests through exportContacts or
 * exportSMS followed by sendInfoFile, and reports progress and results as broadcasts.
 */
package com.ds.bluetoothUtil;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galsadex.cPhoneSyncPhone.ContactInfo;
import com.galsadex.cPhoneSyncPhone.ExportSmsXml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothClientService extends Service {

	/**
	 * These strings serve two roles: they are the control words read and written with readUTF and
	 * writeUTF on the socket, and they are the broadcast actions and extras the UI listens for.
	 */
	private static final String EXTRA_NAME_PATH = "path";
	private static final String STATE_FAIL = "fail";
	private static final String STATE_OK = "sucess";
	private static final String EXTRA_RECERR = "reciveerror";
	private static final String STATE_CANCEL = "cancel";
	private static final String ACTION_DOWNLOAD = "download";
	private static final String EXTRA_NAME_DOWN = "down";
	private static final String STATE_NO_SMS = "noSMS";
	private static final String STATE_NO_CONTACT = "noContact";
	private static final String STATE_CONTACT_FAIL = "contact_fail";
	private static final String ACTION_CONTACT = "contacts";
	private static final String ACTION_SMS = "sms";
	private static final String ACTION_EXPORT_CONTACTS_END = "expContEnd";
	private static final String EXTRA_NAME_CONTENT = "content";

	final int SERVER_PORT = 10010;

	/**
	 * Filled by discoveryReceiver on each found device and cleared when a new discovery starts;
	 * only its emptiness is checked, to decide whether to broadcast that no device was found.
	 */
	private List<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * Set on the main thread by handler when message 2 arrives; stays null until a connection
	 * succeeds.
	 */
	private BluetoothCommunThread communThread;

	/**
	 * Owns one connected socket and processes one incoming message per loop pass until isRun is
	 * cleared or an exception ends the loop.
	 */
	public class BluetoothCommunThread extends Thread {

		private BluetoothSocket socket;
		private Handler serviceHandler;
		/**
		 * Cleared from other threads (onDestroy, ACTION_STOP_SERVICE), so it is volatile; the loop
		 * sees the change only after the blocking readUTF returns.
		 */
		public volatile boolean isRun = true;
		private DataInputStream inStream;
		private DataOutputStream outStream;

		public BluetoothCommunThread(Handler handler, BluetoothSocket socket) {
			this.serviceHandler = handler;
			this.socket = socket;

			// If the streams cannot be opened, the socket is closed here and the streams stay
			// null, so the first readUTF in run throws and the loop ends by sending message 3.
			try {
				outStream = new DataOutputStream(socket.getOutputStream());
				inStream = new DataInputStream(new BufferedInputStream(socket
						.getInputStream()));
			} catch (Exception e) {
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				e.printStackTrace();
			}

		}

		public void run() {

			while (isRun) {
				DataOutputStream fileOut = null;
				try {

					Message msg = serviceHandler.obtainMessage();

					String savePath = "/sdcard/cPhone/";

					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdir();
					}
					int bufferSize = 8192;

					byte[] buf = new byte[bufferSize];

					int passedlen = 0;
					long len = 0;
					// Every pass starts with one UTF string: either a control word or, if it
					// matches none, the name of a file that follows.
					String getconnect = inStream.readUTF();
					// STATE_OK and STATE_CANCEL are tested with separate ifs; neither matches the
					// else-if chain below, so each is handled once and then skipped by the
					// continue further down.
					if (getconnect.equals(STATE_OK)) {

						String getname = inStream.readLine();

						BluetoothTools tool = new BluetoothTools();
						tool.setUsername(getname);
						tool.setConnect(STATE_OK);
					}
					if (getconnect.equals(STATE_CANCEL)) {
						Intent intent = new Intent();

						intent.setAction("connect");
						intent.putExtra(EXTRA_NAME_CONTENT, STATE_FAIL);

						sendBroadcast(intent);
					}
					// A contacts request exports the contacts, then sends the vcf file; if that
					// file is missing or empty, STATE_NO_CONTACT is written instead on the socket
					// obtained from BluetoothTools.
					if (getconnect.equals(ACTION_CONTACT)) {
						boolean res;
						if (exportContacts()) {

							res = sendInfoFile(
									savePath,
									"cPhone_Contacts.vcf");
							if (!res) {
								try {
									BluetoothTools tool = new BluetoothTools();
									BluetoothSocket blusesocket = tool
											.getBluetoohSocket();

									DataOutputStream ps = new DataOutputStream(
											blusesocket.getOutputStream());

									ps.writeUTF(STATE_NO_CONTACT);
									ps.flush();
								} catch (UnknownHostException e) {

									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} else {
							outStream.writeUTF(STATE_CONTACT_FAIL);
							outStream.flush();
						}
					} else if (getconnect.equals(ACTION_SMS)) {

						// exportSMS always returns true, so an SMS request always reaches
						// sendInfoFile; an empty or missing xml file leads to STATE_NO_SMS being
						// written.
						if (exportSMS()) {
							boolean res = sendInfoFile(savePath,
									"cPhone_message.xml");
							if (!res) {
								try {
									BluetoothTools tool = new BluetoothTools();
									BluetoothSocket blusesocket = tool
											.getBluetoohSocket();
									DataOutputStream ps = new DataOutputStream(
											blusesocket.getOutputStream());
									ps.writeUTF(STATE_NO_SMS);
									ps.flush();
								} catch (UnknownHostException e) {

									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					else if (getconnect.equals(STATE_NO_CONTACT)) {

						Intent intent = new Intent();
						intent.setAction(ACTION_DOWNLOAD);
						intent.putExtra(EXTRA_NAME_CONTENT, STATE_NO_CONTACT);
						sendBroadcast(intent);
					} else if (getconnect.equals(STATE_CONTACT_FAIL)) {
						Intent intent = new Intent();
						intent.setAction(ACTION_DOWNLOAD);
						intent.putExtra(EXTRA_NAME_CONTENT, STATE_CONTACT_FAIL);
						sendBroadcast(intent);
					} else if (getconnect.equals(STATE_NO_SMS)) {

						Intent intent = new Intent();
						intent.setAction(ACTION_DOWNLOAD);
						intent.putExtra(EXTRA_NAME_CONTENT, STATE_NO_SMS);
						sendBroadcast(intent);
					}

					// Control words carry no file body, so the pass ends here; without this the
					// word would be treated as a file name and a length would be read.
					if (getconnect.equals(STATE_OK)
							|| getconnect.equals(STATE_CANCEL)
							|| getconnect.equals(ACTION_CONTACT)
							|| getconnect.equals(ACTION_SMS)
							|| getconnect.equals(STATE_NO_CONTACT)
							|| getconnect.equals(STATE_CONTACT_FAIL)
							|| getconnect.equals(STATE_NO_SMS)) {
						continue;
					}

					// Any other message is a file name, followed by its length and contents
					String savefilepath = savePath + getconnect;
					// Rejects names that resolve outside the save folder, such as one beginning
					// with "../"; the thrown IOException ends the loop through the catch below.
					if (!isInsideFolder(file, new File(savefilepath))) {
						throw new IOException("Invalid file name: " + getconnect);
					}
					fileOut = new DataOutputStream(
							new BufferedOutputStream(
									new BufferedOutputStream(
											new FileOutputStream(savefilepath))));

					len = inStream.readLong();
					System.out.println(len + "ddaga");

					while (true) {

						int read = 0;
						if (inStream != null) {
							// Never asks for more than the bytes still due, so a following message
							// on the same stream is not consumed. Example: len 20000 reads 8192,
							// 8192, then 3616.
							read = inStream.read(buf, 0, (int) Math.min(buf.length, len - passedlen));
						}

						passedlen += read;

						// A closed stream reports progress "0" and stops this transfer.
						if (read == -1) {

							Intent intent = new Intent();
							intent.putExtra(EXTRA_NAME_DOWN,
									Long.toString(0));
							intent.setAction(ACTION_DOWNLOAD);
							sendBroadcast(intent);

							break;
						}

						// Progress as a whole percentage of bytes so far; 8192 of 20000 gives 40.
						String percent = Long.toString((passedlen * 100L) / len);
						Intent intent = new Intent();
						intent.putExtra(EXTRA_NAME_DOWN, percent);
						intent.setAction(ACTION_DOWNLOAD);
						sendBroadcast(intent);
						fileOut.write(buf, 0, read);
						// Only an exact match of bytes received to the announced length reports
						// completion with the saved path.
						if (len == passedlen) {
							Intent intent1 = new Intent();
							intent1.putExtra(EXTRA_NAME_PATH, savefilepath);
							intent1.setAction("endofsending");
							sendBroadcast(intent1);
							System.out.println(passedlen + "server");
							break;
						}
					}
					System.out.println(passedlen + "server");

					fileOut.close();

				} catch (Exception ex) {
					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Message msg = serviceHandler
							.obtainMessage(3);

					msg.sendToTarget();
					ex.printStackTrace();
					break;
				}
			}

			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public BluetoothCommunThread getBluetoothCommunThread() {
		return communThread;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The trailing
	 * separator is added so that a sibling like base "/d/in" and target "/d/inx" does not pass the
	 * prefix test.
	 */
	private static boolean isInsideFolder(File folder, File target)
			throws IOException {
		String base = folder.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return path.startsWith(prefix);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Both receivers are registered here and unregistered in onDestroy, so they are active only
	 * while the service exists.
	 */
	@Override
	public void onCreate() {
		IntentFilter discoveryFilter = new IntentFilter();
		discoveryFilter
				.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		discoveryFilter
				.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);

		IntentFilter controlFilter = new IntentFilter();
		controlFilter.addAction("ACTION_START_DISCOVERY");
		controlFilter.addAction("ACTION_SELECTED_DEVICE");
		controlFilter.addAction("ACTION_STOP_SERVICE");
		controlFilter.addAction("ACTION_DATA_TO_SERVICE");
		controlFilter.addAction("ACTION_STOP_DISCOVERING");

		registerReceiver(discoveryReceiver, discoveryFilter);
		registerReceiver(controlReceiver, controlFilter);
		super.onCreate();

	}

	@Override
	public void onDestroy() {

		// Stops the communication loop after its current read; the thread then closes the socket
		// itself.
		if (communThread != null) {
			communThread.isRun = false;
		}
		unregisterReceiver(discoveryReceiver);
		unregisterReceiver(controlReceiver);
		super.onDestroy();

	}

	private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Each found device is both recorded and rebroadcast as ACTION_FOUND_DEVICE with
				// the device in the "DEVICE" extra.
				discoveredDevices.add(bluetoothDevice);

				Intent deviceListIntent = new Intent(
						"ACTION_FOUND_DEVICE");
				deviceListIntent.putExtra("DEVICE", bluetoothDevice);
				sendBroadcast(deviceListIntent);

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action) && discoveredDevices.isEmpty()) {

				Intent notFoundIntent = new Intent(
						"ACTION_NOT_FOUND_DEVICE");
				sendBroadcast(notFoundIntent);
			}

		}
	};

	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_START_DISCOVERY".equals(action)) {

				// Clearing first makes the empty-list test in discoveryReceiver apply to this
				// discovery only.
				discoveredDevices.clear();

				bluetoothAdapter.enable();

				// A running discovery is cancelled before starting again, so the new scan begins
				// fresh.
				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}

				bluetoothAdapter.startDiscovery();

			} else if ("ACTION_SELECTED_DEVICE".equals(action)) {

				BluetoothDevice device = (BluetoothDevice) intent.getExtras()
						.get("DEVICE");
				// The connecting thread gets handler, through which a connected socket arrives as
				// message 2.
				new BluetoothClientConnThread(handler, device).start();

			} else if ("ACTION_STOP_SERVICE".equals(action)) {

				if (communThread != null) {
					communThread.isRun = false;
				}

				// stopSelf leads to onDestroy, which unregisters both receivers.
				stopSelf();

			} else if ("ACTION_DATA_TO_SERVICE".equals(action)) {
				File data = (File) intent.getSerializableExtra("DATA");
				if (communThread != null) {

				}
			} else if ("ACTION_STOP_DISCOVERING"
					.equals(action)) {

				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();

				}
			}
		}
	};

	
	/**
	 * Created without a looper argument on the main thread, so handleMessage runs there. Message 2
	 * carries a connected BluetoothSocket in obj, 3 signals an error, and 4 carries a Serializable
	 * payload that is passed on.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:

				BluetoothAdapter bluetooth = BluetoothAdapter
						.getDefaultAdapter();
				String bluetoothName = bluetooth.getName();
				System.out.println(bluetoothName + "5555555");

				communThread = new BluetoothCommunThread(handler,
						(BluetoothSocket) msg.obj);

				communThread.start();

				// After the reader thread starts, STATE_OK and the device model are written on the
				// socket from BluetoothTools. The success broadcast is sent even if that write
				// fails, since the IOException is only printed.
				BluetoothTools tool = new BluetoothTools();
				BluetoothSocket socket = tool.getBluetoohSocket();

				DataOutputStream ps;
				try {
					ps = new DataOutputStream(socket.getOutputStream());
					ps.writeUTF(STATE_OK);
					ps.flush();

					ps.writeUTF(Build.MODEL);
					ps.flush();
				} catch (IOException e) {

					e.printStackTrace();
				}

				Intent successIntent = new Intent(
						"ACTION_CONNECT_SUCCESS");
				sendBroadcast(successIntent);

				break;
			case 3:
				Intent errorIntent = new Intent(
						"ACTION_CONNECT_ERROR");
				sendBroadcast(errorIntent);
				break;
			case 4:

				Intent intent = new Intent(
						"ACTION_DATA_TO_GAME");
				intent.putExtra("DATA", (Serializable) msg.obj);
				sendBroadcast(intent);
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Returns true only when a contact list was read and backupContacts reports success; a null
	 * list skips the backup.
	 */
	public boolean exportContacts() {
		boolean exported = true;
		ContactInfo.ContactHandler contactHandler = ContactInfo.ContactHandler.getInstance();

		List<ContactInfo> list = contactHandler.getContactInfo(this);
		if (list == null) {
			exported = false;
		} else {

			String backupFileName = "cPhone_Contacts";
			boolean saved = contactHandler.backupContacts(this, list, backupFileName);

			if (!saved) {
				exported = false;
			}
		}
		return exported;
	}

	/**
	 * Errors while building the xml are only printed, so the result is always true.
	 */
	public boolean exportSMS() {

		try {

			ExportSmsXml export = new ExportSmsXml(BluetoothClientService.this);
			export.createXml();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * Returns false for a missing or empty file and true otherwise, even when sending fails with
	 * an IOException that is printed. A sent file is framed exactly as the receive loop expects:
	 * UTF name, long length, then the raw bytes.
	 */
	public boolean sendInfoFile(String savePath, String nameofthefile)
			throws UnknownHostException, IOException {

		String contactpath = savePath + nameofthefile;
		File contactfile = new File(contactpath);
		boolean res;
		if (!contactfile.exists()) {

			res = false;

		} else if (contactfile.length() <= 0) {

			res = false;
		} else {
			File file = new File(contactfile.getPath());
			DataInputStream ois = null;
			try {
				BluetoothTools tool = new BluetoothTools();

				BluetoothSocket socket = tool.getBluetoohSocket();

				DataOutputStream ous = new DataOutputStream(
						socket.getOutputStream());

				ois = new DataInputStream(new BufferedInputStream(
						new FileInputStream(file.getPath())));

				ous.writeUTF(file.getName());
				ous.flush();
				long len = file.length();
				ous.writeLong(len);
				ous.flush();

				long passedlen = 0;

				int bufferSize = 8192;

				byte[] buf = new byte[bufferSize];
				while (true) {
					int read = 0;
					if (ois != null) {
						// Reads up to 8192 bytes per pass; a 10000-byte file goes as 8192 (81%)
						// and 1808 (100%), and the following -1 ends the loop.
						read = ois.read(buf);

					}

					passedlen += read;

					// The -1 added to passedlen just above is never used, because the loop breaks
					// here after reporting "0".
					if (read == -1) {
						Intent intents = new Intent();
						intents.putExtra(EXTRA_NAME_DOWN,
								Long.toString(0));
						intents.setAction(ACTION_DOWNLOAD);
						sendBroadcast(intents);
						ous.flush();

						break;
					}

					String percent = Long.toString((passedlen * 100) / len);
					Intent intents = new Intent();
					intents.putExtra(EXTRA_NAME_DOWN, percent);
					intents.setAction(ACTION_DOWNLOAD);
					sendBroadcast(intents);
					ous.write(buf, 0, read);

				}

			} catch (IOException e) {
				e.printStackTrace();

			} finally {
				if (ois != null) {
					// Only the file stream is closed; the socket stream stays open for later
					// messages on the same connection.
					ois.close();
				}
			}
			res = true;
		}
		return res;
	}
}
