/*
 * Downloads one URL on a background thread into a file under external storage and reports how it
 * went through broadcasts. onStart copies the url and musicName extras into fields and starts the
 * thread that run() uses. The shared volatile flag ends the read loop and is set either by
 * onDestroy or when the byte count reaches the reported length. Start, completion and error
 * broadcasts inform listeners, and finally closes every stream through close().
 */
package com.galsadex.cPhoneTool.function;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadService extends Service implements Runnable
{
	private int total_read = 0;//已经下载了多少
	private int readLength = 0;//一次读取多少
	private String  URL_str;//文件链接
	private Thread downThread;
	private File download_file;//目标文件路径
	private String musicName;
	private int music_length = 0;//文件的总长度
	/**
	 * Stop signal shared between threads. onDestroy and the completion check set it, and the read
	 * loop tests it before each read, so a stop takes effect once the read in progress returns.
	 * onStart clears it before making a fresh thread.
	 */
	private volatile boolean flag = false;
	
	@Override
	public IBinder onBind(Intent intent) 
	
	{
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		downThread = new Thread(this);//创建下载线程
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		URL_str = intent.getExtras().getString("url");
		musicName = intent.getExtras().getString("musicName");
		// A Thread object can be started only once, so a finished one is replaced. One that is
		// still alive is neither restarted nor replaced.
		if (downThread.getState() == Thread.State.TERMINATED)
		{
			flag = false;
			downThread = new Thread(this);//the last download has ended: a new thread for the new link
		}
		if (downThread.getState() == Thread.State.NEW)
			downThread.start();//启动下载线程
	}
	@Override
	public void onDestroy() 
	{
		flag = true;
	}

	@Override
	public void run() 
	{
		InputStream is = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try 
		{
			HttpURLConnection httpConnection;//连接
			URL url = new URL (URL_str);
			httpConnection = (HttpURLConnection)url.openConnection();
			is = httpConnection.getInputStream();
			
			File baseDir = Environment.getExternalStorageDirectory();
			download_file = new File(baseDir, musicName);
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			// Comparing canonical paths rejects a musicName that resolves outside the storage
			// root, for example one containing "../". The IOException reaches the catch and
			// becomes an error broadcast.
			if (!download_file.getCanonicalPath().startsWith(basePath))
			{
				throw new IOException("invalid file name: " + musicName);
			}
				if (download_file.exists())
				{
					download_file.delete();//如果已经有这个文件，则重新下载进行覆盖
				}
			download_file.createNewFile();
			fos = new FileOutputStream(download_file,true);//设置输出流和输出流的路径
			fis = new FileInputStream(download_file);
			// The file was just created empty, so the count starts at zero.
			total_read = fis.available();
			
			// getContentLength gives -1 when the server sends no length. In that case the equality
			// test below never matches, and the loop ends when read returns -1 or flag is set.
			music_length = httpConnection.getContentLength();
			if(is == null)
			{
				Log.i("info","donload failed...");
			}
			else
			{
				byte[] buf = new byte[1024];
				readLength = 0;
				Log.i("info","download start...");
				Intent intent = new Intent();//用广播将下载的反应告诉Activity
				intent.setAction(ACTION_DOWNLOAD_START);
				sendBroadcast(intent);
				while(readLength != -1 && !flag)
				{
					if ((readLength = is.read(buf)) > 0) {
						
						fos.write(buf,0,readLength);
						
						total_read += readLength;
						
						System.out.println(total_read+"11111");
					}
					
					if(total_read == music_length)
					{
						flag = true;
						Log.i("info","download complete...");
						intent = new Intent();//用广播将下载完毕的反应告诉Activity
						intent.setAction(ACTION_DOWNLOAD_COMPLETED);
						sendBroadcast(intent);
						fos.close();
						is.close();
						fis.close();
					}
					Thread.sleep(50);//这里慢一些
					// For example, 512 of 2048 bytes gives 25.0, and the substring keeps at most
					// four characters for the log.
					String percent = String.valueOf(((double)total_read+0)/(double)music_length*100);
					Log.i("info","download process : "+
							 percent.substring(0, Math.min(4, percent.length())) +"%");
				}
				fos.close();//also when stopped or when the length was unknown
				is.close();
				fis.close();
			}
			
		}
		catch (Exception e)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_ERROR);
			sendBroadcast(intent);
			e.printStackTrace();
		}
		finally
		{
			close(fos);//also when the download failed
			close(is);
			close(fis);
		}
	}
	/**
	 * Returns quietly on null and swallows IOException, so finally can close all three streams
	 * even if one of them fails.
	 */
	private static void close(Closeable stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	private static final String  ACTION_DOWNLOAD_START = "com.alex.downloadstart";
	private static final String  ACTION_DOWNLOAD_COMPLETED = "com.alex.downloadcompleted";
	private static final String  ACTION_DOWNLOAD_ERROR = "com.alex.downloaderror";
}
