/*
 * Runs a TCP server on port 10010 that takes one command or file per connection and carries out
 * contact and SMS export for the peer. Each accepted socket is passed to getMessage on its own
 * thread, which reads a UTF string first: contacts or sms exports data into the cPhone folder on
 * external storage and sends it back with sendInfoFile, status words from the peer become
 * broadcasts to the UI, and any other word is taken as a file name whose bytes follow until the
 * stream ends. Outgoing files and status replies each open a new socket to a peer address held by
 * ConnectSocket. The static notifyEvent is woken when the expContEnd broadcast arrives.
 */
package com.galsadex.cPhoneTool.AndroidService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.galsadex.cPhoneSyncPhone.ContactInfo;
import com.galsadex.cPhoneSyncPhone.ExportSmsXml;
import com.galsadex.cPhoneTool.manager.ConnectSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class AndroidService extends Service {

	/* 与UI 通信标志字符串 */
	private static final String ACTION_CONNECT = "connect";
	/**
	 * STATE_ words travel over the socket as the leading UTF string; ACTION_ and EXTRA_ names
	 * label the broadcasts sent to the UI.
	 */
	private static final String STATE_OK = "sucess";
	private static final String STATE_FAIL = "fail";
	private static final String STATE_CANCEL = "cancel";
	private static final String ACTION_ENDSEND = "endofsending";
	private static final String EXTRA_NAME_PATH = "path";
	private static final String ACTION_CONTACT = "contacts";
	private static final String EXTRA_NAME_CONTENT = "content";
	private static final String EXTRA_RECERR = "reciveerror";
	private static final String ACTION_DOWNLOAD = "download";
	private static final String EXTRA_NAME_DOWN = "down";
	private static final String ACTION_SMS = "sms";
	private static final String ACTION_EXPORT_CONTACTS_END = "expContEnd";
	private static final String STATE_NO_CONTACT = "noContact";
	private static final String STATE_NO_SMS = "noSMS";
	private static final String STATE_CONTACT_FAIL = "contact_fail";
	private static final String STATE_CANCEL_SYNC_CONT = "cancel_sync_contact";

	/* 日志过滤标志字符串 */
	public static final String TAG = "TAG";

	/**
	 * Created by doListen and closed by stopListen from onDestroy; closing it makes the blocked
	 * accept throw, which is what ends the listening loop.
	 */
	ServerSocket serverSocket = null;
	/**
	 * Address of the last peer that sent STATE_OK, stored without the leading '/'.
	 */
	private String IpAddress;

	/* 接收发送的函数通信标志 */
	public static Boolean mainThreadFlag = true;
	/**
	 * Cleared in onDestroy; doListen's loop does not read them, as it stops when the server socket
	 * is closed.
	 */
	public static Boolean ioThreadFlag = true;

	/* 端口号 */
	final int SERVER_PORT = 10010;
	Socket sendsocket;
	Socket client;
	String content;
	String totalcontent;
	File testFile;
	DataInputStream getMessageStream = null;

	/**
	 * notifyFunc wakes one thread waiting on notifyEvent's monitor and does nothing while
	 * notifyEvent is null.
	 */
	public class notifyClass {
		public void notifyFunc() {
			if (notifyEvent != null) {
				synchronized (notifyEvent) {
					notifyEvent.notify();
				}
			}
		}
	}

	/**
	 * Shared by all instances; the receiver below notifies only when it is non-null.
	 */
	public static notifyClass notifyEvent = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// 创建intentfilter过滤action
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_EXPORT_CONTACTS_END);
		// Registered here and removed in onDestroy.
		registerReceiver(receiver, filter);

		// 接收数据线程
		Thread mainReceive = new Thread() {
			@Override
			public void run() {
				doListen();
			}
		};
		// accept blocks, so listening runs off the main thread.
		mainReceive.start();

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_EXPORT_CONTACTS_END)) {

				if (notifyEvent != null) {
					notifyEvent.notifyFunc();
				}
			}
		}
	}; // receiver

	/**
	 * 启动服务端
	 */
	private void doListen() {
		serverSocket = null;
		try {
			// Fails if another socket holds the port; the error is logged below and no connections
			// are served.
			serverSocket = new ServerSocket(SERVER_PORT);
			// 局部标志：静态标志在服务销毁后会保持为false
			boolean mainThreadFlag = true;
			/* 不停的循环 等待client 连接 */
			while (mainThreadFlag) {
				// Each connection is read on its own thread, so a cancel can arrive while a
				// contacts export is still running; the socket is closed once it has been handled.
				final Socket client = serverSocket.accept();
				new Thread() {
					@Override
					public void run() {
						try {
							getMessage(client);
							client.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}

		} catch (IOException e1) {
			// Also reached on normal shutdown, since closing the server socket during accept
			// throws here.
			Log.v(TAG, Thread.currentThread().getName() + "---->"
					+ "new serverSocket error");
			e1.printStackTrace();
		}
	}

	/**
	 * 停止服务端监听
	 */
	private void stopListen() {		
		// Setting the field to null makes a second call do nothing.
		try {			
			if (serverSocket!=null) {
				serverSocket.close();
				serverSocket = null;
			}		
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 获取接收消息的输入流
	 * 
	 * @throws Exception
	 */
	public DataInputStream getMessageStream(Socket client) throws Exception {
		// one stream per connection, as connections are read on threads side by side
		DataInputStream getMessageStream = null;
		// On failure the stream is closed and the exception rethrown, so getMessage returns
		// without reading anything.
		try {
			getMessageStream = new DataInputStream(new BufferedInputStream(
					client.getInputStream()));

		} catch (Exception e) {
			e.printStackTrace();
			if (getMessageStream != null) {
				getMessageStream.close();
			}
			throw e;
		}
		return getMessageStream;
	}

	/**
	 * Returns the external storage root as text, or null when storage is not mounted.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
			return sdDir.toString();
		} else {
			return null;
		}

	}

	/**
	 * Returns false when no contact list comes back or a cancel has set ContactInfo.stop;
	 * otherwise the result of backupContacts under the base name cPhone_Contacts, which getMessage
	 * then sends from sdpath as cPhone_Contacts.vcf.
	 */
	public boolean exportContacts() {

		ContactInfo.ContactHandler contactHandler = ContactInfo.ContactHandler.getInstance();
		List<ContactInfo> lcontactsWrite = contactHandler
				.getContactInfo(AndroidService.this);
		if (lcontactsWrite == null || ContactInfo.stop == true) {
			return false;
		} else {
			String filename = "cPhone_Contacts";
			return contactHandler.backupContacts(AndroidService.this,
					lcontactsWrite, filename);

		}
	}

	// 输出sms库到指定的文件
	public boolean exportSMS() {

		// Always returns true; a failure in createXml is only printed, and sendInfoFile's
		// existence check then decides what the peer is told.
		try {
			ExportSmsXml exportxml = new ExportSmsXml(AndroidService.this);
			exportxml.createXml();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return true;

	}

	/**
	 * Synchronized on this with the receive block in getMessage. Returns false when the file is
	 * missing or empty; otherwise sends the file name as a UTF string, then the raw bytes, and the
	 * peer finds the end when the socket closes. The target is the server IP or the address IP,
	 * chosen by ConnectSocket's mode string. Example: a 20000-byte file goes out as 8192, 8192 and
	 * 3616 bytes before read returns -1.
	 */
	public synchronized boolean sendInfoFile(String dirpath, String name)
			throws UnknownHostException, IOException {
		Socket socket = null;
		String sendfile = dirpath + name;
		File file = new File(sendfile);
		if (!file.exists()) {
			return false;
		} else {
			DataOutputStream ps;
			long total = file.length();
			if (total > 0) {
				DataInputStream fis = null;
				ConnectSocket objcon = new ConnectSocket();
				String sendIp;
				if (objcon.getString() == "serversocket") {
					sendIp = objcon.getServerIp();
				} else {
					sendIp = objcon.getAddressIp();
				}
				socket = new Socket(sendIp, SERVER_PORT);
				fis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(file.getPath())));
				ps = new DataOutputStream(socket.getOutputStream());
				ps.writeUTF(file.getName());
				ps.flush();
				byte[] buf = new byte[8192];
				while (true) {
					int read = 0;
					if (fis != null) {
						read = fis.read(buf);
					}

					// After the last block, a download broadcast carrying "0" is sent before the
					// socket is closed.
					if (read == -1) {
						Intent it = new Intent();
						it.putExtra(EXTRA_NAME_DOWN, Long.toString(0L));
						it.setAction(ACTION_DOWNLOAD);
						sendBroadcast(it);
						break;
					} else {
						ps.write(buf, 0, read);
					}
				}
				ps.flush();
				fis.close();
				// Closing the socket is what lets the receiving side's copy loop see -1 and stop.
				socket.close();
				return true;
			}

		}
		return false;
	}

	/**
	 * Reads the first UTF string from client and acts on it; the caller closes client afterwards.
	 */
	private void getMessage(Socket client) throws IOException {

		if (client != null) {

			DataOutputStream ps;
			DataInputStream fis = null;
			byte[] buf = new byte[8192];
			DataOutputStream fileOut;
			Socket socket = null;
			String actionname = null;
			try {
				fis = getMessageStream(client);
			} catch (Exception e) {
				return;
			}
			try {
				String sdpath;
				sdpath = getSDPath();
				// Files received and files sent both live in this folder; mkdir creates only its
				// last level.
				sdpath = sdpath + "/cPhone/";
				File destDir = new File(sdpath);
				if (!destDir.exists()) {
					destDir.mkdir();
				}
				String socketdata;
				// Every message starts with a writeUTF string, as sendInfoFile and the status
				// replies write it.
				socketdata = fis.readUTF();

				actionname = socketdata;

				if (socketdata.equals(ACTION_CONTACT)) {
					// Cleared before exporting, so an earlier cancel does not stop this sync; a
					// cancel_sync_contact arriving on another connection sets it while the export
					// runs.
					ContactInfo.stop = false;
					if (exportContacts()) {
						boolean isOK = false;
						isOK = sendInfoFile(sdpath, "cPhone_Contacts.vcf");
						// When the failure comes from a cancel, no noContact reply is sent.
						if (isOK == false && ContactInfo.stop == false) {
							try {
								ConnectSocket objcon = new ConnectSocket();
								String sendIp = objcon.getServerIp();
								socket = new Socket(sendIp, SERVER_PORT);
								ps = new DataOutputStream(
										socket.getOutputStream());
								ps.writeUTF(STATE_NO_CONTACT);
								ps.flush();
								socket.close();
							} catch (UnknownHostException e) {
								if (socket != null) {
									socket.close();
								}
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								if (socket != null) {
									socket.close();
								}
							}
						}
					}
				} else if (socketdata.equals(ACTION_SMS)) {
					if (exportSMS()) {
						boolean isOK = false;

						isOK = sendInfoFile(sdpath, "cPhone_message.xml");

						// Unlike the contacts branch, no cancel check guards this reply.
						if (isOK == false) {
							try {
								ConnectSocket objcon = new ConnectSocket();
								String sendIp = objcon.getServerIp();
								socket = new Socket(sendIp, SERVER_PORT);
								ps = new DataOutputStream(
										socket.getOutputStream());
								ps.writeUTF(STATE_NO_SMS);
								ps.flush();
								socket.close();
							} catch (UnknownHostException e) {
								if (socket != null) {
									socket.close();
								}
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								if (socket != null) {
									socket.close();
								}
							}
						}

					}

				} else if (socketdata.equals(STATE_NO_CONTACT)) {
					Intent it = new Intent();
					it.setAction(ACTION_DOWNLOAD);
					it.putExtra(EXTRA_NAME_CONTENT, STATE_NO_CONTACT);
					sendBroadcast(it);

				} else if (socketdata.equals(STATE_CANCEL_SYNC_CONT)) {
					ContactInfo.stop = true;
				} else if (socketdata.equals(STATE_CONTACT_FAIL)) {
					Intent it = new Intent();
					it.setAction(ACTION_DOWNLOAD);
					it.putExtra(EXTRA_NAME_CONTENT, STATE_CONTACT_FAIL);
					sendBroadcast(it);
				} else if (socketdata.equals(STATE_NO_SMS)) {
					Intent it = new Intent();
					it.setAction(ACTION_DOWNLOAD);
					it.putExtra(EXTRA_NAME_CONTENT, STATE_NO_SMS);
					sendBroadcast(it);
				} else if (socketdata.equals(STATE_OK)) {
					String address = client.getInetAddress().toString();
					IpAddress = address.substring(1);
					ConnectSocket objcon = new ConnectSocket();
					objcon.SetAddressIp(IpAddress);
					objcon.setConnect(STATE_OK);
					// The peer's user name follows the status word as a line ending in a newline.
					objcon.setUsername(fis.readLine());
					Intent it = new Intent();
					it.setAction(ACTION_CONNECT);
					it.putExtra(EXTRA_NAME_CONTENT, STATE_OK);
					sendBroadcast(it);
				} else if (socketdata.equals(STATE_FAIL)) {
					Intent it = new Intent();
					it.setAction(ACTION_CONNECT);
					it.putExtra(EXTRA_NAME_CONTENT, STATE_FAIL);
					sendBroadcast(it);
				} else if (socketdata.equals(STATE_CANCEL)) {
					ConnectSocket objcon = new ConnectSocket();
					// A cancel from the peer clears ConnectSocket's send-data flag before the UI
					// is told.
					objcon.setSendData(false);
					Intent it = new Intent();
					it.setAction(ACTION_CONNECT);
					it.putExtra(EXTRA_NAME_CONTENT, STATE_CANCEL);
					sendBroadcast(it);
				} else {
					if (socketdata.equals(STATE_OK)
							|| socketdata.equals(STATE_FAIL)) {
						return;
					}
					// 只取文件名，防止写到保存目录之外
					String filename = new File(socketdata).getName();
					// Example: a peer sending "../x.vcf" is saved as sdpath plus "x.vcf".
					String savefilepath = sdpath + filename;
					// Takes turns with sendInfoFile: when one phone plays both ends, the file being
					// sent is the one written here, and it must be read out before it is truncated.
					synchronized (this) {
						fileOut = new DataOutputStream(new BufferedOutputStream(
								new FileOutputStream(savefilepath)));

						while (true) {
							int read = 0;
							if (fis != null) {
								read = fis.read(buf);
							}

							// The sender closes its socket after the last byte, so -1 marks the
							// end of the file.
							if (read == -1) {
								break;
							} else {
								fileOut.write(buf, 0, read);
							}
						}
						// A completed receive sends two endofsending broadcasts: this one with
						// reciveerror under down, and the one below with the saved path, unless a
						// contact sync was cancelled.
						Intent itEnd = new Intent();
						itEnd.putExtra(EXTRA_NAME_DOWN, EXTRA_RECERR);
						itEnd.setAction(ACTION_ENDSEND);
						sendBroadcast(itEnd);
						fileOut.close();
					}

					// On cancel the file is left written but the UI is not given its path.
					if (ContactInfo.stop) {
						return;
					} else {
						Intent it = new Intent();
						it.putExtra(EXTRA_NAME_PATH, savefilepath);
						it.setAction(ACTION_ENDSEND);
						sendBroadcast(it);
						return;
					}

				}
			} catch (Exception e) {
				// For a contacts request, any failure is reported to the peer as contact_fail,
				// which the peer's own service turns into a download broadcast.
				e.printStackTrace();
				if (actionname != null && actionname.equals(ACTION_CONTACT)) {
					try {
						ConnectSocket objcon = new ConnectSocket();
						String sendIp = objcon.getServerIp();
						socket = new Socket(sendIp, SERVER_PORT);
						ps = new DataOutputStream(socket.getOutputStream());
						ps.writeUTF(STATE_CONTACT_FAIL);
						ps.flush();
						socket.close();
					} catch (UnknownHostException e1) {
						if (socket != null) {
							socket.close();
						}
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
						if (socket != null) {
							socket.close();
						}
					}
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);

		// stopListen then closes the server socket, which ends doListen's accept loop.
		mainThreadFlag = false;
		ioThreadFlag = false;
		stopListen();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "  onBind");
		return null;
	}
}
