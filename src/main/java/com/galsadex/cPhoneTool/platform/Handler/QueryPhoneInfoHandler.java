/*
 * Collects sixteen device facts into a fixed-order string array and passes them with the request's
 * projection to build one element. Slots 0–2 hold model, OS release and the screen text given to
 * the constructor. Slots 3–6 hold internal and external free and total space in MiB, and slots 7–9
 * hold Wi-Fi state, IPv4 address and MAC. Slots 10–11 hold Bluetooth state and address, and slots
 * 12–15 hold the device id and SIM details. Radios that are off or absent, and a SIM that is not
 * ready, report placeholder strings instead of values.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;

/**
 * Screen resolution,wifi,bluetooth,total memory size,phone number,SIM card serial number...
 * 
 * */
public class QueryPhoneInfoHandler extends BaseHandler implements FactoryHandler{
	/**
	 * Null when the device has no Bluetooth adapter; doCmd reports that case as "unusable".
	 */
	private BluetoothAdapter mBluetoothAdapter = null; // 蓝牙硬件接口
	private static WifiManager mWifiManager;
	/**
	 * Static, so every instance reports the screen text passed to the most recently constructed
	 * handler.
	 */
	private static String screen_pixel;
	private Builder mBuilder;
	private WifiInfo mWifiInfo;
	public QueryPhoneInfoHandler(Context mContext, String screen){
		QueryPhoneInfoHandler.screen_pixel = screen;
		this.mContext = mContext;
		mBuilder = new Builder(); 
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 初始化蓝牙硬件接口
	}

	@Override
	public Builder doCmd(int cmd, InputParam iParam) {
		Log.d("FactoryHandler", "*******************    do QUERY PHONE INFO cmd    ********************");
		try {
			getApiParams(mBuilder, cmd, iParam);
			 
			String[] content = new String[16];
			
			content[0] = android.os.Build.MODEL;// 手机型号
			content[1] = android.os.Build.VERSION.RELEASE;// andriod操作系统版本
			
			content[2] = QueryPhoneInfoHandler.screen_pixel; // 屏幕分辨率

			// Integer division truncates to whole MiB; for example, 1,610,612,735 bytes gives
			// 1535.
			content[3] = Long.toString(getAvailableInternalMemorySize() / (1024 * 1024)); // Phone-可用空间(M)
			content[4] = Long.toString(getTotalInternalMemorySize() / (1024 * 1024)); // Phone-总空间(M)

			// When external storage is not mounted the helpers return -1, and this division turns
			// it into "0", since -1 / 1048576 is 0 in Java.
			content[5] = Long.toString(getAvailableExternalMemorySize() / (1024 * 1024)); // SD-可用空间(M)
			content[6] = Long.toString(getTotalExternalMemorySize() / (1024 * 1024)); // SD-总空间(M)
			
			//wifi 模块
			mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if(!mWifiManager.isWifiEnabled()) //判断wifi
			{
				content[7]="closed";
				content[8]="0";
				content[9]="0";
			}
			else
			{
				content[7]="open";
				mWifiInfo = mWifiManager.getConnectionInfo();	
				// getIpAddress packs the address into an int, which intToIp unpacks low byte
				// first.
				content[8] = intToIp(mWifiInfo.getIpAddress());
				content[9] =mWifiInfo.getMacAddress();
				
			}
		
		    //蓝牙模块
			if(mBluetoothAdapter == null){			
				content[10]="unusable";
				content[11]="0";
			}
			else  if(!mBluetoothAdapter.isEnabled()){			
					content[10]="closed";
					content[11]="0";
			}
				else {
					content[10]="open";
					content[11]=mBluetoothAdapter.getAddress();
				}
			//3G模块
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			content[12] = tm.getDeviceId(); //IMEI/MEID/ESN
			if(tm.getSimState() == TelephonyManager.SIM_STATE_READY)
			{
				content[13] = tm.getLine1Number();// PhoneNumber
				content[14] = tm.getSimOperator();// ServiceProvider
				content[15] = tm.getSimSerialNumber();// SIM.ID
			}
			else
			{
				content[13]="0";
				content[14]="0";
				content[15]="0";
			}
			System.out.println("QueryPhoneInfoHandler"+QueryPhoneInfoHandler.screen_pixel);
			mSingleElement = mBuilder.buildSingleElement(
					mBuilder.getInputParam().getProjection(),
					content
			);
			
			mBuilder.addSingleElement(mSingleElement);
			mBuilder.reCalculateSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	@Override
	public int getCmdType() {
		return CMD_GET_PHONE_INFO;
	}
	
	/** 
     * 获取内置SD卡剩余空间 
     */  
	public long getAvailableInternalMemorySize() {  
		// Measures the partition that holds the data directory.
		File path = Environment.getDataDirectory();  
		StatFs stat = new StatFs(path.getPath());
		// Block size and block count are held in long before multiplying, so a product such as
		// 4096 × 1,000,000 blocks (4,096,000,000 bytes) does not overflow int.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();  
		return availableBlocks * blockSize;  
	}  

	/** 
	* 获取内置SD卡总容量 
	*/  
	public long getTotalInternalMemorySize() {  
		File path = Environment.getDataDirectory();  
		StatFs stat = new StatFs(path.getPath());  
		long blockSize = stat.getBlockSize();  
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;  
	}  

	/** 
	* 外置SD卡是否已挂载 
	*/  
	public boolean externalMemoryAvailable() {  
		// Only the MEDIA_MOUNTED state counts, so read-only mounted storage reports false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}  


	public long getAvailableExternalMemorySize() {  
			if (externalMemoryAvailable()) {  
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();  
				long availableBlocks = stat.getAvailableBlocks();  
				return availableBlocks * blockSize;  
			} else {  
				// -1 marks unmounted storage; doCmd's MiB division turns it into 0.
				return -1;  
			}  
	}  

	/** 
	* 外置SD卡总容量 
	*/  
	public long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {  
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());  
			long blockSize = stat.getBlockSize();  
			long totalBlocks = stat.getBlockCount();  
			return totalBlocks * blockSize;  
		} else {  
			return -1;  
		}
	}  
	
	
	
	/**
	 * The lowest byte becomes the first octet, matching the byte order WifiInfo uses. For example,
	 * 0x0100A8C0 gives 192.168.0.1.
	 */
	private String intToIp(int i) {       
		  
		return (i & 0xFF ) + "." +       
		((i >> 8 ) & 0xFF) + "." +       
		((i >> 16 ) & 0xFF) + "." +        
		(i >> 24 & 0xFF) ;   
	}
	
}
