/*
 * Turns raw socket chunks into parsed packets and received files, then hands each finished packet
 * to the registered listeners. Each chunk is scanned for a head-flag byte, after which a command
 * id, a command type and type-specific fields are read into an InputParam. Type 5 packets carry a
 * file body that is appended to disk, and once a file is open later chunks bypass header parsing
 * until the announced size has arrived. Bytes of an unfinished packet are kept and put in front of
 * the next chunk. Fields such as file, nFileRecvLen, nRemainLen and subCmdId carry state between
 * calls, so chunks must be fed in arrival order from one stream.
 */
package com.galsadex.cPhoneTool.data.Parser;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galsadex.cPhoneTool.communication.RecevData;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.MessageFormat;
import com.galsadex.cPhoneTool.util.DataTypeConverter;
import com.galsadex.cPhoneTool.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser talk to communication layer, get the tcp_protocol data, and parse them
 */
public class Parser implements RecevData.SocketDataListener
{	
	public final static  String TAG = "Parser";
	private final static boolean DB = false;
	protected static final int UNKNOWN_ERROR=0;	
	
	public static final String MSG_GET_FILE_FROM_PC         = "com.galsadex.cPhoneTool.action.get_file_from_pc";
	public static final String MSG_SEND_FILE_TO_PC          = "com.galsadex.cPhoneTool.action.send_file_to_pc";
	public static final String KEY_FILE_PATH                = "filepath";
	/**
	 * checkCmd compares the upper bits of a command id with these tags; a match is held in
	 * subCmdId and copied, with the file path, into the InputParam of the finished file.
	 */
	protected static final int SUBCMD_FILE_PIC   = 0x7FFFF100;
	protected static final int SUBCMD_FILE_MUSIC = 0x7FFFF200;
	/*
	 * Parse Results
	 */
	protected static final int NO_DATA_IN_BUFFER=1;
	protected static final int NO_HEAD_FOUND=2;
	protected static final int NO_CMD_FOUND=3;
	/**
	 * GET_LITTLE_PACKAGE means the packet starting at nFirstTag is not fully in the buffer yet,
	 * and GET_LARGE_PACKAGE means it was fully decoded.
	 */
	protected static final int GET_LITTLE_PACKAGE=4;
	protected static final int GET_LARGE_PACKAGE=5;
	protected static final int NO_FILE_FOUDN=6;
	/**
	 * GET_LITTEL_FILE means only part of the file body was in the buffer; GET_LARGE_FILE means the
	 * whole body was written; NO_FILE_FOUDN means the announced size was zero.
	 */
	protected static final int GET_LITTEL_FILE=7;
	protected static final int GET_LARGE_FILE=8;

	/**
	 * Non-null while a file body is still arriving, which makes parsebuffer write whole chunks to
	 * it instead of searching for headers.
	 */
	private File file=null;
	/**
	 * File size announced in the packet, set by checkFileLength and compared with nFileRecvLen to
	 * detect completion.
	 */
	private int nFileBufferLen;
	private long nFileRecvLen;//bytes of the file received so far, written or not
	private boolean bFileCompleted=false;
	private Socket mSocket;
	/**
	 * The packet that opened the file being received; it is delivered to listeners only after the
	 * last byte is written.
	 */
	private InputParam mInputParam = null;
	/**
	 * Zero means no tag is pending, and checkCmd only sets a new tag while it is zero.
	 */
	private int subCmdId = 0;
	/**
	 * Byte count carried into the next parsebuffer call from mRemainDataBuffer; the check helpers
	 * also overwrite it as they advance through a packet.
	 */
	private int nRemainLen=0;
	/**
	 * Starts at 4096 bytes and is replaced by a larger array when an unfinished packet needs more
	 * room.
	 */
	private byte[]mRemainDataBuffer= new byte[4096];
	
	/**
	 * Listeners are called in registration order; null listeners are never added.
	 */
	private List<ParserListener> mList = new ArrayList<ParserListener>();
	
	public void registerParserlistener(ParserListener listener)
	{
		if(listener!=null)
		{
			mList.add(listener);
		}
	}
	
    public void removeParserlistener(ParserListener listener)
    {
    	mList.remove(listener);
    }	
    
	public Parser(Context context)
	{

	}

