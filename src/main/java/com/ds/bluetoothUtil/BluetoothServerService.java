/*
 * Acts as the Bluetooth server and serves requests from the connected phone. On creation it
 * registers a control receiver, turns the adapter on, asks for 300 seconds of discoverability and
 * starts BluetoothServerConnThread with serviceHandler. Message 2 on that handler carries the
 * connected socket and starts BluetoothCommunThread. That thread reads one UTF string per round
 * and treats it as a command (connect or cancel, contact or SMS export request, or the peer's
 * failure replies) or else as a file name, then a long length and the raw bytes. Progress and
 * outcomes are reported to the UI as broadcasts. Stopping clears isRun, which the loop checks only
 * between rounds.
 */
package com.ds.bluetoothUtil;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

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
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.List;

public class BluetoothServerService extends Service {

	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothCommunThread communThread;
	private Handler serviceHandler;
	private BluetoothSocket socket;
	final int SERVER_PORT = 10010;
	/**
	 * These string values serve both as the wire protocol with the peer and as broadcast keys read
	 * by the UI, so both sides must use identical spellings.
	 */
	private static final String EXTRA_NAME_PATH = "path";
	private static final String EXTRA_NAME_CONTENT = "content";
	private static final String EXTRA_NAME_DOWN = "down";
	private static final String EXTRA_RECERR = "reciveerror";
	private static final String ACTION_DOWNLOAD = "download";
	private static final String ACTION_CONTACT = "contacts";
	private static final String ACTION_SMS = "sms";
	private static final String STATE_OK = "sucess";
	private static final String STATE_CANCEL = "cancel";
	private static final String STATE_FAIL = "fail";
	private static final String STATE_NO_CONTACT = "noContact"; 
	private static final String STATE_CONTACT_FAIL = "contact_fail";
	private static final String STATE_NO_SMS = "noSMS";
	private static final String ACTION_EXPORT_CONTACTS_END="expContEnd";

