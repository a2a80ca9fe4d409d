/*
 * Wires one client socket into a processing chain driven by two threads. Data read by RecevData
 * goes to Parser, parsed commands go to Dispatcher, and its results pass through
 * SendPackageHandler to SendData. SendData writes to the same socket and reports completion back
 * to Dispatcher. start must follow construction, and destroy stops reading and removes every
 * listener in the chain. The constructor builds a Handler, so it must run on a thread with a
 * Looper.
 */
package com.galsadex.cPhoneTool.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsadex.cPhoneTool.communication.RecevData;
import com.galsadex.cPhoneTool.communication.SendData;
import com.galsadex.cPhoneTool.communication.SendPackageHandler;
import com.galsadex.cPhoneTool.data.Parser.Parser;
import com.galsadex.cPhoneTool.data.Util;

import java.net.Socket;

public class Controller {
	public static final String TAG="ThreadReadWriteIOSocket";
	/**
	 * Volatile so that the read loop on its own thread sees destroy clearing it.
	 */
	private volatile boolean bReadThread=false;
	private int count=0;
	public static final int BGAIN_READ_MESSAGE=1;
	public static final int READ_MESSAGE_ERROR=2;
	public static final int BEGAIN_SEND_MESSAGE=3;
	public static final int SEND_NEXT_MESSAGE=4;
	public static final int BEGAIN_PROCESS_CMD=5;
	private RecevData receiver=null;
	private Parser parser=null;
	private SendData sender=null;
	private SendPackageHandler mSendHandler=null;
	private Dispatcher mDispatcher=null;

	private Handler  mHandler;
	public Controller(Context context,Socket client,String screen){
		this.receiver=new RecevData(client);
		this.parser=new Parser(context);
		this.sender=new SendData(client);
		this.mSendHandler = new SendPackageHandler();
		this.mDispatcher = new Dispatcher(context,screen);
		this.count=0;
		this.receiver.registerSocketDatalistener(this.parser);
		this.parser.registerParserlistener(this.mDispatcher);
		this.sender.registerSendCompletedListener(this.mDispatcher);
		this.mDispatcher.registeBuilderListener(this.mSendHandler);
		this.mSendHandler.registeSenderListener(this.sender);		
		Util util = new Util();
		util.setContext(context);
		util.setScreen(screen);
		mHandler = null;
		mHandler=new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case BGAIN_READ_MESSAGE:
					bReadThread=true;
					// deal_data runs on this thread while the next one keeps calling read_data.
					// When read_data returns false or the flag is cleared, stop_deal_data is
					// called.
					new Thread(){
						public void run(){
							receiver.deal_data();
						}
					}.start();
					new Thread(){
						public void run(){							
							count=0;
							while(bReadThread){								
								if(!receiver.read_data()) break;
							}
							receiver.stop_deal_data();
						}
					}.start();
					break;
				case READ_MESSAGE_ERROR:
					break;
				}
			}
		};
	}
	public void start() {
		mHandler.sendEmptyMessage(BGAIN_READ_MESSAGE);
	}
	public void destroy() {
		Log.d(TAG, "Controller destroy");
		// The read loop checks this only between read_data calls, so it ends after the current
		// read returns.
		bReadThread = false;
		this.receiver.removeSocketDatalistener(this.parser);
		this.parser.removeParserlistener(this.mDispatcher);
		this.sender.removeSendCompletedListener(this.mDispatcher);
		this.mDispatcher.removeBuilderListener(this.mSendHandler);
		this.mSendHandler.removeSenderListener(this.sender);
	}
	@Override
	public void finalize() throws Throwable{
		super.finalize();
	}
}
