/*
 * Asks a peer device for its SMS messages and lets the user choose which ones to insert into this
 * phone. onCreate shows a progress dialog and starts a thread running readSMS. That thread sends
 * the "sms" command, over a Bluetooth socket if one exists or otherwise over TCP, then blocks on a
 * notifyClass until the broadcast receiver reports the outcome through notifyFunc. Worker threads
 * pass only message codes to the static msgHandler, which dismisses the dialog, refreshes the list
 * or shows a toast on the main thread. The save button runs importSMS the same way. The threads,
 * receiver, key listener and handler share state through the static fields and the result field.
 */
package com.galsadex.cPhoneSyncPhone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ds.bluetoothUtil.BluetoothTools;
import com.galsadex.cPhoneTool.R;
import com.galsadex.cPhoneTool.manager.ConnectSocket;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;

public class SyncSMSActivity extends Activity {
	
	/**
	 * Static so that the static msgHandler and the adapter's inflater can reach a Context.
	 */
	static Activity mActivity = null;
	/**
	 * Set to null after dismissal, so later STOP_PROCDIALOG_EVENT or UPDATE_TIP_EVENT messages do
	 * nothing.
	 */
	public static ProgressDialog pd = null;
	/**
	 * Stays null until readSMS has parsed the received XML; the adapter methods treat null as an
	 * empty list.
	 */
	private List<SmsItem> smsInfoList;
	private ListView editModeList;
	private Button saveButton;
	private CheckBox selAll;
	private Button backButton;
	/**
	 * Static so the static msgHandler can refresh it.
	 */
	private static EditModeAdapter editModeAdapter;
	
	/**
	 * Outcome codes returned by readSMS and importSMS and passed to notifyFunc by the receiver.
	 */
	public static final int S_OK=0;
	public static final int S_FAIL=1;
	public static final int S_CANCEL=2;
	public static final int S_BACK=3;
	public static final int S_NO_CONTACT=4;
	public static final int S_NO_SMS=5;
	
	/**
	 * Handler message codes; they form a separate numbering from the S_ outcome codes, so equal
	 * values do not mean the same thing.
	 */
	public static final int END_SAVE_OK_EVENT		= 2;
	public static final int END_SAVE_FAIL_EVENT		= 3;
	
	public static final int END_NO_CONTACT_EVENT	= 7;
	public static final int END_NO_SMS_EVENT		= 8;
	
	public static final int UPDATE_TIP_EVENT	= 4;
	public static final int CANCEL_OPT_EVENT	= 5;
	public static final int UPDATE_CONT_LIST_EVENT	= 6;
	public static final int STOP_PROCDIALOG_EVENT	= 1;

	/**
	 * Command written to the peer with writeUTF.
	 */
	private static final String ACTION_SMS 			= "sms";
	private static final String EXTRA_NAME_PATH 	= "path";
	private static final String EXTRA_RECERR 		= "reciveerror";
	/**
	 * The path extra of this broadcast is either EXTRA_RECERR or a received file path.
	 */
	private static final String ACTION_ENDSEND 		= "endofsending";
	
	private static final String ACTION_DOWNLOAD 	= "download";
	private static final String EXTRA_NAME_CONTENT 	= "content";
	private static final String STATE_NO_SMS		= "noSMS";
	
	/**
	 * culNum is kept up to date one step at a time by the checkbox listener and selectAll, and
	 * totalNum is taken from the list size in updateCountText.
	 */
	int culNum , totalNum; //当前选的数目 和 总数
	
	/**
	 * Written by notifyFunc and by the dialog's back-key handler, and read by readSMS after it
	 * wakes.
	 */
	int result ;
	/**
	 * The waiter of the read in progress; broadcasts that arrive while it is null are dropped.
	 */
	public static notifyClass notifyEvent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String text ;
		ConnectSocket cs ;
		CharSequence tip;
		
		mActivity = this ;
		result = S_OK ;
		
		// Must come before processThread's dialog because it sets the content view and builds the
		// adapter, whose constructor writes into the count TextView.
		initUI();
		
		cs = new ConnectSocket();
		text = getString(R.string.get_sms);
		tip=String.format(text, cs.getUsername());

		processThread(getString(R.string.syncSMS), tip.toString());
		
		//注册广播
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(ACTION_ENDSEND); 
        intentFilter.addAction(ACTION_DOWNLOAD);
        // Registered before the reading thread starts, so a reply to the command cannot arrive
        // before the receiver exists.
        registerReceiver(receiver, intentFilter);
		