	/**
	 * 
	 * @param buffer receive data 
	 * @param socket source socket
	 * @param nlen buffer len
	 */
	public void parsebuffer(byte[] buffer,Socket socket,int nlen)
	{
		// While a file is open the whole chunk counts as file body, so no head flag is searched
		// for.
		if(file!=null)//file still loading
		{
			if(nFileRecvLen+nlen<=nFileBufferLen)
			{
				parse_file_content(file,buffer, 0, nlen);
			}
			else{
				// Example: size 10000, 9000 received, 1500-byte chunk: 1000 bytes finish the file
				// and the other 500 are kept in mRemainDataBuffer for header parsing.
				int len_to_be_write = (int) (nFileBufferLen-nFileRecvLen);
				parse_file_content(file, buffer,0, len_to_be_write);//fill up the file
				nRemainLen = nlen-len_to_be_write;
				System.arraycopy(buffer, len_to_be_write, mRemainDataBuffer, 0, nRemainLen);
			}
			if(mSocket==null)
			{
				Log.d(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			}
			if(nFileRecvLen==nFileBufferLen)
			{
				bFileCompleted=true;//mark as completed
				// The pending tag and the saved file path are attached to the packet that opened
				// the file, then subCmdId is cleared so a later packet can set its own tag.
				if (subCmdId == SUBCMD_FILE_PIC) {
					mInputParam.subCmdId = SUBCMD_FILE_PIC;
					mInputParam.subPath = file.getPath();
				} else if (subCmdId == SUBCMD_FILE_MUSIC) {
					mInputParam.subCmdId = SUBCMD_FILE_MUSIC;
					mInputParam.subPath = file.getPath();
				}
				subCmdId = 0;
				// Clearing file before the call below sends that call into the header-parsing
				// branch.
				file = null;// file was completed
				if(mInputParam!=null)//file stop loading
				{
					for(ParserListener listener:mList)
					{
						listener.onParseCompleted(mInputParam);
					}
				
				}
				if(nRemainLen>0)//what came after the file
				{
					// With nlen of 0 the header branch builds its buffer only from the
					// carried-over bytes in mRemainDataBuffer.
					parsebuffer(buffer, socket, 0);
				}
			}
		}
		else{//file not load
			InputParam inputparam = new InputParam();
			// Leftover bytes go first: 6 leftover plus a 100-byte chunk give a 106-byte buffer
			// whose first 6 bytes are the leftovers.
			if(nRemainLen>0)
			{		
				byte[] tempBuffer = new byte[nRemainLen+nlen];
				System.arraycopy(mRemainDataBuffer, 0, tempBuffer, 0, nRemainLen);
				System.arraycopy(buffer, 0, tempBuffer, nRemainLen, nlen);
				inputparam.nBufferLen=nRemainLen+nlen;
				inputparam.mBuffer=tempBuffer;
				nRemainLen=0;
			}
			else
			{
				inputparam.mBuffer=buffer;
				inputparam.nBufferLen=nlen;
			}
	
			
			int ret = checkPackage(inputparam,socket);
			// One buffer may hold several packets; after each finished packet the unread tail is
			// parsed again, until no head or no data remains.
			while(true)
			{
				if(ret==NO_HEAD_FOUND|| ret==NO_DATA_IN_BUFFER)
				{
					break;
				}
				
				switch(ret)
				{
				// Everything from the packet's head flag onward is kept, so the next call parses
				// this packet again from its first byte.
				case NO_CMD_FOUND:
				case GET_LITTLE_PACKAGE:
					nRemainLen = inputparam.nBufferLen-inputparam.nFirstTag;
					if(nRemainLen>mRemainDataBuffer.length)
						mRemainDataBuffer = new byte[nRemainLen];
					System.arraycopy(inputparam.mBuffer, inputparam.nFirstTag, mRemainDataBuffer, 0, nRemainLen);
					return ;
				
				// checkFileContent read to the end of the buffer, so the next checkPackage finds
				// no head and the loop ends; later chunks go to the file branch.
				case GET_LITTEL_FILE:
					bFileCompleted=false;
					mSocket = socket;
					mInputParam=inputparam;
					break;
				case NO_FILE_FOUDN:
				// Falls through on purpose: zero-size and fully received files are delivered to
				// listeners just like a finished package.
				case GET_LARGE_FILE:
					bFileCompleted=true;
				case GET_LARGE_PACKAGE:
					if(inputparam!=null)
					{
						for(ParserListener listener:mList)
						{
							listener.onParseCompleted(inputparam);
						}
						// The unread tail is copied into a fresh InputParam so that its indexes
						// start again at the tail's first byte.
						if(inputparam.nIndex<inputparam.nBufferLen)
						{
							InputParam inputparamNext = new InputParam();
							byte[] tmpBuffer = new byte[inputparam.nBufferLen-inputparam.nIndex];
							System.arraycopy(inputparam.mBuffer, inputparam.nIndex, tmpBuffer, 0, inputparam.nBufferLen-inputparam.nIndex);
							inputparamNext.mBuffer=tmpBuffer;
							inputparamNext.nBufferLen=inputparam.nBufferLen-inputparam.nIndex;
							inputparam=inputparamNext;
						}
						else{
							return;
						}
					}
					break;
			
				}
				ret = checkPackage(inputparam,socket);
			}
		}
	}

	
	private int checkPackage(InputParam param,Socket socket)
	{
		// nIndex is not reset here, so scanning continues where the last decoded field ended.
		param.nHeadType=0;
		param.nFirstTag=0;
		param.nNextTag=0;
		if( param.mBuffer==null || param.nBufferLen==0)
		{
			return NO_DATA_IN_BUFFER;
		}
		//check header
		while(param.nBufferLen-param.nIndex>0)
		{
			// Any bytes before the head flag are skipped.
			if(param.mBuffer[param.nIndex]==Constants.HEAD_FLAG)
			{
				param.nFirstTag=param.nIndex;
				param.nHeadType= pares_byte(param.mBuffer,param.nIndex);
				param.nIndex++;
				//get unfinished data
				nRemainLen=param.nBufferLen-param.nIndex;
				
				//check cmd
				if(!checkCmd(param, nRemainLen))
				{
					return NO_CMD_FOUND;
				}
				// Type 5 reads a file body, type 6 stops after the file size, and every other type
				// reads the uri, projection, selection and args sections.
				switch(param.getCmdType())
				{
				case 5:	
					//check overwrite flag
					if(!checkOverWriteFlag(param, nRemainLen))
					{
						// Leaving the inner switch reaches the GET_LITTLE_PACKAGE return below,
						// marking the packet as not yet complete.
						break;
					}
					//check file name and path length
					if(!checkFileNamePath(param, nRemainLen))
					{
						break;
					}
					//check file
					String filepathString = StringUtils.toUCSString(param.getFileNamePath());
					this.file=new File(filepathString);
					nFileRecvLen=0;
					// Only flag 1 deletes an existing file; otherwise the body is appended to it,
					// because parse_file_content opens files in append mode.
					if(param.getOverWriteFlag()==1)//overwrite
					{
						if(file.exists())
						{
							file.delete();
						}
						
					}
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						// Paths under /sdcard get the error code only when external storage is not
						// mounted, other paths get it on any creation failure, and parsing goes on
						// in both cases.
						if (filepathString.startsWith("/sdcard")) {
							// 判断SD卡状态
							if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) //如果不为true，说明这个手机暂时没有SD卡
							{
								param.setErrorCode(Constants.SDCARD_NOT_FOUND);
							}
						} else {
							param.setErrorCode(Constants.SDCARD_NOT_FOUND);
						}
					}
				    //get file lenght
					if(!checkFileLength(param,nRemainLen))
					{
						this.file=null;//the header is parsed again when the rest arrives
						break;
					}
					return checkFileContent(param,nRemainLen);

				case 6:	
					//check overwrite flag
					if(!checkOverWriteFlag(param, nRemainLen))
					{
						break;
					}
					//check file name and path length
					if(!checkFileNamePath(param, nRemainLen))
					{
						break;
					}
					//get file length
					if(!checkFileLength(param,nRemainLen))
					{
						break;
					}
					// Only a zero size completes a type 6 packet here; any other size is reported
					// as GET_LITTLE_PACKAGE.
					if(param.getFileSize()==0)
					{
						param.setFileContent(null);
						nRemainLen = param.nBufferLen-param.nIndex;
						return GET_LARGE_FILE;
					}
					
					break;
				default:
					// Every section must be fully present; if one is cut short the packet is
					// returned as GET_LITTLE_PACKAGE and parsed from its head next time.
					if(checkUri(param,nRemainLen))
					{
						if(checkProjection(param, nRemainLen))
						{
							if(checkSelection(param, nRemainLen))
							{
								if(checkArgs(param, nRemainLen))
								{
									return GET_LARGE_PACKAGE;
								}
							}
						}
					}
					break;
				}
				return GET_LITTLE_PACKAGE;
			}
			param.nIndex++;
		}
		return NO_HEAD_FOUND;
	}
	
	
	/*
	 * tools: paser method
	 * 
	 */
	private static byte pares_byte(byte[] buffer , int pos)
	{
		return buffer[pos];
	}
	/**
	 * Returns -1 unless length is 4; byte order is left to DataTypeConverter.byte2int.
	 */
	private static int  parse_int(byte[] buffer , int start , int length)
	{
		int i =-1;
		
		if(length==4)
		{
			byte[] tempbuffer = new byte[4];
			System.arraycopy(buffer, start, tempbuffer, 0, 4);
			i=DataTypeConverter.byte2int(tempbuffer);
		}
		
		return i;
	}
	
	
	private static byte[] parse_bytearray(byte[] buffer, int start,int length)
	{			
		byte[] tempbuffer = new byte[length];
		System.arraycopy(buffer, start, tempbuffer, 0,length);
		return tempbuffer;
	}

	/**
	 * Each entry is a type byte, a 4-byte length and that many content bytes, so an entry with 3
	 * content bytes uses 8 bytes, and the loop stops once start reaches start+length.
	 */
	private void parse_projections(ArrayList<MessageFormat.Projection> projections,byte[] buffer,int start,int length)
	{
		int end = start+length;
		while(start<end)
		{
			MessageFormat.Projection projection = new MessageFormat.Projection();	
			int pos = start;
			byte type = pares_byte(buffer, pos);
			projection.setProjectionType(type);
			start++;
			pos=start;
			int len = parse_int(buffer, pos, 4);
			projection.setProjectionLength(len);
			start=start+4;
			
			pos=start;
			byte[] content = parse_bytearray(buffer, pos, projection.getProjectionLength());
			projection.setProjectionContent(content,len);
			start=start+projection.getProjectionLength();
			
			projections.add(projection);
		}
	}
	
	/**
	 * Each entry is a 4-byte length and its content: selections of 2 and 5 bytes use 4+2+4+5 = 15
	 * bytes.
	 */
	private void parse_selections(ArrayList<MessageFormat.Selection> selections,byte[] buffer,int start,int length)
	{
		int end = start+length;
		while(start<end)
		{
			MessageFormat.Selection selection = new MessageFormat.Selection();
			int pos = start;
			int len = parse_int(buffer, pos, 4);
			selection.setSelectionLength(len);
			start=start+4;
			pos=start;
			
			byte[] content = parse_bytearray(buffer, pos,len);
			selection.setSelectionContent(content,len);
			start=start+len;
			
			selections.add(selection);
		}
	}
	
	/**
	 * Same layout as selections: a 4-byte length and then the content bytes, repeated until length
	 * bytes are used.
	 */
	private void parse_args(ArrayList<MessageFormat.Args> argsList,byte[] buffer,int start,int length)
	{
		int end = start+length;
		while(start<end)
		{
			MessageFormat.Args arg = new MessageFormat.Args();
			int pos = start;
			int len = parse_int(buffer, pos, 4);
			arg.setArgsLength(len);
			start=start+4;
			pos=start;
			
			byte[] content = parse_bytearray(buffer, pos,len);
			arg.setArgsContent(content,len);
			start=start+len;
			
			argsList.add(arg);
		}
	}
	
	/**
	 * append the file content
	 * 
	 * @param file target file
	 * 
	 */
	private void parse_file_content(File file,byte[] buffer,int offset,int length)
	{
		// A new append stream is opened and closed for every call, so each chunk is added after
		// whatever the file already holds.
		nFileRecvLen+=length;
		try {
			FileOutputStream fos = new FileOutputStream(file,true);
			fos.write(buffer,offset,length);	
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * check parse module
	 * 
	 * @param param packet being parsed
	 * @param nRemainBufferLen data remain length
	 * @return 
	 */
	private boolean checkCmd(InputParam param,int nRemainBufferLen)
	{
		// Needs 5 bytes: a 4-byte command id and a 1-byte command type.
		boolean result=true;
		int pos;
		if(5>nRemainBufferLen)
		{
			nRemainLen = nRemainBufferLen;
			result=false;
		}
		else{
			pos=param.nIndex;
			param.setCmdId(parse_int(param.mBuffer, pos, 4));
			param.nIndex+=4;
			int cmdId = param.getCmdId();
			// Example: id 0x7FFFF105 is above SUBCMD_FILE_PIC, masks to 0x7FFFF100, so subCmdId
			// takes that tag and the id becomes 0x05; an id exactly equal to the tag is left as it
			// is.
			if(cmdId > SUBCMD_FILE_PIC && 0 == subCmdId) {
				int tmp = cmdId & 0x7fffff00;
				if ( tmp == SUBCMD_FILE_PIC || tmp == SUBCMD_FILE_MUSIC) {
					subCmdId = tmp;
					param.setCmdId(cmdId & 0x0ff);
				}
			}
			pos=param.nIndex;
			param.setCmdType(pares_byte(param.mBuffer, pos));
			param.nIndex++;
			this.nRemainLen = param.nBufferLen-param.nIndex;
		}
		
		return result;
	}
	private boolean checkOverWriteFlag(InputParam param,int nRemainBufferLen)
	{
		boolean result=true;
		int pos=param.nIndex;
		if(1>nRemainBufferLen)
		{
			nRemainLen = nRemainBufferLen;
			result=false;
		}
		else{
			param.setOverWriteFlag(pares_byte(param.mBuffer, pos));
			param.nIndex++;
			this.nRemainLen=param.nBufferLen-param.nIndex;
		}
		return result;
	}
	
	private boolean checkFileNamePath(InputParam param,int nRemainBufferLen)
	{
		// Returns true only when the 4-byte length and the whole path after it are in the buffer.
		boolean result=false;
		int pos=param.nIndex;
		if(4 > nRemainBufferLen)
		{
			this.nRemainLen=nRemainBufferLen;
		}
		else{
			param.setFileNamePathLen(parse_int(param.mBuffer, pos, 4));
			param.nIndex+=4;
			pos=param.nIndex;
			
			if( param.getFileNamePathLen()+ param.nIndex> param.nBufferLen)//file path is longer than remain length
			{
				this.nRemainLen = param.nBufferLen-4;
			}
			else{
				param.setFileNamePath(parse_bytearray(param.mBuffer, pos, param.getFileNamePathLen()));
				param.nIndex+=param.getFileNamePathLen();
				this.nRemainLen = param.nBufferLen-param.nIndex;
				result=true;
			}

			
		}
		return result;
	}
	private boolean checkFileLength(InputParam param,int nRemainBufferLen)
	{
		boolean result=true;
		if(4 > nRemainBufferLen)
		{
			result=false;
		}
		else{
			int pos;
			pos=param.nIndex;
			param.setFileSize(parse_int(param.mBuffer, pos, 4));
			// Also sets nFileBufferLen, which parsebuffer uses to know how many bytes later chunks
			// must supply.
			nFileBufferLen = param.getFileSize();
			param.nIndex+=4;
			this.nRemainLen = param.nBufferLen-param.nIndex;
			result=true;
		}
		return result;
	}
	
	/**
	 * Example: size 100 with 60 bytes left writes 60 and returns GET_LITTEL_FILE with the file
	 * still open; size 50 with 60 left writes 50, leaves 10 for the next packet and returns
	 * GET_LARGE_FILE.
	 */
	private int checkFileContent(InputParam param,int nRemainBufferLen)
	{
		int result;
		if(param.getFileSize() == 0)
		{
			param.setFileContent(null);
			this.nRemainLen = param.nBufferLen-param.nIndex;
			subCmdId = 0;
			this.file = null;
			result=NO_FILE_FOUDN;
		}
		else{
			int pos;
			if(param.getFileSize()<=nRemainBufferLen)//file was loaded
			{
				pos=param.nIndex;
				parse_file_content(this.file,param.mBuffer, pos, param.getFileSize());
				param.nIndex+=param.getFileSize();
				this.nRemainLen = param.nBufferLen-param.nIndex;
				param.subCmdId = subCmdId;
				param.subPath = this.file.getPath();
				subCmdId = 0;
				this.file = null;
				result=GET_LARGE_FILE;
			}
			else{
				parse_file_content(this.file,param.mBuffer, param.nIndex, nRemainBufferLen);
				param.nIndex+=nRemainBufferLen;
				this.nRemainLen = param.nBufferLen-param.nIndex;
				result=GET_LITTEL_FILE;
			}
		}
		return result;
	}
	private boolean checkUri(InputParam param,int nRemainBufferLen)
	{
		// Reads a one-byte uri length; a zero length leaves the uri null and still succeeds.
		boolean result=false;
		int pos;
		if(1>nRemainBufferLen)
		{
			nRemainLen=0;
		}
		else{
			pos=param.nIndex;
			param.setUriLength(pares_byte(param.mBuffer, pos));
			param.nIndex++;
			if(param.getUriLength()+param.nIndex>param.nBufferLen)//less than uri length
			{
				nRemainLen=nRemainBufferLen-1;
			}
			else{
				if(param.getUriLength()==0)
				{
					param.setUriType(null);
				}
				else{
					pos=param.nIndex;
					param.setUriType(parse_bytearray(param.mBuffer, pos, param.getUriLength()));
					param.nIndex+=param.getUriLength();
				}
				nRemainLen = param.nBufferLen-param.nIndex;
				result=true;
			}	
		}
		return result;
	}
	private boolean checkProjection(InputParam param,int nRemainBufferLen)
	{
		boolean result=false;
		int pos;
		if(4>nRemainBufferLen)
		{
			nRemainLen = 0;
		}
		else{
			pos=param.nIndex;
			param.setTotalProjectionLength(parse_int(param.mBuffer, pos, 4));
			param.nIndex+=4;
			
			pos=param.nIndex;
			// A total of zero or less means no projections; the list is set to null and no further
			// bytes are read.
			if(param.getTotalProjectionLength()<=0)//didn't have projection
			{
				param.setProjectionList(null);
				this.nRemainLen = param.nBufferLen-param.nIndex;
				result=true;
			}
			else{
				if(param.getTotalProjectionLength()+param.nIndex>param.nBufferLen)//less thin pro content length
				{
					nRemainLen = nRemainBufferLen-4;
				}
				else{
					parse_projections(param.getProjectionList(),param.mBuffer,param.nIndex,param.getTotalProjectionLength());
					param.nIndex+=param.getTotalProjectionLength();
					nRemainLen = param.nBufferLen-param.nIndex;
					result=true;
				}
			}
		}
		return result;
	}
	
	
	private boolean checkSelection(InputParam param,int nRemainBufferLen)
	{
		boolean result=false;
		int pos;
		if(4>nRemainBufferLen)
		{
			this.nRemainLen = 0;
		}
		else{
			pos=param.nIndex;
			param.setTotalSelectionLength(parse_int(param.mBuffer, pos, 4));
			param.nIndex+=4;
			// As for projections, a total of zero or less sets the list to null, and a positive
			// total needs every byte present before any entry is parsed.
			if(param.getTotalSelectionLength()<=0)//didn't have Selection
			{
				param.setSelectionList(null);
				this.nRemainLen = param.nBufferLen-param.nIndex;
				result=true;
			}
			else{
				if(param.getTotalSelectionLength()+param.nIndex>param.nBufferLen)//less thin Sel content length
				{
					this.nRemainLen=nRemainBufferLen-4;
				}
				else{
					parse_selections(param.getSelectionList(),param.mBuffer,param.nIndex,param.getTotalSelectionLength());
					param.nIndex+=param.getTotalSelectionLength();
					this.nRemainLen = param.nBufferLen-param.nIndex;
					result=true;
				}
			}
		}
		return result;
	}
	private boolean checkArgs(InputParam param,int nRemainBufferLen)
	{
		boolean result=false;
		int pos;
		if(4>nRemainBufferLen)
		{
			nRemainLen=0;
		}
		else{
			pos=param.nIndex;
			param.setTotalArgsLength(parse_int(param.mBuffer, pos, 4));
			param.nIndex+=4;
			// A total of zero or less sets the args list to null; otherwise all args bytes must be
			// in the buffer before parsing.
			if(param.getTotalArgsLength()<=0)//didn't have arg list
			{
				param.setArgsList(null);
				
				nRemainLen = param.nBufferLen-param.nIndex;
				result=true;
			}
			else{
				if(param.getTotalArgsLength()+param.nIndex>param.nBufferLen)//less thin arg content length
				{
					nRemainLen=nRemainBufferLen-4;
				}
				else{
					parse_args(param.getArgsList(),param.mBuffer,param.nIndex,param.getTotalArgsLength());
					param.nIndex+=param.getTotalArgsLength();
					nRemainLen = param.nBufferLen-param.nIndex;
					result=true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Called on the thread that runs parsebuffer, once for each finished packet or file.
	 */
	public interface ParserListener 
	{
		//Called when a packet or file has been parsed
		void onParseCompleted(InputParam param);
	}

	/**
	 * Entry point from the communication layer; each received chunk goes straight into
	 * parsebuffer.
	 */
	@Override
	public void onSocketDataReceived(byte[] buff, Socket socket,
			int len) {
		parsebuffer(buff, socket, len);
	}

	@Override
	public void finalize()
	{
		// Drops the listeners and the carry-over buffer when the object is finalized.
		mList.clear();
		mRemainDataBuffer = null;
	}
}
