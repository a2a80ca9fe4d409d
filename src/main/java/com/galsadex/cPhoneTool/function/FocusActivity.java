/*
 * Shows a WebView that loads the address in the web_address string resource and turns taps on
 * links ending in the apk extension into DownLoadService start requests. The WebChromeClient
 * mirrors page loading in the activity's progress bar. DownLoadWebViewClient passes the link URL,
 * and its decoded last path segment, to the service as the url and musicName extras.
 */
package com.galsadex.cPhoneTool.function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsadex.cPhoneTool.R;

import java.net.URLDecoder;

public class FocusActivity extends Activity
{
	private static final String ACTION = "closeFocusActivity";
	private static final String ACTION_DOWNLOAD_START = "com.alex.downloadstart";
	private WebView browser;		//内置web浏览器
	 private WebView web;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.focus);
		web = (WebView)findViewById(R.id.webView1);
		try 
		{
			// The activity itself is the context the client later uses to start the service.
			web.setWebViewClient(new DownLoadWebViewClient(this));
			WebSettings settings = web.getSettings();
			settings.setSaveFormData(false);
			settings.setSavePassword(false);
			settings.setUseWideViewPort(true);
			settings.setJavaScriptEnabled(true);
			settings.setLightTouchEnabled(true);
			settings.getBuiltInZoomControls();
			settings.setBuiltInZoomControls(true);
			settings.setLoadWithOverviewMode(true);		
			IntentFilter intentFilter = new IntentFilter();//用广播来接收是否关闭Activity的消息
			intentFilter.addAction(ACTION);  
	        intentFilter.addAction(ACTION_DOWNLOAD_START); 
	        
			web.setWebChromeClient(new WebChromeClient()
			{
				public void onProgressChanged(WebView view, int newProgress)
				{
					// setProgress takes 0 to 10000, so page progress 45 becomes 4500.
					FocusActivity.this.setProgress(newProgress * 100);//显示进度条
				} 
			});
			web.loadUrl(getString(R.string.web_address));//打开链接地址
		} 
		catch (Exception e)// 如果加载失败什么也不做
		{
			
			e.printStackTrace();
		}
	}
	public class DownLoadWebViewClient extends WebViewClient {  //下载文件
        private Context context;
        public DownLoadWebViewClient(Context context) {       
            this.context = context;    
        }   
 
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
        	Log.i("info", "open an url");
        	// For example, .../my%20app.apk gives my%20app.apk, which decodes to "my app.apk".
        	String fileName = url.substring(url.lastIndexOf("/") +1);    
        	   fileName = URLDecoder.decode(fileName);
        	  // The extension is the text after the last dot of the whole URL, so a link with a
        	  // query string after .apk does not match.
        	  String type = url.substring(url.lastIndexOf(".")+1); //得到文件的扩展名
        	 if(type.equals("apk"))
        	 {
        		 String fileName1 = url.substring(url.lastIndexOf("/")+1,url.lastIndexOf(".")-1);
       	      fileName1 = URLDecoder.decode(fileName1);//fileName1中存放了我们下载的apk文件的名字。
       	        System.out.println(fileName1);
        		Log.i("info", "mp3 file");
            	Intent i = new Intent(context, DownLoadService.class);//创建启动下载Service的Intent
            	i.putExtra("url", url);
            	
            	// musicName becomes the decoded file name with its extension, and DownLoadService
            	// uses it as the file name under external storage.
            	i.putExtra("musicName", fileName);
            	context.startService(i);       	
        	 }
        	// The service starts in addition to the WebView's own handling of the link, not
        	// instead of it.
        	return super.shouldOverrideUrlLoading(view, url);
        }   
    }  
}
