/*
 * Queues parsed commands from the parser and runs each one through the first registered
 * FactoryHandler whose command type matches. It then passes the resulting Builder to every
 * registered BuilderListener. All queue draining happens in a Handler on the main looper. Ordinary
 * commands are taken one per BEGAIN_PROCESS_MSG and each runs on a new thread; the next message is
 * posted when a command lands in an empty queue or from onSendCompleted. Contact-import commands
 * are drained in a single IMPORT_CONTACT_MSG pass, guarded by the static bDataHandling flag, and
 * run synchronously on the main thread. Picture listing can loop batch after batch, blocking its
 * worker thread on the static dpc monitor until notifyBatchThread is called.
 */
package com.galsadex.cPhoneTool.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galsadex.cPhoneTool.communication.SendData;
import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.data.Parser.Parser;
import com.galsadex.cPhoneTool.data.Util;
import com.galsadex.cPhoneTool.platform.Handler.BaseHandler;
import com.galsadex.cPhoneTool.platform.Handler.DeleteDataBaseHandler;
import com.galsadex.cPhoneTool.platform.Handler.DeleteFileHandler;
import com.galsadex.cPhoneTool.platform.Handler.DeleteMediaHandler;
import com.galsadex.cPhoneTool.platform.Handler.FactoryHandler;
import com.galsadex.cPhoneTool.platform.Handler.GetBatteryLevelHandler;
import com.galsadex.cPhoneTool.platform.Handler.GetSDCardPathHandler;
import com.galsadex.cPhoneTool.platform.Handler.InsertDataBaseHandler;
import com.galsadex.cPhoneTool.platform.Handler.InsertDirHandler;
import com.galsadex.cPhoneTool.platform.Handler.InstallApkHandler;
import com.galsadex.cPhoneTool.platform.Handler.MoveFileHandler;
import com.galsadex.cPhoneTool.platform.Handler.QueryApkHandler;
import com.galsadex.cPhoneTool.platform.Handler.QueryContactsHandler;
import com.galsadex.cPhoneTool.platform.Handler.QueryDataBaseHandler;
import com.galsadex.cPhoneTool.platform.Handler.QueryDirHandler;
import com.galsadex.cPhoneTool.platform.Handler.QueryDirectoryInfoHandler;
import com.galsadex.cPhoneTool.platform.Handler.QueryPhoneInfoHandler;
import com.galsadex.cPhoneTool.platform.Handler.ReceiveFileHandler;
import com.galsadex.cPhoneTool.platform.Handler.RenameFileHandler;
import com.galsadex.cPhoneTool.platform.Handler.RestartServiceHandler;
import com.galsadex.cPhoneTool.platform.Handler.SelectEbooksHandler;
import com.galsadex.cPhoneTool.platform.Handler.SelectPicturesHandler;
import com.galsadex.cPhoneTool.platform.Handler.SelectSongsHandler;
import com.galsadex.cPhoneTool.platform.Handler.SelectVideoHandler;
import com.galsadex.cPhoneTool.platform.Handler.SendFileHandler;
import com.galsadex.cPhoneTool.platform.Handler.SendMessageHandler;
import com.galsadex.cPhoneTool.platform.Handler.SetRingToneHandler;
import com.galsadex.cPhoneTool.platform.Handler.SetWallPaperHandler;
import com.galsadex.cPhoneTool.platform.Handler.StopCurrentThreadHandler;
import com.galsadex.cPhoneTool.platform.Handler.UninstallApkHandler;
import com.galsadex.cPhoneTool.platform.Handler.UpdateDataBaseHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Dispatcher 
extends BaseHandler 
implements Parser.ParserListener,
		   SendData.SendCompleteListener
{
	public static final String TAG = "Dispatcher";
	private static final boolean DBG = false;
	private static final int BEGAIN_PROCESS_MSG = 1;
	private static final int IMPORT_CONTACT_MSG = 2;
	private Handler mHandler;
	private Object LOCK = new Object();
	private InputParam param;
	private Builder mBuilder;
	private BuildingThread buildingThread;
	/**
	 * Holds the monitor that a running picture-list thread waits on between batches. It is static
	 * and shared by every instance, and it is non-null only while that loop is active.
	 */
	static Dispatcher dpc = null;  // 用于连续发送
	/**
	 * Listeners are called from whichever thread produced the Builder: a BuildingThread for
	 * ordinary commands, the main thread for contact imports.
	 */
	private List<BuilderListener> mList = new ArrayList<BuilderListener>();
	/**
	 * Scanned in insertion order and the first match wins, so the order of the adds in the
	 * constructor decides which handler serves a type if two claim it.
	 */
	private ArrayList<FactoryHandler> msgHandlerList = new ArrayList<FactoryHandler>();
	/**
	 * FIFO shared by the parser callback and the main-thread handler; every read and write locks
	 * on the list itself.
	 */
	private LinkedList<InputParam> msgList;
	/**
	 * True from the moment an IMPORT_CONTACT_MSG is posted until the drain loop finds the queue
	 * empty, so a burst of import commands posts only one drain message. It is static, so it is
	 * shared across all instances.
	 */
	private static volatile boolean bDataHandling = false;
	/**
	 * Set after each picture batch from needContinue(); while it is true the list loop waits for
	 * notifyBatchThread and then calls doCmd again.
	 */
	public static boolean continueSendPic = false;
	
	public Dispatcher(Context context, String screen)
	{
		
		FactoryHandler queryHandler= new QueryDataBaseHandler(context);
		msgHandlerList.add(queryHandler);
		
		FactoryHandler insertHandler= new InsertDataBaseHandler(context);
		msgHandlerList.add(insertHandler);
		
		FactoryHandler updateHandler= new UpdateDataBaseHandler(context);
		msgHandlerList.add(updateHandler);
		
		FactoryHandler deleteHandler= new DeleteDataBaseHandler(context);
		msgHandlerList.add(deleteHandler);
		
		FactoryHandler recvFileHandler= new ReceiveFileHandler(context);
		msgHandlerList.add(recvFileHandler);
		
		FactoryHandler sendFileHandler= new SendFileHandler(context);
		msgHandlerList.add(sendFileHandler);
		
		FactoryHandler queryDirHandler= new QueryDirHandler(context);
		msgHandlerList.add(queryDirHandler);
		
		// Every handler gets the same context; only this one also receives the screen value.
		FactoryHandler queryPhoneInfoHandler= new QueryPhoneInfoHandler(context, screen);
		msgHandlerList.add(queryPhoneInfoHandler);
		
		FactoryHandler insertDirHandler= new InsertDirHandler(context);
		msgHandlerList.add(insertDirHandler);
		
		FactoryHandler deleteFileHandler= new DeleteFileHandler(context);
		msgHandlerList.add(deleteFileHandler);
		
		FactoryHandler moveFileHandler= new MoveFileHandler(context);
		msgHandlerList.add(moveFileHandler);
		
		FactoryHandler renameFileHandler = new RenameFileHandler(context);
		msgHandlerList.add(renameFileHandler);
		
		FactoryHandler queryApkHandler = new QueryApkHandler(context);
		msgHandlerList.add(queryApkHandler);
		
		FactoryHandler insatallApkHandler = new InstallApkHandler(context);
		msgHandlerList.add(insatallApkHandler);
		
		FactoryHandler uninstallApkHandler = new UninstallApkHandler(context);
		msgHandlerList.add(uninstallApkHandler);
		
		FactoryHandler setRingtoneHandler = new SetRingToneHandler(context);
		msgHandlerList.add(setRingtoneHandler);
		
		FactoryHandler	setWallPaperHandler = new SetWallPaperHandler(context);
		msgHandlerList.add(setWallPaperHandler);
		
		FactoryHandler	sendMessageHandler = new SendMessageHandler(context);
		msgHandlerList.add(sendMessageHandler);
		
		FactoryHandler selectPicturesHandler = new SelectPicturesHandler(context); 
		msgHandlerList.add(selectPicturesHandler);

		FactoryHandler selectSongsHandler = new SelectSongsHandler(context);
		msgHandlerList.add(selectSongsHandler);
		
		FactoryHandler queryDirectoryInfoHandler = new QueryDirectoryInfoHandler(context);
		msgHandlerList.add(queryDirectoryInfoHandler);
		
		FactoryHandler queryContactsHandler = new QueryContactsHandler(context);
		msgHandlerList.add(queryContactsHandler);
		
		FactoryHandler deleteMediaHandler = new DeleteMediaHandler(context);
		msgHandlerList.add(deleteMediaHandler);
		
		FactoryHandler getBatteryLevelHandler = new GetBatteryLevelHandler(context);
		msgHandlerList.add(getBatteryLevelHandler);
		
		FactoryHandler stopCurrentThreadHandler = new StopCurrentThreadHandler(context);
		msgHandlerList.add(stopCurrentThreadHandler);
		
		FactoryHandler selectVideoHandler = new SelectVideoHandler(context);
		msgHandlerList.add(selectVideoHandler);
		
		FactoryHandler restartServiceHandler = new RestartServiceHandler(context);
		msgHandlerList.add(restartServiceHandler);
		
		FactoryHandler selectEbooksHandler = new SelectEbooksHandler(context);
		msgHandlerList.add(selectEbooksHandler);

		FactoryHandler getSDCardPathHandler = new GetSDCardPathHandler(context);
		msgHandlerList.add(getSDCardPathHandler);

		
		msgList = new LinkedList<InputParam>();
		
		// Bound to the main looper, so every dispatch decision and every contact import runs on
		// the UI thread, one message at a time.
		mHandler= new Handler(context.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case BEGAIN_PROCESS_MSG:
					synchronized(msgList)
					{					
						// Takes exactly one command per message; the rest stay queued until
						// onSendCompleted, or a new arrival into an empty queue, posts another
						// message.
						param = msgList.poll();
					}
					if(param != null)
					{
						for(FactoryHandler handler:msgHandlerList)
						{
							// a contact import taken here is also served by the handler of type 2
							if(handler.getCmdType() == param.getCmdType() || (param.getCmdType() >= CMD_IMPORT_CONTACT
									&& param.getCmdType() <= CMD_IMPORT_CONTACT_LAST_SEC && handler.getCmdType() == CMD_ADD_DATABASE))
							{
								dispatcher(handler, param);
								break;
							}					
						}
					}
				break;
				case IMPORT_CONTACT_MSG:
					// Keeps polling until the queue is empty, so one message handles every command
					// queued meanwhile; ordinary commands picked up here still go through
					// dispatcher and get their own thread.
					do
					{   
						synchronized(msgList)
						{
							param = msgList.poll();
							if(param == null)
							{
								// Cleared inside the same lock as the empty poll, so the next
								// import arriving in onParseCompleted sees the flag down and posts
								// a fresh drain message.
								bDataHandling = false;
							}
						}
						if(param != null)
						{
							for(FactoryHandler handler:msgHandlerList)
							{
								if(handler.getCmdType() == param.getCmdType())
								{
									dispatcher(handler, param);
									break;
								}
								// commands 30, 31 and 32 are also served by the handler of type 2
								if((param.getCmdType() == CMD_IMPORT_CONTACT
										||param.getCmdType() == CMD_IMPORT_CONTACT_LAST
										||param.getCmdType()== CMD_IMPORT_CONTACT_LAST_SEC)
										&&handler.getCmdType() == CMD_ADD_DATABASE){
										dispatcher(handler,param);
										break;
								}
							}
						}
					}
					while(param != null);
				break;
				default:
				break;
				}
			};
		};
	}
	
	/**
	 * Wakes the picture-list thread waiting on dpc so it fetches its next batch. Because dpc is
	 * static this works from any Dispatcher instance, and it does nothing when no list loop is
	 * running.
	 */
	public void notifyBatchThread()
	{
		if(dpc!= null)
		{
			synchronized(dpc)
			{
				dpc.notify(); 
			}
		}
	}
	
	/**
	 * For ordinary commands a message is posted only when the command lands in an empty queue. For
	 * example, if A arrives into an empty queue and B and C follow before the handler polls A,
	 * only A posts BEGAIN_PROCESS_MSG. B and C then each wait for a later onSendCompleted.
	 */
	public void onParseCompleted(InputParam param)
	{
		int type = param.getCmdType();
		if(type == CMD_IMPORT_CONTACT 
				|| type == CMD_IMPORT_CONTACT_LAST 
				|| type == CMD_IMPORT_CONTACT_LAST_SEC)
		{
				synchronized (msgList) 
				{
					msgList.addLast(param);
				}
				// start draining the queue unless that is already in progress
				synchronized (LOCK)
				{
					// Checking the size as well as the flag skips the post when a running drain
					// has already consumed the command just added.
					if(bDataHandling == false && msgList.size() != 0)
					{
						bDataHandling  = true;
						mHandler.sendEmptyMessage(IMPORT_CONTACT_MSG);
					}
				}
		}
		else
		{
			synchronized (msgList)
			{
				if(msgList.size() == 0)
				{
					msgList.addLast(param);
					mHandler.sendEmptyMessage(BEGAIN_PROCESS_MSG);
				}
				else
				{
					msgList.addLast(param);
				}
			}
		}
	}
	
	
	/**
	 * Synchronized on this so two dispatches never interleave. Imports run inline on the calling
	 * main-thread handler, while every other command gets its own thread. The buildingThread field
	 * only ever points at the most recent thread.
	 */
	private synchronized void dispatcher(FactoryHandler handler, InputParam param)
	{
		int type = param.getCmdType();
		if(type == CMD_IMPORT_CONTACT 
				|| type == CMD_IMPORT_CONTACT_LAST 
				|| type == CMD_IMPORT_CONTACT_LAST_SEC)
		{
			doCmdFunc(handler, param);
		}
		else
		{
			buildingThread = new BuildingThread(handler,param);		
			new Thread(buildingThread).start();
		}
	}
	
	// 命令 30、31、32 不新开线程，直接执行
	public void doCmdFunc(FactoryHandler handler, InputParam param)
	{
		// Any command type other than the three import types is ignored here.
		int type = param.getCmdType();
		if(type == CMD_IMPORT_CONTACT 
				|| type == CMD_IMPORT_CONTACT_LAST 
				|| type == CMD_IMPORT_CONTACT_LAST_SEC)
		{
			mBuilder = handler.doCmd(type, param);
			// Only the final import command publishes its Builder; results of the earlier import
			// steps are overwritten in mBuilder and never reach the listeners.
			if(type == CMD_IMPORT_CONTACT_LAST)
			{
				for(BuilderListener listener: mList)
				{
					listener.onBuilderCompleted(mBuilder);
				}
			}
		}
	}
	
	private class BuildingThread implements Runnable
	{
		private FactoryHandler factoryHandler;
		private InputParam inputParam;
		private Builder mBuilder;//each thread's own result, which another thread may not overwrite or clear

		public BuildingThread(FactoryHandler factoryHandler, InputParam inputParam)
		{
			this.factoryHandler = factoryHandler;
			this.inputParam = inputParam;
		}

		@Override
		public void run() 
		{
			int type = inputParam.getCmdType(); 
			// Picture listing keeps running batches on this one thread instead of returning after
			// the first result.
			if(type == CMD_LIST_PIC)
			{
				Util util = new Util();
				// This new Dispatcher serves only as the object the loop waits on and
				// notifyBatchThread signals. It is published in the static dpc before the first
				// batch.
				dpc = new Dispatcher(util.getContext(), util.getScreen());
				do
				{
					mBuilder = factoryHandler.doCmd(type, inputParam);
					if(factoryHandler.needContinue())
					{
						continueSendPic = true;
					}
					else
					{
						continueSendPic = false;
					}
					for(BuilderListener listener: mList)
					{
						listener.onBuilderCompleted(mBuilder);
					}
					// Waits for notifyBatchThread before the next doCmd; when needContinue()
					// reported false the loop ends without waiting.
					if(dpc != null && continueSendPic)
					{
						synchronized(dpc)
						{
							try 
							{
								dpc.wait();
							} 
							catch (InterruptedException e)
							{
								e.printStackTrace();
								// An interrupt ends the batch loop instead of requesting another
								// batch.
								continueSendPic = false;
							}
						}
					}
				}
				while(continueSendPic);
				// Cleared so that later notifyBatchThread calls find nothing to wake.
				dpc = null;
			}
			else
			{
				mBuilder = factoryHandler.doCmd(type, inputParam);
				for(BuilderListener listener: mList)
				{
					listener.onBuilderCompleted(mBuilder);
				}
			}
			
			// Drops this thread's reference to the result once every listener has received it.
			mBuilder = null;
		}
	}
	
	public static interface BuilderListener
	{
		public void onBuilderCompleted(Builder builder);
	}
	
	/**
	 * Listeners are kept in a list that allows duplicates, so registering one twice makes it
	 * receive each Builder twice; removeBuilderListener removes only one occurrence.
	 */
	public void registeBuilderListener(BuilderListener listener)
	{
		mList.add(listener);
	}
	
	public void removeBuilderListener(BuilderListener listener)
	{
		mList.remove(listener);
	}

	@Override
	public void onSendCompleted() 
	{
		// Moves the next queued ordinary command forward after a result has been sent. With an
		// empty queue nothing is posted, and the next arrival posts its own message.
		synchronized(LOCK)
		{
			if(msgList.size() != 0)
			{
				mHandler.sendEmptyMessage(BEGAIN_PROCESS_MSG);
			}
		}
	}

	@Override
	public void finalize()
	{
		msgHandlerList = null;
		msgList = null;
		// Resetting this flag affects every Dispatcher, since it is static.
		bDataHandling = false;
		mList.clear();
	}

	
}
