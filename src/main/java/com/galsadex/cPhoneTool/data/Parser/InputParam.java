package com.galsadex.cPhoneTool.data.Parser;

import com.galsadex.cPhoneTool.data.MessageFormat.Args;
import com.galsadex.cPhoneTool.data.MessageFormat.DataName;
import com.galsadex.cPhoneTool.data.MessageFormat.DataValue;
import com.galsadex.cPhoneTool.data.MessageFormat.Projection;
import com.galsadex.cPhoneTool.data.MessageFormat.Selection;
import com.galsadex.cPhoneTool.util.StringUtils;

import java.net.Socket;
import java.util.ArrayList;

/**
 * Holds the values of one parsed request: command id and type, URI, the projection, selection,
 * args, data name and data value lists, and the parameters of a file write. It only stores values
 * and converts lists to strings; no length or range is checked here.
 */
public class InputParam {
	/**
	 * Fixed at 4096 bytes when the object is built; nothing in this class grows it.
	 */
	protected byte[] mBuffer = new byte[4096];
	protected int nBufferLen = 0;

	protected byte nHeadType = 0x00;
	protected int nIndex = 0;
	protected int nFirstTag = 0;
	protected int nNextTag = 0;
	protected Socket mSocket = null;
	
	private byte nErrorCode = 0;	
	private int nCmdId = 0;
	private byte nCmdType = 0;
	private byte nUriLength = 0;
	private byte[] mUriType = null;
	private int nTotalProjectionLength = 0;
	private int nTotalSelectionLength = 0;
	private int nTotalArgsLength = 0;
	private int nTotalDataNameLength = 0;
	private int nTotalDataValueLength = 0;
	
	private byte nOverWriteFlag = 0;
	private int nFileNamePathLen = 0;
	private byte[] mFileNamePath = null;
	private int nFileSize= 0;
	public byte[] mFileContent = null;
	
	/**
	 * Public and outside the getter/setter scheme, so any holder of the object may change these
	 * directly.
	 */
	public int subCmdId= 0;
	public String subPath = null;
	
	public int getFileNamePathLen() {
		return nFileNamePathLen;
	}


	public void setFileNamePathLen(int fileNamePathLen) {
		nFileNamePathLen = fileNamePathLen;
	}
	
	/**
	 * Is Overwrite the same name file ,such as if the path and file name are both the same
	 *
	 * @return is overwrite the same name file 
	 */
	public int getOverWriteFlag() {
		// The byte is sign-extended on return, so a stored 0xFF reads back as -1, not 255.
		return nOverWriteFlag;
	}

	/**
	 * set the flag of whether overwrite the same name file 
	 * @param overWriteFlag
	 *            whether to overwrite the same name file
	 */
	public void setOverWriteFlag(byte overWriteFlag) {
		nOverWriteFlag = overWriteFlag;
	}


	/**
	 * the file path that indicates where the file is to be write to
	 *
	 * @return file path in bytes
	 */
	public byte[] getFileNamePath() {
		return mFileNamePath;
	}

	/**
	 * set  the file path that indicates where the file is to be write to
	 * @param fileNamePath
	 *            the file path that indicates where the file is to be write to
	 */
	public void setFileNamePath(byte[] fileNamePath) {
		// Keeps the caller's array reference with no copy, so later changes to that array show
		// through this object. The same holds for the URI type, file content and the list setters.
		this.mFileNamePath = fileNamePath;
	}


	/**
	 * get  the lenth of the file
	 *
	 * @return   the lenth of the file
	 */
	public int getFileSize() {
		return nFileSize;
	}

	/**
	 * set  the lenth of the file 
	 * @param fileLen  the lenth of the file
	 */
	public void setFileSize(int fileLen) {
		// Stored as given; nothing here checks it against the length of the file content array.
		nFileSize = fileLen;
	}

	/**
	 * set the file which is to be write to
	 *
	 * @param buff file in byte[]
	 */
	public void setFileContent(byte[] buff) {
		// The same field is also public, so it can be read or replaced without going through these
		// accessors.
		mFileContent = buff;
	}

	/**
	 * get the file which is to be write to

	 *
	 * @return file in byte[]
	 */
	public byte[] getFileContent() {
		return mFileContent;
	}
	
	
	/**
	 * set command id 
	 * @param cmd_id command id
	 */
	public void setCmdId(int cmd_id) {
		this.nCmdId = cmd_id;
	}

	/**
	 * get command id 
	 * 
	 * @return command id
	 */
	public int getCmdId() {
		return nCmdId;
	}	
	
	
	
	/**
	 * set command type 
	 * @param type command type
	 */
	public void setCmdType(byte type) {
		this.nCmdType = type;
	}