		new Thread(){
			public void run() {
				int res ;
				res = readSMS() ;
				
				// The dialog is dismissed for every outcome; S_BACK matches no branch and so ends
				// with no toast or list refresh.
				msgHandler.sendEmptyMessage(STOP_PROCDIALOG_EVENT) ;
				if ( res == S_OK )
				{
					msgHandler.sendEmptyMessage(UPDATE_CONT_LIST_EVENT) ;
				}
				else if ( res == S_FAIL )
				{
					msgHandler.sendEmptyMessage(END_SAVE_FAIL_EVENT);
				}
				else if ( res == S_NO_SMS )
				{
					msgHandler.sendEmptyMessage(END_NO_SMS_EVENT) ;
				}
			}
		}.start() ;
	}
	
	@Override
	protected void onDestroy() 
	{
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	//注册的广播响应函数
	private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
        	if (action.equals(ACTION_ENDSEND)) 
        	{
        		String extra = intent.getStringExtra(EXTRA_NAME_PATH);
                if(extra !=null)
                {
                    if(extra.equals(EXTRA_RECERR))
                    {
                		if ( notifyEvent != null )
                			notifyEvent.notifyFunc(S_FAIL);
                    }
                    else if(extra.contains("cPhone_message.xml")){
                    	if ( notifyEvent != null )
                    		notifyEvent.notifyFunc(S_OK);
                	}
                }
        	}
        	else if(action.equals(ACTION_DOWNLOAD))
        	{
        		String extra = intent.getStringExtra(EXTRA_NAME_CONTENT);
        		if ( extra != null )
        		{
        			if ( extra.equals(STATE_NO_SMS) )
        			{
        				if ( notifyEvent != null )
        					notifyEvent.notifyFunc(S_NO_SMS) ;
        			}
        		}
        	}
        }           
    };
	
	/**
	 * Single-use signal between the receiver, which runs on the main thread, and the thread
	 * blocked in readSMS.
	 */
	public class notifyClass 
	{ 
		boolean notified ;
		public void notifyFunc(int cmd)
		{ 
			// result is written before notify, so the thread waiting in readSMS reads the outcome
			// as soon as it wakes. notified keeps an outcome that comes before the thread waits.
			result = cmd ;
			synchronized ( this )
			{
				notified = true ;
				notify();
			}
		}
	}

	/**
	 * Every UI change requested by the worker threads happens in handleMessage.
	 */
	private static Handler msgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case STOP_PROCDIALOG_EVENT:
					if ( pd != null )
						pd.dismiss() ;
					
					pd = null ;
					break ;
				
				case UPDATE_CONT_LIST_EVENT:
					if ( editModeAdapter != null )
					{
						editModeAdapter.notifyDataSetChanged();
						editModeAdapter.updateCountText() ;
					}		
					
					break;
				
				case UPDATE_TIP_EVENT:
					if ( pd != null )
					{
						// Expects msg.obj to be a String; any other object makes the cast throw.
						pd.setMessage((String)msg.obj);
					}			
					
					break ;
					
				case CANCEL_OPT_EVENT:
					Toast.makeText(mActivity, mActivity.getString(R.string.cancel_operation), Toast.LENGTH_SHORT).show();
					break ;
				case END_SAVE_FAIL_EVENT:
					Toast.makeText(mActivity, mActivity.getString(R.string.sync_sms_fail), Toast.LENGTH_SHORT).show();
					break ;
				case END_SAVE_OK_EVENT:
					Toast.makeText(mActivity, mActivity.getString(R.string.save_sms_ok), Toast.LENGTH_SHORT).show();
					break;
				case END_NO_SMS_EVENT:
					Toast.makeText(mActivity, mActivity.getString(R.string.no_sms), Toast.LENGTH_SHORT).show();
					break ;
			}
		}
	};
	
	private void initUI() 
	{
		setContentView(R.layout.selectsms);
		
		selAll = (CheckBox)findViewById(R.id.checkBox_all);
		selAll.setOnCheckedChangeListener(listener);
	
		// init the edit mode listView
		editModeList = (ListView) findViewById(R.id.listView_sms);
		editModeAdapter = new EditModeAdapter();
		editModeList.setAdapter(editModeAdapter);
		// The ticked state is kept in each SmsItem's selected flag, not in the ListView's checked
		// positions.
		editModeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// save button
		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new saveContactButtonListener());
		
		backButton = (Button)findViewById(R.id.cancelButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through this button returns RESULT_OK together with the intent that
				// started the activity.
				SyncSMSActivity.this.setResult(RESULT_OK, getIntent());
				SyncSMSActivity.this.finish();
			}
		});
	}
	
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			editModeAdapter.selectAll(isChecked);
		}
	};
	
	class saveContactButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Because culNum is zero, no dialog or thread is started.
			if ( culNum <= 0 )
			{// nothing selected: only show a hint
				Toast.makeText(mActivity, getString(R.string.sel_sms), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// processThread resets result to S_OK before the import starts.
				processThread(getString(R.string.syncSMS), getString(R.string.imp_sms)) ;
	
				new Thread(){
					public void run(){
						int res ;
						res = importSMS() ;
						
						msgHandler.sendEmptyMessage(STOP_PROCDIALOG_EVENT) ;
						if ( res == S_OK )
						{
							msgHandler.sendEmptyMessage(END_SAVE_OK_EVENT);
						}
						else if ( res == S_CANCEL )
						{
							msgHandler.sendEmptyMessage(CANCEL_OPT_EVENT);
						}
						else
						{
							msgHandler.sendEmptyMessage(END_SAVE_FAIL_EVENT);
						}	
					}
				}.start();
			}
		}
	}
	
	private void processThread(String title , String tip)
	{
		// Resets result so that a back press during an earlier operation does not carry over.
		result = S_OK ;
		pd = ProgressDialog.show(SyncSMSActivity.this, title, tip );
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() { 
            @Override 
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
                    switch (keyCode) { 
                            case KeyEvent.KEYCODE_BACK: 
                            	// Returning true consumes the key. Only the dialog is closed; the
                            	// worker thread keeps running.
                            	result = S_BACK ;
                            	msgHandler.sendEmptyMessage(STOP_PROCDIALOG_EVENT) ;
                                    return true; 
                    } 
                    return false; 
            } 
    });
		
		new Thread(){
			public void run(){
			}
		}.start() ;
	}
	
	//EditMode
	class EditModeAdapter extends BaseAdapter {
		boolean[] itemStatus;
		LayoutInflater inflater = null ;
		
		/**
		 * Resets both counts and writes "( 0 / 0 )", so the layout must already be set.
		 */
		EditModeAdapter(){
			culNum = 0 ;
			totalNum = 0 ;
			
			updateCountText() ;
		}

		@Override
		public int getCount() {
			return smsInfoList != null ? smsInfoList.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		public void updateCountText(){
			
			String text ; //当前选的数目／总数
			
			if ( smsInfoList != null )
			{
				totalNum = smsInfoList.size() ;
			}
			
			// For example, 3 ticked out of 10 messages gives "( 3 / 10 )".
			text = String.format("( %d / %d )", culNum, totalNum);
			TextView viewSelected = (TextView) findViewById(R.id.textView_selected);
			viewSelected.setText(text) ;
	}
		

		public void selectAll(boolean state) {
			int i , size ;
			// Nothing to select while the list is loading or after the read failed.
			if ( smsInfoList == null )
				return ;
			size = smsInfoList.size() ;
			for( i = 0 ; i < size ; i++ )
			{
				smsInfoList.get(i).selected = state ;
			}
			
			if ( state )
			{
				// Selecting all sets culNum to the list size and clearing sets it to zero,
				// matching the flags just written.
				culNum = size ;
			}
			else
			{
				culNum = 0 ;
			}
			updateCountText() ;
			this.notifyDataSetChanged();
		}
		
		/**
		 * Changes only the flag; culNum and the count text stay as they are.
		 */
		public void setState(int position, boolean state) {
			smsInfoList.get(position).selected = state ;
			this.notifyDataSetChanged();
		}
		
		/**get checked item*/
		public int[] getSelectedItemIndexes(){
			int[] selectedIndexes;
			
			if(smsInfoList == null || smsInfoList.size()==0){
				selectedIndexes = new int[0];
				return selectedIndexes;
			}
			int size = smsInfoList.size();
			int selected=0;
			for(int i=0; i<size; i++){
				if(smsInfoList.get(i).selected){
					selected++;
				}
			}
			selectedIndexes = new int[selected];
			for(int i=0, j=0; i<size; i++){
				if(smsInfoList.get(i).selected){
					selectedIndexes[j++] = i;
				}
			}
			return selectedIndexes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String remark ;
			String strDate ;
			String strDateFormat ;
			long date ;
			ViewHolderEdit viewHolder;
			if (convertView == null) {
				if ( inflater == null )
					inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.sms_item, null);

				viewHolder = new ViewHolderEdit();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.textView_name);
				viewHolder.remarkText = (TextView) convertView.findViewById(R.id.textView_content);
				viewHolder.timeText = (TextView)convertView.findViewById(R.id.textView_time) ;
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_sms);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderEdit) convertView.getTag();
			}
			
			strDate = smsInfoList.get(position).getDate();//根据时间戳获取时间
			// The date string is parsed as epoch milliseconds; a non-numeric value makes
			// Long.valueOf throw.
			date = Long.valueOf(strDate); //时间戳转换为long类型
            // In this pattern "kk" gives the hour in the range 1 to 24.
            strDateFormat= "yyyy:MM:dd kk:mm:ss";
            String datetime = DateFormat.format(strDateFormat, date).toString();//→这一步转换为时间类型(ok)

            
            remark = smsInfoList.get(position).getBody() ;
            
			viewHolder.nameText.setText("From: "+smsInfoList.get(position).getPerson()+"("+smsInfoList.get(position).getAddress()+")");				
			viewHolder.remarkText.setText(remark);
			viewHolder.timeText.setText("Date:"+ datetime);
			// The listener is replaced before setChecked, so a recycled row's checkbox reports to
			// the current position and not to an older one.
			viewHolder.checkBox
					.setOnCheckedChangeListener(new MyCheckBoxChangedListener(
							position));
			
			if(smsInfoList.get(position).selected){
				viewHolder.checkBox.setChecked(true);
			} else {
				viewHolder.checkBox.setChecked(false);
			}

			return convertView;
		}

		class MyCheckBoxChangedListener implements CompoundButton.OnCheckedChangeListener {
			int position;

			MyCheckBoxChangedListener(int position) {
				this.position=position;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Acts only when the new state differs from the stored flag. setChecked in
				// getView, which repeats the stored flag, therefore never changes culNum.
				if(isChecked!=smsInfoList.get(position).selected){
					if(isChecked){
						culNum++ ;
						smsInfoList.get(position).selected = true ;
					}
					else{
						culNum-- ;
						smsInfoList.get(position).selected = false ;
					}
					updateCountText() ;
				}
			}
		}
	}
	
	/**listView cells in edit mode*/
	static class ViewHolderEdit {
		TextView nameText;
		TextView numberText;
		TextView remarkText ;
		TextView timeText ;
		CheckBox checkBox;
	}
	
	public int readSMS()
	{
		ConnectSocket cs = null;
		String SendIp;
		try {
			cs = new ConnectSocket();
			// In "serversocket" mode the command goes to the server IP; in any other mode it goes
			// to the address IP.
			if ( "serversocket".equals(cs.getString()) )
				SendIp = cs.getServerIp() ;
			else 
				SendIp = cs.getAddressIp() ;
			
			// Each read has its own waiter, made before the command goes out, so a quick reply
			// finds it.
			notifyClass waiter = notifyEvent = new notifyClass();
			
			BluetoothTools tool = new BluetoothTools();
			BluetoothSocket blusesocket = tool.getBluetoohSocket();
			// 向服务器发读短信的指令
			if (blusesocket != null) {
				DataOutputStream ps = new DataOutputStream(blusesocket.getOutputStream());
				ps.writeUTF(ACTION_SMS);
				ps.flush();
			} else {
				// Without Bluetooth, a TCP connection to port 10010 carries only the command and
				// is closed straight after it.
				Socket socket = new Socket(SendIp, 10010);
				
				try {
					DataOutputStream ps = new DataOutputStream( socket.getOutputStream());
					ps.writeUTF(ACTION_SMS);
					ps.flush();
				} finally {
					socket.close();
				}
			}
			
			//等待对端响应
			synchronized ( waiter )
			{
				// The loop both covers spurious wakeups and skips the wait if notifyFunc has
				// already set notified. An interrupt leaves the loop with result unchanged.
				try{ while ( !waiter.notified ) waiter.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			
			// Cleared so that later broadcasts do not reach a waiter that has already finished.
			notifyEvent = null ;
			
			// A failure, S_NO_SMS or S_BACK is returned as it is, without parsing any file.
			if ( result != S_OK )
				return result ;
			
			ImportSms im = new ImportSms(this);
			smsInfoList = im.getSmsItemsFromXml();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception leaves smsInfoList null and gives S_FAIL; a parsed list, even an empty
		// one, gives S_OK.
		return  smsInfoList == null ? S_FAIL : S_OK ;
	}
	
	/**将短信从xml文件中插入到手机短信当中去*/
	public int importSMS() 
	{
		int res = S_OK ;
		try {
			// The whole list, together with its selected flags, is passed to InsertSMS.
			ImportSms im = new ImportSms(this);
			// A failed insert makes the caller show the failure instead of the success toast.
			im.InsertSMS(smsInfoList);

		} catch (Exception e) {
			e.printStackTrace();
			res = S_FAIL ;
		}
		
		return  res ;
	}
	
	/**导出短信信息到xml文件中去*/
	public boolean exportSMS() {
		try {
			// Returns true whether or not createXml throws; any exception is only printed.
			ExportSmsXml export = new ExportSmsXml(this);
			export.createXml();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

}
