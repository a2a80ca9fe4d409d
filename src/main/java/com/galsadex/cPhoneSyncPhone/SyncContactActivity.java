/*
 * Fetches a contact list from a connected remote device, shows it as a checkable list, and adds
 * the checked contacts to this phone. onCreate shows a progress dialog and starts a thread whose
 * readContacts sends the "contacts" command and then blocks on a notifyClass waiter. The broadcast
 * receiver or the back key releases that waiter through notifyFunc, which writes the outcome into
 * the shared field result. Once the wait ends, contacts are restored from the "cPhone_Contacts"
 * backup into the static contactInfoList. Worker threads report only through the static
 * msgHandler, which dismisses the dialog, shows toasts and refreshes the adapter.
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
import java.io.IOException;
import java.net.Socket;
import java.util.List;

public class SyncContactActivity extends Activity {
	
	/**
	 * Static reference set in onCreate; the static handler and the adapter have no other way to
	 * reach a Context for toasts and the inflater.
	 */
	static Activity mActivity;
	/**
	 * Stays null until readContacts restores a backup; the adapter treats null as an empty list.
	 */
	private static List<ContactInfo> contactInfoList = null;
	private CheckBox selAll;
	private ListView editModeList;
	private Button saveButton;
	private Button backButton;
	private static EditModeAdapter editModeAdapter;
	/**
	 * culNum counts the checked rows and is kept by selectAll and the per-row listener; totalNum
	 * is the list size. Save refuses to run while culNum is 0 or less.
	 */
	int culNum,totalNum;
	/**
	 * The dialog now on screen, or null; STOP_PROCDIALOG_EVENT dismisses it and clears it, so the
	 * other cases check for null first.
	 */
	public static ProgressDialog pd;
	
	
	public static final int STOP_PROCDIALOG_EVENT 				= 1;
	public static final int UPDATE_TIP_EVENT 				   	= 4;
	public static final int CANCEL_OPT_EVENT					= 5;
	public static final int UPDATE_CONT_LIST_EVENT 				= 6;
	public static final int END_NO_CONTACT_EVENT				= 7;
	
	/**
	 * Values compared with the "content" extra of a download broadcast, or sent to the remote as a
	 * command.
	 */
	private final static String STATE_NO_CONTACT							= "noContact";
	private final static String STATE_CANCEL_SYNC_CONT 						= "cancel_sync_contact";
	private final static String STATE_CONTACT_FAIL 							= "contact_fail";
	public static final int END_SAVE_OK_EVENT 					= 2;
	public static final int END_SAVE_FAIL_EVENT 				= 3;
	/**
	 * Status codes that readContacts and importContacts return and that notifyFunc stores in
	 * result.
	 */
	public static final int S_OK 								= 0;
	public static final int S_FAIL 								= 1;
	public static final int S_CANCEL 							= 2;
	public static final int S_BACK								= 3;
	public static final int S_NO_CONTACT						= 4;

	/**
	 * Non-null only while readContacts is waiting; the receiver and the back key reach the waiting
	 * thread through it, and skip the call when it is null.
	 */
	public static notifyClass notifyEvent = null;
	/**
	 * Shared between threads: notifyFunc and the back key write it, readContacts reads it after
	 * its wait, and importContacts polls it to stop early.
	 */
	int result;
	
	/**
	 * Created without an explicit Looper, so it runs on the looper of the thread that first
	 * initializes this class; workers post here so that views and toasts are only touched on that
	 * thread.
	 */
	private static Handler msgHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case STOP_PROCDIALOG_EVENT:
				if (pd != null) {
					pd.dismiss();
				}
				pd = null;
				break;
			case END_SAVE_OK_EVENT:
				Toast.makeText(mActivity, mActivity.getString(R.string.save_contact_ok), Toast.LENGTH_SHORT).show();
				break;
			case END_SAVE_FAIL_EVENT:
				Toast.makeText(mActivity, mActivity.getString(R.string.sync_contact_fail), Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_TIP_EVENT:
				if(pd  != null){
					pd.setMessage((String)msg.obj);
				}
				break;
			case CANCEL_OPT_EVENT:
				Toast.makeText(mActivity, mActivity.getString(R.string.cancel_operation), Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_CONT_LIST_EVENT:
				if(editModeAdapter != null){
					editModeAdapter.notifyDataSetChanged();
					editModeAdapter.updateCountText();
				}
				break;
			case END_NO_CONTACT_EVENT:
				Toast.makeText(mActivity, mActivity.getString(R.string.no_contact), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (editModeAdapter != null) {
				editModeAdapter.selectAll(isChecked);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// The statics outlive any one activity, so the stop flag and the list are reset here; a
		// null list makes the new adapter start at zero rows.
		result = S_OK;
		ContactInfo.stop = false;
		contactInfoList = null;
		
		initUI();
		
		ConnectSocket cs = new ConnectSocket();
		String tip = String.format(getString(R.string.get_contact), cs.getUsername());
		processThread(getString(R.string.syncContacts), tip);
		
		// Registered before the reader thread starts, so the reply to its request can be
		// delivered.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ENDSEND);
        intentFilter.addAction(ACTION_DOWNLOAD);
		registerReceiver(receiver, intentFilter);
		
		new Thread(){
			@Override
			public void run() {
				// Blocks until notifyFunc runs. A cancel returns S_CANCEL, which posts only the
				// dismiss, because the back key has already shown its own outcome.
				int res = readContacts();
				msgHandler.sendEmptyMessage(STOP_PROCDIALOG_EVENT);
				if(res == S_OK){
					msgHandler.sendEmptyMessage(UPDATE_CONT_LIST_EVENT);
				}
				else if(res == S_FAIL){
					msgHandler.sendEmptyMessage(END_SAVE_FAIL_EVENT);
				}
				else if(res == S_NO_CONTACT){
					msgHandler.sendEmptyMessage(END_NO_CONTACT_EVENT);
				}
			}
			
		}.start();
	}

	private void initUI(){
		setContentView(R.layout.selectcontacts);
		
		selAll = (CheckBox) findViewById(R.id.checkBox_all);
		selAll.setOnCheckedChangeListener(listener);
		
		editModeList = (ListView) findViewById(R.id.listView_contacts);
		editModeAdapter = new EditModeAdapter();
		editModeList.setAdapter(editModeAdapter);
		// Row state is tracked in ContactInfo.selected rather than by the ListView's own checked
		// positions.
		editModeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new saveContactButtonListener());
		
		backButton =(Button) findViewById(R.id.cancelButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving through this button always reports RESULT_OK with the launching intent.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		
	}
	
	private void processThread(String title, String tip){
		// Reset so that a cancel from an earlier operation does not stop the next one.
		result = S_OK;
		pd = ProgressDialog.show(this, title, tip);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bResult = true;
				switch(keyCode){
				// Back sets S_BACK, raises ContactInfo.stop, asks the remote to cancel and
				// dismisses the dialog. A waiting read is then woken with S_CANCEL, which
				// overwrites S_BACK. During an import notifyEvent is null, so result stays S_BACK
				// and importContacts sees it as not S_OK.
				case KeyEvent.KEYCODE_BACK:
					result = S_BACK;
					ContactInfo.stop = true;
					sendCmdToRemote(STATE_CANCEL_SYNC_CONT);
					msgHandler.sendEmptyMessage(SyncContactActivity.STOP_PROCDIALOG_EVENT);
					if(notifyEvent != null){
						notifyEvent.notifyFunc(S_CANCEL);
					}
					break;
				default:
					// Returning false lets the dialog handle every other key itself.
					bResult = false;
					break;
				}
				
				return bResult;
			}
		});
		
		new Thread(){
			@Override
			public void run() {
				
			}
		}.start();
	}
	/**
	 * 发送命令到Server/Client  
	 * 
	 */
	public int sendCmdToRemote(String cmd)
	{
		// Uses the socket from BluetoothTools when there is one, otherwise a fresh TCP connection.
		// writeUTF sends a two-byte length and then the bytes, so "contacts" goes out as 2 + 8 =
		// 10 bytes.
		try {			
			BluetoothTools tool = new BluetoothTools();
			BluetoothSocket blusesocket = tool.getBluetoohSocket();
			if (blusesocket != null) {
				
	            DataOutputStream ps = new DataOutputStream(blusesocket.getOutputStream());
	            ps.writeUTF(cmd);
	    		ps.flush();
			}
			else{
				ConnectSocket cs = new ConnectSocket();
				String SendIp = null;
				// When ConnectSocket's getString returns "serversocket" the server IP is used,
				// otherwise getAddressIp.
				if ("serversocket".equals(cs.getString())) {
					SendIp = cs.getServerIp();
		        }else{
		        	SendIp = cs.getAddressIp();
		        }
				// Each command opens its own connection on port 10010, and the finally block
				// closes it even if the write fails.
				Socket socket = new Socket(SendIp, 10010);
				try {
					DataOutputStream ps = new DataOutputStream(socket.getOutputStream());
					ps.writeUTF(cmd);
					ps.flush();
				} finally {
					socket.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		// 1 when the command was sent, 0 when it could not be.
		return 1;
	}
	
	private final static String EXTRA_NAME_PATH = "path";
	private final static String EXTRA_NAME_CONTENT = "content";
	private final static String EXTRA_RECERR = "reciveerror";
	private final static String ACTION_CONTACT = "contacts";
	private final static String ACTION_ENDSEND = "endofsending";
	private final static String ACTION_DOWNLOAD = "download";
	
	class saveContactButtonListener implements View.OnClickListener{
		public void onClick(View v) {
			// culNum counts only the checked rows, so an empty selection gets a toast and no
			// import.
			if(culNum <= 0){
				Toast.makeText(mActivity, getString(R.string.sel_contact), Toast.LENGTH_SHORT).show();
			}
			else{
				// processThread sets result back to S_OK before the import thread starts reading
				// it.
				processThread(getString(R.string.syncContacts), getString(R.string.imp_contact));
				
				new Thread(){
					@Override
					public void run() {
						int res = importContacts();
						msgHandler.sendEmptyMessage(STOP_PROCDIALOG_EVENT);
						
						if(res == S_OK){
							msgHandler.sendEmptyMessage(END_SAVE_OK_EVENT);
						}
						else if(res == S_CANCEL){
							msgHandler.sendEmptyMessage(CANCEL_OPT_EVENT);
						}
						else{
							msgHandler.sendEmptyMessage(END_SAVE_FAIL_EVENT);
						}
					}	
				}.start();
			}
		}
	}
	
	/**
	 * Wakes the thread waiting in readContacts and hands it the outcome through result. notified
	 * keeps an outcome that comes before the thread waits.
	 */
	public class notifyClass{
		/**
		 * Set under the monitor before notify, so a wake-up that comes before wait() is not lost.
		 */
		boolean notified;
		public void notifyFunc(int cmd){
			result = cmd;
			// Locks the same object readContacts waits on; notify() is only legal while this
			// monitor is held.
			synchronized (this) {
				notified = true;
				notify();
			}
		}
	}

	public int readContacts(){
		/**
		 * 开始同步电话簿，等待取得电话簿后读取备份中的内容
		 */
		try {
			// Each read has its own waiter, made before the request goes out, so a quick reply
			// finds it.
			notifyClass waiter = notifyEvent = new notifyClass();
		    /*发送请求同步指令    */
			if(sendCmdToRemote(ACTION_CONTACT) != 1){
				// A failed send releases the waiter at once, so the wait below ends with S_FAIL
				// and does not block.
				waiter.notifyFunc(S_FAIL);
			}
			// The reader thread blocks here until notifyFunc runs, either from the broadcast
			// receiver (file received, error, or no contacts), from the back key (cancel) or from
			// a failed request. notifyFunc sets result before it calls notify, so result is already
			// final when this wait returns.
			synchronized(waiter){
				try {
					while(!waiter.notified){
						waiter.wait();
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			// Cleared so that later broadcasts or back presses no longer reach this finished read.
			notifyEvent = null;
			if(result != S_OK){
				return result;
			}
			ContactInfo.ContactHandler handler = ContactInfo.ContactHandler.getInstance();
			// If restoring throws, the catch below leaves contactInfoList null and the method
			// returns S_FAIL.
			contactInfoList = handler.restoreContacts("cPhone_Contacts");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (contactInfoList==null)?S_FAIL:S_OK;
	}

	
	/**
	 * Walks the whole list, adds only the checked contacts, and shows each name on the dialog
	 * before adding it.
	 */
	public int importContacts(){
		ContactInfo.ContactHandler hdler = ContactInfo.ContactHandler.getInstance();
		int restoreState = S_OK;
		try {
			for(ContactInfo contactInfo:contactInfoList){
				// Checked before every contact, so a back press stops the import at the next one;
				// contacts already added stay added.
				if(result != S_OK){
					// S_CANCEL makes the save listener show the cancel toast rather than the
					// failure toast.
					restoreState = S_CANCEL;
					break;
				}
				
				if (contactInfo.selected){
					Message msg = msgHandler.obtainMessage(UPDATE_TIP_EVENT, contactInfo.getName());
					msgHandler.sendMessage(msg);
					// An exception here ends the loop, posts a toast to the UI thread, and returns
					// S_FAIL.
					hdler.addContacts(this, contactInfo);
				}
			}
		} catch (Exception e) {
			// called from a worker thread, so the toast must be shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SyncContactActivity.this, getString(R.string.imp_contact_fail), Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			restoreState = S_FAIL;
		}
		return restoreState;
	}
	
	/**
	 * Reads this phone's contacts and backs them up under "cPhone_Contacts"; returns false when
	 * the read gives null.
	 */
	public boolean exportContacts(){
		ContactInfo.ContactHandler handler = ContactInfo.ContactHandler.getInstance();
		List<ContactInfo> infoList = handler.getContactInfo(this);
		if (infoList == null) {
			return false;
		}
		return handler.backupContacts(this, infoList, "cPhone_Contacts");		
	}
	
	@Override
	protected void onDestroy() {
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(receiver);
		super.onDestroy();
	}
	private  BroadcastReceiver receiver = new BroadcastReceiver() {  
        public void onReceive(Context context, Intent intent) {       
            String action = intent.getAction();
            // A path equal to "reciveerror" reports failure, and a path containing
            // "cPhone_Contacts.vcf" reports success. Any other path is ignored, so the reader
            // keeps waiting.
            if (action.equals(ACTION_ENDSEND)) {
			   	String path = intent.getStringExtra(EXTRA_NAME_PATH);
                if (path != null) {
                	if (path.equals(EXTRA_RECERR)){
                		if(notifyEvent != null){
                			notifyEvent.notifyFunc(S_FAIL);
                		}
                	}
                    else {
					   	if(path.contains("cPhone_Contacts.vcf")){
						   	if(notifyEvent != null){
						   		notifyEvent.notifyFunc(S_OK);
						   	}
                    	}
					}
                }
			} else if (action.equals(ACTION_DOWNLOAD)) {
				// Download broadcasts carry a status string in "content"; "noContact" and
				// "contact_fail" end the wait, and other values are ignored.
				String content = intent.getStringExtra(EXTRA_NAME_CONTENT);
				if(content != null){
					if(content.equals(STATE_NO_CONTACT)){
						if(notifyEvent != null){
							notifyEvent.notifyFunc(S_NO_CONTACT);
						}
					}
					else if(content.equals(STATE_CONTACT_FAIL)){
						if(notifyEvent != null){
							notifyEvent.notifyFunc(S_FAIL);
						}
					}
				}
			}
        }  
    };
	
	
	/**
	 * 数据适配器
	 *
	 */
	class EditModeAdapter extends BaseAdapter{
        boolean[] itemStatus;
        LayoutInflater inflater = null;
               

        /**
         * Calls updateCountText, which looks up textView_selected, so the adapter can only be
         * built after setContentView, as initUI does.
         */
        EditModeAdapter(){
            culNum=0;
            totalNum=0;
            updateCountText();
        }
       
        public int getCount() {
            if(contactInfoList!=null)
                  return  contactInfoList.size();
            else
                  return 0;
       }

        public Object getItem(int arg0) {
            return null;
       }

        public long getItemId(int arg0) {
            return 0;
       }
       
        /**
         * Example: 3 checked of 10 shows "( 3 / 10 )". While the list is null, totalNum keeps its
         * last value.
         */
        public void updateCountText(){
			if(contactInfoList!=null)
				totalNum=contactInfoList.size();//更新总数
			String count = String.format("( %d / %d )", Integer.valueOf(culNum), Integer.valueOf(totalNum));
            TextView selected=(TextView) findViewById(R.id.textView_selected);
            selected.setText(count);//更新到选中控件
       }
       
       
        /**
         * Sets every flag, then sets culNum to the full size or 0, so the label is correct without
         * counting.
         */
        public void selectAll(boolean selected){
            if(contactInfoList!=null){
                int number=contactInfoList.size();//总数
                for(int i=0; i<number; i++)
                    contactInfoList.get(i).selected = selected;//选择所有联系人
                  if(selected)
                        culNum=number;//选中
                  else
                        culNum=0;
                  updateCountText();//更新计数    
                  notifyDataSetChanged();      
            }
       }

        public void setState(int position, boolean selected){
            contactInfoList.get(position).selected = selected;//选中某个联系人
            notifyDataSetChanged();
       }

        /**
         * Two passes: one counts the checked rows to size the array, and one fills it. Flags
         * [true, false, true] give [0, 2].
         */
        public int[] getSelectedItemIndexes(){
            if(contactInfoList==null || contactInfoList.size()==0)
                  return new int[0];
            
            int number=contactInfoList.size();//总数
            int count=0;//选中数
            for(int i=0; i<number; i++)
                  if(contactInfoList.get(i).selected)//遍历得到所有选中的联系人
                        count++;
            
            int returnValue[]=new int[count];
            int j=0;
            for(int i=0; i<number; i++){
                  if(contactInfoList.get(i).selected)//是选中的联系人
                        returnValue[j++]=i;
            }
            
            return returnValue;
       }
        
        
		public View getView(final int position, View convertView, ViewGroup parent) {
		      ViewHolderEdit viewHolder;
		      // Only a new row is inflated and gets a holder in its tag; a recycled row reuses its
		      // holder.
		      if(convertView == null){
		            if(inflater==null)
		                  inflater=(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            
		            convertView = inflater.inflate(R.layout.contact_item, null);//从contact_item导入convertView
		            
		            viewHolder = new ViewHolderEdit();
		            viewHolder.nameText=(TextView)convertView.findViewById(R.id.textView_name);
		            viewHolder.numberText=(TextView)convertView.findViewById(R.id.textView_number);
		            viewHolder.checkBox=(CheckBox)convertView.findViewById(R.id.checkBox_contact);//两文本框一选择框
		            
		            convertView.setTag(viewHolder);
		      }
		      else
		            viewHolder = (ViewHolderEdit) convertView.getTag();
		      
		      viewHolder.nameText.setText(contactInfoList.get(position).getName()); //姓名
		      		      
		      // A recycled checkbox still holds the old row's listener, so it is replaced before
		      // setChecked; otherwise setChecked would update the previous position.
		      viewHolder.checkBox.setOnCheckedChangeListener(new MyCheckBoxChangedListener(position));
		      
		      // setChecked fires the new listener, but the flag already matches isChecked, so the
		      // guard there leaves culNum unchanged.
		      if(contactInfoList.get(position).selected)
		            viewHolder.checkBox.setChecked(true);//处理选中
		      else
		            viewHolder.checkBox.setChecked(false);
		      return convertView;
		}
		
		class MyCheckBoxChangedListener implements CompoundButton.OnCheckedChangeListener
		{
		      int position;
		      MyCheckBoxChangedListener(int position)
		      {
		            this.position=position;
		      }
		      public void onCheckedChanged(CompoundButton chkbox, boolean isChecked)
		      {
		            // Only a real change of state moves culNum; a redraw that sets the same value
		            // counts nothing, so selectAll and scrolling do not count a row twice.
		            if(isChecked != contactInfoList.get(position).selected){
		                  if (isChecked){
		                        culNum=culNum + 1;//选中增加
		                        contactInfoList.get(position).selected = true;
		                  }else{
		                        culNum=culNum-1;
		                        contactInfoList.get(position).selected = false;
		                  }
		                  updateCountText();
		            }
		      }
		}                               
	}

	/**
	 * Holds a row's views so getView need not look them up again on reuse.
	 */
	static class ViewHolderEdit {
		   TextView nameText;
		   TextView numberText;
		   TextView remarkText;
		   CheckBox checkBox;
	}
}