	/**
	 * get command type
	 * 
	 * @return command type
	 */
	public byte getCmdType() {
		return nCmdType;
	}	
	
	
	/**
	 * set URI length 
	 * @param length URI length
	 */
	public void setUriLength(byte length) {
		// Stored as a signed byte, so only -128..127 fit; a length above 127 wraps to a negative
		// value on the way in.
		this.nUriLength = length;
	}

	/**
	 * get URI length
	 * 
	 * @return URI length
	 */
	public byte getUriLength() {
		return nUriLength;
	}	
	
		
	
	/**
	 * set URI type
	 * @param type URI type
	 */
	public void setUriType(byte[] type) {
		this.mUriType = type;
	}

	/**
	 * get URI type
	 * 
	 * @return URI type
	 */
	public byte[] getUriType() {
		return mUriType;
	}	
	
		
	/**
	 * set totoal projection length
	 * 
	 * @param len total projection length
	 */
	public void setTotalProjectionLength(int len){
		nTotalProjectionLength = len;
	}
	
	/**
	 * get total projection length
	 * 
	 * @return projection length
	 */
	public int getTotalProjectionLength(){
		return nTotalProjectionLength;
	}
	
	/**
	 * set totoal Selection  length
	 * 
	 * @param len total selection length 
	 */
	public void setTotalSelectionLength(int len){
		nTotalSelectionLength = len;
	}
	
	/**
	 * get total selection length
	 * 
	 * @return selection length
	 */
	public int getTotalSelectionLength(){
		return nTotalSelectionLength;
	}
	
	/**
	 * set totoal args length
	 * 
	 * @param len total args length
	 */
	public void setTotalArgsLength(int len){
		nTotalArgsLength = len;
	}
	
	/**
	 * get total args length
	 * 
	 * @return args length
	 */
	public int getTotalArgsLength(){
		return nTotalArgsLength;
	}	
	
	/**
	 * set totoal data name length
	 * 
	 * @param len total dataname  length
	 */
	public void setTotalDataNameLength(int len){
		nTotalDataNameLength = len;
	}
	
	/**
	 * get total data name length
	 * 
	 * @return dataname length
	 */
	public int getTotalDataNameLength(){
		return nTotalDataNameLength;
	}
	
	/**
	 * set totoal data value length
	 * 
	 * @param len total datavalue  length
	 */
	public void setTotalDataValueLength(int len){
		nTotalDataValueLength = len;
	}
	
	/**
	 * get total data value length
	 * 
	 * @return datavalue length
	 */
	public int getTotalDataValueLength(){
		return nTotalDataValueLength;
	}	
	
	/**
	 * These lists start empty rather than null, so a fresh instance returns null from the string
	 * getters and an empty array from getProjectionType.
	 */
	private ArrayList<Projection> sProjectionList = new ArrayList<Projection>();
	private ArrayList<Selection> sSelectionList = new ArrayList<Selection>();
	private ArrayList<Args> sArgsList = new ArrayList<Args>();
	private ArrayList<DataName> sDataNameList = new ArrayList<DataName>();
	private ArrayList<DataValue> sDataValueList = new ArrayList<DataValue>();
	
	//get Projection 
    public String[] getProjection() {
            // Null and empty lists both give null, so callers cannot tell an unset list from one
            // with no entries. Otherwise the array keeps list order, one converted string per
            // Projection.
            String[] projection;
            if (sProjectionList == null)
                    projection = null;
            else {
                    int projection_size = sProjectionList.size();
                    if (projection_size == 0)
                            projection = null;
                    else {
                            projection = new String[projection_size];
                            for (int i = 0; i < projection_size; i++) {
                                    projection[i] = StringUtils.toUCSString(sProjectionList
                                                    .get(i).getProjectionContent());
                            }
                    }
            }
            return projection;
    }
    
	//get projection type
    public byte[] getProjectionType() {
    	// Unlike the other getters, this returns null only when the list itself is null; an empty
    	// list yields an empty array, so callers cannot test for null alone to detect "no
    	// projection".
    	byte[] type;
        if (sProjectionList == null)
        	type = null;
        else {
                int len = sProjectionList.size();
                type = new byte[len];
                for (int i = 0; i < len; i++) {
                	type[i] = sProjectionList
                                    .get(i).getProjectionType();
                }
        }
        return type;
    }
	//get Selection 
    public String[] getSelection() {
    	String[] selection;
        // Reads through the getter rather than the field, so a subclass that overrides
        // getSelectionList changes what is returned here.
        if (getSelectionList() == null)
        	selection = null;
        else {
                int selection_size = getSelectionList().size();
                if (selection_size == 0)
                	selection = null;
                else {
                	selection = new String[selection_size];
                        for (int i = 0; i < selection_size; i++) {
                        	selection[i] = StringUtils.toUCSString(getSelectionList()
                                            .get(i).getSelectionContent());
                        }
                }
        }
        return selection;
    }
    