	/*
	 * 创建一个私有广播监听器
	 */
	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {// 接收其它组件发来的控制广播

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// 停止服务广播
			if ("ACTION_STOP_SERVICE".equals(action)) {
				if (communThread != null) {
		            communThread.isRun = false;
		            
				}
				stopSelf();
			}
			
			// 发送到服务广播
			else if ("ACTION_DATA_TO_SERVICE".equals(action)) {		
				
				File path = (File) intent.getSerializableExtra("DATA");
			}
		}
	};
	
	/*
	 * 创建一个serviceHandler
	 */
	public BluetoothServerService() {
		// 新建一个Handler
		serviceHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 根据不同数据进行不同处理操作
				switch (msg.what) {

				// msg.obj must be a connected BluetoothSocket; each such message creates a new
				// communication thread and replaces the communThread field.
				case 2:// 连接成功
					// 启动数据通讯线程
					BluetoothSocket socket = (BluetoothSocket) msg.obj;
					communThread = new BluetoothCommunThread(serviceHandler, socket);
					communThread.start();
					break;
				
				// msg.obj must implement Serializable, or this cast throws.
				case 4:// 接收到数据,转发广播
					Intent intent = new Intent(
							"ACTION_DATA_TO_GAME");
					intent.putExtra("DATA", (Serializable) msg.obj);
					sendBroadcast(intent);
					break;
					
				case 5://进行服务器服务关闭操作
					Intent intentservicestop=new Intent("ACTION_STOP_SERVICE");
					sendBroadcast(intentservicestop);
				}
				super.handleMessage(msg);
			}

		};

	}
	/**
	 * Returns null until a connection has produced message 2.
	 */
	public BluetoothCommunThread getBluetoothCommunThread(){
		return communThread;
	}

	/*
	 * 创建
	 */
	@Override
	public void onCreate() {

		// 注册私有广播监听器
		// 注册监听器
		IntentFilter controlFilter = new IntentFilter();
		controlFilter.addAction("ACTION_STARRT_SERVER");// 创建服务器服务广播
		controlFilter.addAction("ACTION_STOP_SERVICE");// 关闭服务广播
		controlFilter.addAction("ACTION_DATA_TO_SERVICE");// 供其它服务传递数据到服务中进行传输操作
		registerReceiver(controlReceiver, controlFilter);

		// 开启蓝牙
		bluetoothAdapter.enable();

		// 设置设备可见行为，300秒可见
		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(
				BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context, which
		// has no task of its own.
		discoverableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(discoverableIntent);
		// The connection thread receives serviceHandler, through which the connected socket comes
		// back as message 2.
		new BluetoothServerConnThread(serviceHandler).start();// 启动服务器连接线程进行连接操作
		super.onCreate();
	}

	/*
	 * 关闭
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Ends the communication loop after its current read.
		if(communThread!=null){
			communThread.isRun=false;
		}
		
		BluetoothServerConnThread serverConnThread = new BluetoothServerConnThread(
				serviceHandler);
		serverConnThread.cancel();
		// 释放控制广播
		unregisterReceiver(controlReceiver);
		super.onDestroy();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	//导出联系人
	public boolean exportContacts() {
		
		ContactInfo.ContactHandler contactHandler = ContactInfo.ContactHandler
				.getInstance();
		// A null contact list yields false, so the caller replies "contact_fail"; otherwise the
		// result of backupContacts is returned, and the caller then looks for
		// /sdcard/cPhone/cPhone_Contacts.vcf.
		List<ContactInfo> contactInfos = contactHandler.getContactInfo(this);
		if (contactInfos == null) {
			// 通讯录为空
			return false;
		} else {
			
			return contactHandler.backupContacts(this, contactInfos,
					"cPhone_Contacts");
		}
	}

	//导出短信
	public boolean exportSMS(){
		// Always returns true, even when createXml throws; whether a message file exists is then
		// decided only by the existence and length check in sendInfoFile.
		try {
			ExportSmsXml sms_xml = new ExportSmsXml(this);
			sms_xml.createXml();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	/*
	 发送联系人或消息信息文件
	 */
	public boolean sendInfoFile(String Path,String Filename) throws UnknownHostException,
	IOException {
	
		// Path is joined without a separator, so it must end with one, as "/sdcard/cPhone/" does.
		String fname=Path+Filename;
		File file = new File(fname);
		if (!file.exists()) {
		// 文件未找到
			return false;
		} else {
			// 查找到文件
			if (file.length() > 0) {
				 
				file = new File(file.getPath());
				DataInputStream inputFile = null;
				try {
					// The file goes over the socket held by BluetoothTools, not this service's
					// socket field, and follows the framing that run expects: name as UTF, length
					// as long, then the raw bytes.
					BluetoothTools bt =new BluetoothTools();
					BluetoothSocket blusesocket = bt.getBluetoohSocket();
					DataOutputStream out = new DataOutputStream(
							blusesocket.getOutputStream());
				
					inputFile = new DataInputStream(
							new BufferedInputStream(new FileInputStream(file
									.getPath())));

					out.writeUTF(file.getName());
					out.flush();
					out.writeLong(file.length());
					out.flush();
					int read = 0;
					
					long passedlen = 0;
					byte[] inOutbbuf = new byte[8192];// 即8KByte
					while (true) {
						if (inputFile != null)
							read = inputFile.read(inOutbbuf);
						passedlen += read;
						// End of file sends "down" = "0" as the completion signal and stops the
						// loop.
						if (read == -1) {
							// 广播发送完成信息
							Intent intent_success = new Intent();
							intent_success.putExtra(EXTRA_NAME_DOWN,
									Long.toString(0));
							intent_success.setAction(ACTION_DOWNLOAD);
							this.sendBroadcast(intent_success);
							break;
						}
						// 广播发送进度
						String percent = Long
								.toString(100 * passedlen / file.length());
						Intent intent_percent = new Intent();
						intent_percent.putExtra(EXTRA_NAME_DOWN, percent);
						intent_percent.setAction(ACTION_DOWNLOAD);
						this.sendBroadcast(intent_percent);

						out.write(inOutbbuf, 0, read);

					}
					out.flush();

				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					if (inputFile != null) {
						inputFile.close();
					}
				}
																	
				return true;
			} else {
				
				// An empty file is treated like a missing one, so the caller answers "noContact"
				// or "noSMS".
				return false;
			}

		}
		
	}
	
	
	
		
	/*
	 * 处理蓝牙数据传输
	 */
	public class BluetoothCommunThread extends Thread {

		private BluetoothSocket socket;
		private DataInputStream inStream;
		private DataOutputStream outStream;
		private Handler serviceHandler;
		/**
		 * Volatile, so a value written by the control receiver on the main thread is seen by this
		 * thread's loop check.
		 */
		public volatile boolean isRun=true;//线程的退出控制开关

		/*
		 *  服务器数据通讯线程
		 */
		public BluetoothCommunThread(Handler serviceHandler, BluetoothSocket socket) {
			this.serviceHandler = serviceHandler;
			this.socket = socket;
			try {
				outStream = new DataOutputStream(this.socket.getOutputStream());
				inStream = new DataInputStream(new BufferedInputStream(
						this.socket.getInputStream()));
			} catch (Exception e) {
				// On stream setup failure the socket is closed and the streams stay null, so the
				// first read in run throws and the generic catch ends the loop.
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}

		}

		/*
		 * 接收数据传递
		 * @see java.lang.Thread#run()
		 */
		
		public void run() {
			String savepath;
			File file;
			while (isRun) {
				DataOutputStream outFile=null;
				try {
					Message msg = serviceHandler.obtainMessage();
					// mkdir creates only the last directory level, so the parent of this path must
					// already exist.
					savepath="/sdcard/cPhone/";
					file = new File(savepath);
					if (!file.exists()) {
						file.mkdir();
					}
					
					byte[] inOutbbuf = new byte[8192];
					int read = 0;
					long passedLen = 0;
					long mDataLen = 0;
					
					// Each round starts with a single UTF string that selects the branch below.
					String getconnect = inStream.readUTF();
					// For "sucess" a second UTF string carries the peer's name, and the "connect"
					// broadcast tells BluetoothFirstActivity to move on.
					if(getconnect.equals(STATE_OK)){
						String getname = inStream.readUTF();
						ConnectSocket conn = new ConnectSocket();
						conn.setUsername(getname);
						conn.setConnect(STATE_OK);
						   Intent intent = new Intent();
				            intent.setAction("connect");
				            intent.putExtra(EXTRA_NAME_CONTENT, STATE_OK);
				            sendBroadcast(intent);
					}
					if(getconnect.equals(BluetoothServerService.STATE_CANCEL)){
						   Intent intent = new Intent();
				            intent.setAction("connect");
				            intent.putExtra(EXTRA_NAME_CONTENT, STATE_FAIL);
				            sendBroadcast(intent);
					}
					// / 导出联系人
					if (getconnect.equals(ACTION_CONTACT)) {
						
						// If the export works but sendInfoFile returns false (missing or empty
						// file), "noContact" is written through the BluetoothTools socket; if the
						// export itself fails, "contact_fail" goes out on this thread's own
						// stream.
						if (exportContacts()) {// 联系人信息文件是否成功导出
							
							boolean result = sendInfoFile(
									savepath, "cPhone_Contacts.vcf");
							if(result==false){
								
									try {
										BluetoothTools blue = new BluetoothTools();
										BluetoothSocket  blusesocket = blue.getBluetoohSocket();
										DataOutputStream pssc = new DataOutputStream(blusesocket
												.getOutputStream());
									
									pssc.writeUTF(STATE_NO_CONTACT);
									pssc.flush();
								} catch (UnknownHostException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							
						}else{// 导出失败,告知对方
							outStream.writeUTF(STATE_CONTACT_FAIL);
							outStream.flush();
						}
					
					}  else if (getconnect.equals(ACTION_SMS)) {				
						if (exportSMS()) {
							
							
							boolean bl = sendInfoFile(savepath,
									"cPhone_message.xml");
							
							
							if(bl==false){
								BluetoothTools blue = new BluetoothTools();
								BluetoothSocket  blusesocket;
								try {
									
									blusesocket = blue.getBluetoohSocket();
									DataOutputStream pssc = new DataOutputStream(blusesocket
											.getOutputStream());
								
								pssc.writeUTF(STATE_NO_SMS);
								pssc.flush();
							} catch (UnknownHostException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
								
							}
						}
					}else if(getconnect.equals(STATE_NO_CONTACT)){
						Intent intent = new Intent();
						intent.setAction(ACTION_DOWNLOAD);
						intent.putExtra(EXTRA_NAME_CONTENT, STATE_NO_CONTACT);
						sendBroadcast(intent);	
					}else if(getconnect.equals(STATE_CONTACT_FAIL)){
						Intent intent = new Intent();
						intent.setAction(ACTION_DOWNLOAD);
						intent.putExtra(EXTRA_NAME_CONTENT, STATE_CONTACT_FAIL);
						sendBroadcast(intent);	
					}else if(getconnect.equals(STATE_NO_SMS)){
						Intent intent = new Intent();
						intent.setAction(ACTION_DOWNLOAD);
						intent.putExtra(EXTRA_NAME_CONTENT, STATE_NO_SMS);
						sendBroadcast(intent);	
					}
					
					// 其它内容为文件名,接收文件
					if(!getconnect.equals(STATE_OK)&&!getconnect.equals(STATE_CANCEL)&&!getconnect.equals(ACTION_CONTACT)&&!getconnect.equals(ACTION_SMS)&&!getconnect.equals(STATE_NO_CONTACT)&&!getconnect.equals(STATE_CONTACT_FAIL)&&!getconnect.equals(STATE_NO_SMS)){
					
					// 只取文件名,防止写到保存目录之外
					String filePath=savepath+new File(getconnect).getName();
					// getName keeps only the last path part, e.g. "../x/a.vcf" is saved as
					// /sdcard/cPhone/a.vcf.
					outFile=new DataOutputStream(new BufferedOutputStream(new BufferedOutputStream(new FileOutputStream(filePath))));
					
					
					mDataLen=inStream.readLong();
					System.out.println(mDataLen+"ddaga");
					while (true) {// 每次传输一次数据 若不够则再次传送

						if (inStream != null)
							read = inStream.read(inOutbbuf, 0, (int) Math.min(inOutbbuf.length, mDataLen - passedLen));
						passedLen += read;
						
						// -1 means the stream closed before the full length arrived; the
						// completion broadcast is still sent and the loop ends.
						if (read == -1) {
							// 广播接收完成信息
							
							Intent intent_success = new Intent();
							intent_success.putExtra(EXTRA_NAME_DOWN,
	  								Long.toString(0));
	  						intent_success.setAction(ACTION_DOWNLOAD);
	  						BluetoothServerService.this.sendBroadcast(intent_success);
	  						break;
	  					}
						// 广播接收进度
						String percent = Long
								.toString(100 * passedLen / mDataLen);
						Intent intent_percent = new Intent();
						intent_percent.putExtra(EXTRA_NAME_DOWN, percent);
						intent_percent.setAction(ACTION_DOWNLOAD);
						BluetoothServerService.this.sendBroadcast(intent_percent);
						
						outFile.write(inOutbbuf, 0, read);
						// Once all announced bytes are written, "endofsending" carries the saved
						// file's path to listeners.
						if(mDataLen==passedLen){
							Intent intent = new Intent();
							   intent.putExtra(EXTRA_NAME_PATH,
									   filePath);
								intent.setAction("endofsending");
								BluetoothServerService.this.sendBroadcast(intent);
							System.out.println(passedLen+"server");
							break;						
						}
					}
					outFile.close();
					System.out.println(passedLen+"server");

				}
					
				} catch (Exception e) {
					// Any exception, including a closed stream, closes the partly written file and
					// leaves the loop, so the thread cannot recover from a broken transfer.
					if(outFile!=null){
						try {
							outFile.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					break;// 出现异常则结束线程
				}
			}
			//当程序退出的时候
			if(inStream!=null){
		  		 try {
						inStream.close();
		  		} catch (IOException e) {
					e.printStackTrace();
				}
		  	 }
		  	if(outStream!=null){
		  		 try {
					outStream.close();
		  		} catch (IOException e) {
		  			e.printStackTrace();
		  		}
		  	}
		  	
		  	if(socket!=null){
		  		try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		  	}

		}
	}
}
