/*
 * Holds the command codes the handlers share and the per-request fields (uri, projection,
 * selection, selectionString, args) that subclasses read after calling getApiParams. getApiParams
 * loads an InputParam into a Builder and copies the command id into it. For database and
 * contact-import commands it also parses the content URI. It then fills the column and argument
 * arrays and logs them. Subclasses must call it before reading these fields, because each call
 * clears them first.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.util.StringUtils;
import com.galsadex.cPhoneTool.util.Tools;

public class BaseHandler {

	public static final String BASETAG="BaseHandler";

	//文件事务 begin
	public static final int CMD_QUERY_DIR = 0x07;   //查询文件夹信息
	public static final int CMD_SEND_FILE = 0x06;   //从PC获取文件数据
	public static final int CMD_RECV_FILE = 0x05;   //从手机传输到PC
	public static final int CMD_NEW_DIR = 0x09;	 //创建文件夹
	public static final int CMD_DEL_FILE = 0x0A;	 //删除文件
	public static final int CMD_MOVE_FILE = 0x0B;
	public static final int CMD_RENAME_FILE = 0x0C; //重命名文件
	//文件事务 end

	//数据库事务 begin
	public static final int CMD_QUERY_DATABASE = 0x1;
	public static final int CMD_ADD_DATABASE = 0x02; //加人
	public static final int CMD_UPDATE_DATABASE = 0x03; //更新
	public static final int CMD_DEL_DATABASE = 0x04; //删除
	//数据库事务 end

	//短信事务 begin
	public static final int CMD_NAME_SEND_SMS = 20;   //按联系人发送短信
	//短信事务 end

	public static final int CMD_QUERY_APK = 19;   //查询应用

	//电话事务 begin
	public static final int CMD_QUERY_CONTACTS=24;   //查询联系人
	//电话事务 end

	public static final int CMD_INSTALL_APK = 17;
	public static final int CMD_UNINSTALL_APK = 18;

	// 查询手机信息
	public static final int CMD_GET_PHONE_INFO = 0x08;

	public static final int CMD_LIST_PIC = 0x15;	//手机端所有图片列表

	public static final int CMD_LIST_MUSIC = 0x16;	//手机端所有音乐列表
	public static final int CMD_GET_SDCARD_PATH = 0x21;	//获取SD卡路径

	public static final int CMD_DIRECTORY_INFO = 0x17;    //文件夹信息

	public static final int CMD_DEL_MEDIA = 0x19;  //多媒体文件删除

	public static final int CMD_GET_BATTERY_LEVEL = 0x1A;  //获取手机电量

	public static final int CMD_SELECT_VIDEO = 0x1C;   //选择视频

	public static final int CMD_RESTART_SERVICE = 0x1D;  //重启监听手机连接服务

	public static final int CMD_STOP_CURRENT_THREAD = 0x1B;    //停止当前传送数据线程

	/**
	 * 设置铃声和墙纸
	 */
	public static final int CMD_SET_THEME = 0x0D;	//设置主题
	public static final int CMD_SET_RING_TONE = 0x0E;	//设置铃声
	public static final int CMD_SET_WALL_PAPER = 0x0f;	//设置墙纸


	public Context mContext;
	public ContentResolver mResolver;
	public ContentValues mValues;

	public Cursor mCursor;
	/**
	 * cmdid, uri and the selection arrays are overwritten by every getApiParams call, so on one
	 * instance they describe only the most recent command.
	 */
	public int cmdid;
	public String selectionString;
	public String[] projection;
	public String[] selection;
	public String[] args;
	public Uri uri;

	public byte cmdtype;

	public SingleElement mSingleElement;

	/**
	 * A single LogBuffer is reused for all three arrays, and its name is set before each log()
	 * call so that each dump carries its own label.
	 */
	public void log(String[] projection,String[] selection,String[] args){
		Tools.LogBuffer<String> logStringBuffer = new Tools.LogBuffer<String>();
		logStringBuffer.setBuffer(projection);
		logStringBuffer.setBufferName("Projection");
		logStringBuffer.log();
		logStringBuffer.setBuffer(selection);
		logStringBuffer.setBufferName("Selection");
		logStringBuffer.log();
		logStringBuffer.setBuffer(args);
		logStringBuffer.setBufferName("Args");
		logStringBuffer.log();
	}
	public BaseHandler(){

	}

	public void getApiParams(Builder mBuilder,int cmd,InputParam inputParam){
		// one handler serves each command of a connection: a failed parse must not leave the last one's values
		uri = null;
		projection = selection = args = null;
		selectionString = null;
		try{
			// The contact-import commands skip the reset, so whatever the builder already holds
			// from earlier import steps is kept. Every other command starts from a freshly reset
			// builder.
			if(cmd!=BaseHandler.CMD_IMPORT_CONTACT&&cmd!=BaseHandler.CMD_IMPORT_CONTACT_LAST&&cmd!=BaseHandler.CMD_IMPORT_CONTACT_LAST_SEC){
				if (mBuilder != null)
					mBuilder.reset();
			}
			mBuilder.setInputParam(inputParam);
			// The id comes from the parsed input, not from the cmd argument. It is written back
			// into the builder so the response carries it.
			cmdid = mBuilder.getInputParam().getCmdId();
			mBuilder.setCmdId(cmdid);
			// Only database and contact-import commands carry a content URI. For every other
			// command, uri stays null from the clearing above.
			if (cmd == BaseHandler.CMD_ADD_DATABASE
					|| cmd == BaseHandler.CMD_QUERY_DATABASE
					|| cmd == BaseHandler.CMD_DEL_DATABASE
					|| cmd == BaseHandler.CMD_UPDATE_DATABASE
					|| cmd == BaseHandler.CMD_IMPORT_CONTACT
					|| cmd == BaseHandler.CMD_IMPORT_CONTACT_LAST
					|| cmd == BaseHandler.CMD_IMPORT_CONTACT_LAST_SEC){
				// The URI type field is decoded with StringUtils.toUCSString before Uri.parse sees
				// it.
				uri = Uri.parse(StringUtils.toUCSString(mBuilder.getInputParam().getUriType()));
			} //uri

			projection = mBuilder.getInputParam().getProjection();
			selection = mBuilder.getInputParam().getSelection();
			selectionString = mBuilder.getInputParam().getSelectionString(selection);
			args = mBuilder.getInputParam().getArgs();
			log(projection,selection,args);

		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	//common cmd
	public static final int CMD_CONTACT_ID_FLAG = 0X7FFFFFFF;	//导入联系信息时,表示联系人ID编号
	/**
	 * getApiParams treats these three codes like CMD_ADD_DATABASE for URI parsing, but does not
	 * reset the builder for them.
	 */
	public static final int CMD_IMPORT_CONTACT = 0X1E;	//导入联系信息
	public static final int CMD_IMPORT_CONTACT_LAST = 0X1F;	//导入联系信息
	public static final int CMD_IMPORT_CONTACT_LAST_SEC = 0X20;	//导入联系信息
	public static final int CMD_SELECT_EBOOKS = 0X22;	//选择电子书
}