	//make selection string with "AND",such as "username AND user AND psw"
    public String getSelectionString(String[] selection) {
        // Joins clauses with " AND ", with no separator after the last, e.g. {"a=?", "b=?"} gives
        // "a=? AND b=?". A null array gives null, but an empty array gives "", not null. A null
        // element is appended as the text "null".
        if(selection != null){
            StringBuffer mStringBuffer = new StringBuffer();
            String AND = " AND ";
            for(int i = 0; i < selection.length; i++){
                mStringBuffer.append(selection[i]);
                if(i+1 != selection.length){
                    mStringBuffer.append(AND);
                }
            }
            return mStringBuffer.toString();
        }
        return null;
    }
	
	//get Args 
    public String[] getArgs() {
    	String[] args;
        if (getArgsList() == null)
        	args = null;
        else {
                int args_size = getArgsList().size();
                if (args_size == 0)
                	args = null;
                else {
                	args = new String[args_size];
                        for (int i = 0; i < args_size; i++) {
                        	args[i] = StringUtils.toUCSString(getArgsList()
                                            .get(i).getArgsContent());
                        }
                }
        }
        return args;
    }
    
	//get DataName 
    public String[] getDataName() {
    	String[] dataname;
        if (getDataNameList() == null)
        	dataname = null;
        else {
                int dataname_size = getDataNameList().size();
                if (dataname_size == 0)
                	dataname = null;
                else {
                	dataname = new String[dataname_size];
                        for (int i = 0; i < dataname_size; i++) {
                        	dataname[i] = StringUtils.toUCSString(getDataNameList()
                                            .get(i).getDataNameContent());
                        }
                }
        }
        return dataname;
    }

	//get DataValue 
    public String[] getDataValue() {
    	String[] datavalue;
        if (getDataValueList() == null)
        	datavalue = null;
        else {
                int datavalue_size = getDataValueList().size();
                if (datavalue_size == 0)
                	datavalue = null;
                else {
                	datavalue = new String[datavalue_size];
                        for (int i = 0; i < datavalue_size; i++) {
                        	datavalue[i] = StringUtils.toUCSString(getDataValueList()
                                            .get(i).getDataValueContent());
                        }
                }
        }
        return datavalue;
    }
    
	/**
	 * set Projection data list
	 * 
	 * @param list
	 *            Projection data list
	 */
	public void setProjectionList(ArrayList<Projection> list) {
		// Null is accepted; the string getters then return null rather than throwing, though
		// getProjectionType does the same only for a null list.
		this.sProjectionList = list;
	}

	/**
	 * get Projection data list
	 * 
	 * @return list Projection data list
	 */
	public ArrayList<Projection> getProjectionList() {
		return sProjectionList;
	}
	
	
	/**
	 * set Selection data list
	 * 
	 * @param list
	 *            Selection data list
	 */
	public void setSelectionList(ArrayList<Selection> list) {
		this.sSelectionList = list;
	}

	/**
	 * get Selection data list
	 * 
	 * @return list Selection  data list
	 */
	public ArrayList<Selection> getSelectionList() {
		return sSelectionList;
	}
	
	
	/**
	 * set Args data list
	 * 
	 * @param list
	 *            args data list
	 */
	public void setArgsList(ArrayList<Args> list) {
		this.sArgsList = list;
	}

	/**
	 * get Args data list
	 * 
	 * @return list args  data list
	 */
	public ArrayList<Args> getArgsList() {
		return sArgsList;
	}

	/**
	 * set DataName data list
	 * 
	 * @param list
	 *            dataname data list
	 */
	public void setDataNameList(ArrayList<DataName> list) {
		this.sDataNameList = list;
	}

	/**
	 * get DataName data list
	 * 
	 * @return list dataname  data list
	 */
	public ArrayList<DataName> getDataNameList() {
		return sDataNameList;
	}
	
	
	/**
	 * set DataValue data list
	 * 
	 * @param list
	 *           datavalue data list
	 */
	public void setDataValueList(ArrayList<DataValue> list) {
		this.sDataValueList = list;
	}

	/**
	 * get DataValue data list
	 * 
	 * @return list datavalue  data list
	 */
	public ArrayList<DataValue> getDataValueList() {
		return sDataValueList;
	}		
	
	/**
	 * set error code
	 * 
	 * @param nErrorCode error code 
	 */
	public void setErrorCode(byte nErrorCode) {
		this.nErrorCode = nErrorCode;
	}	
	
	/**
	 * get error code
	 * 
	 * @return error code
	 */
	public byte getErrorCode() {
		return nErrorCode;
	}		
}
