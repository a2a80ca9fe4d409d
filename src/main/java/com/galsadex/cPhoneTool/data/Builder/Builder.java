/*
 * Collects reply data as an ordered list of SingleElement records, each a row of typed fields
 * (MessageFormat.Projection) built from strings, ints, longs, raw bytes or the current row of an
 * Android Cursor. The field types come from the InputParam given to setInputParam. Its projection
 * type array is read position by position alongside the projection names, so the parameter must be
 * set before any build method runs. Callers add the built records, and getLength totals their
 * encoded size. The command id, head type and end flag are only stored and returned.
 */
package com.galsadex.cPhoneTool.data.Builder;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.MessageFormat;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.util.DataTypeConverter;
import com.galsadex.cPhoneTool.util.StringUtils;
import com.galsadex.cPhoneTool.util.Tools;

import java.util.ArrayList;

/***
 *         <p>
 *         Service端构建返回字符串
 * 
 *         </p>
 */
public class Builder {

	public static final String TAG = "Builder";

	private final static boolean DB = false;

	/**
	 * Records stay in insertion order; the positional add shifts later records one place to the
	 * right.
	 */
	private ArrayList<SingleElement> elements = new ArrayList<SingleElement>();

	private int nElementsSize = 0;

	public boolean endFlag = false;

	public int nCmdId;

	public byte nHeadType;

	public InputParam inputparam;

	public boolean getEndFlag() {
		return this.endFlag;
	}

	public void setEndFlag(boolean dataEndFlag) {
		this.endFlag = dataEndFlag;
	}

	public Builder() {

	}

	public void setInputParam(InputParam param) {
		this.inputparam = param;
	}

	public InputParam getInputParam() {
		return this.inputparam;
	}

	/**
	 * Throws IndexOutOfBoundsException unless pos is in 0..getSize()-1.
	 */
	public SingleElement getSingleElement(int pos) {
		return this.elements.get(pos);
	}

	/**
	 * pos may equal getSize() to append; a larger or negative pos throws
	 * IndexOutOfBoundsException.
	 */
	public void addSingleElement(int pos, SingleElement object) {
		this.elements.add(pos, object);
	}

	public void addSingleElement(SingleElement object) {
		this.elements.add(object);
	}

	/** 动态适应性重新调整存储空间大小 */
	public void reCalculateSize() {
		// Only drops spare list capacity; the records and their order are unchanged.
		this.elements.trimToSize();
	}

	public int getSize() {
		return this.elements.size();
	}

	public void setElementsSize(int size) {
		this.nElementsSize = size;
	}

	/**
	 * Sums each record's encoded size, and each field adds 5 bytes plus its content, so two
	 * records with one 4-byte field each give 9 + 9 = 18; an empty list gives 0.
	 */
	public int getLength() {
		int nSingleElementsSize = this.elements.size();
		int nLength = 0;
		if (nSingleElementsSize != 0) {
			for (int i = 0; i < nSingleElementsSize; i++) {
				nLength += this.getSingleElement(i).getLength();
			}
			return nLength;
		} else
			return 0;
	}

	/**
	 * Clears only the records and the size counter; inputparam, command id, head type and end flag
	 * keep their values.
	 */
	public void reset() {
		this.elements.clear();
		this.nElementsSize = 0;
	}

	/** 从Cursor中获得单个类型数据 输入为包括类型的数据格式 */
	public SingleElement buiSingleElementFromCursor(String[] projection,
			Cursor mCursor) {
		// Field j reads column projection[j] as type[j], so the type array must be at least as
		// long as projection. A null type array gives null rather than an empty record.
		SingleElement mSingleElement = new SingleElement();
		byte[] type = this.inputparam.getProjectionType();
		if (type != null) {
			for (int j = 0; j < projection.length; j++) {
				mSingleElement.addAtomElement(j, buildAtomElementFromCursor(
						type[j], projection[j], mCursor));
			}
			mSingleElement.reCalculateSize();
			return mSingleElement;
		} else
			return null;
	}

	/** 构建单个类型数据单元 输入为包括类型的数据格式 */
	public SingleElement buildSingleElement(String[] projection,
			String[] content) {
		// content[j] pairs with projection[j], so content needs at least projection.length
		// entries; a null entry becomes the placeholder string.
		SingleElement mSingleElement = new SingleElement();
		byte[] type = this.inputparam.getProjectionType();
		if (type != null) {
			for (int j = 0; j < projection.length; j++) {
				mSingleElement.addAtomElement(j, buildAtomElement(type[j],
						projection[j], content[j]));
			}
			mSingleElement.reCalculateSize();
			return mSingleElement;
		} else
			return null;
	}

	/** 构建单个类型数据单元 输入为包括类型的数据格式 */
	public SingleElement buildSingleElement(String[] projection, int[] content) {
		SingleElement mSingleElement = new SingleElement();
		byte[] type = this.inputparam.getProjectionType();
		if (type != null) {
			for (int j = 0; j < projection.length; j++) {
				mSingleElement.addAtomElement(j, buildAtomElement(type[j],
						projection[j], content[j]));
			}
			mSingleElement.reCalculateSize();
			return mSingleElement;
		} else
			return null;
	}

	/** 构建一个字段 从String中 */
	public MessageFormat.Projection buildAtomElement(byte type,
			String projectionString, String string) {
		MessageFormat.Projection mAtomElement = new MessageFormat.Projection(
				type);
		byte[] tempbytearray;
		tempbytearray = StringUtils
				.toUnicode2LE((string == null) ? Constants.STR_NOT_EXIST : string);
		mAtomElement.setProjectionLength(tempbytearray.length);
		mAtomElement
				.setProjectionContent(tempbytearray, tempbytearray.length);
		return mAtomElement;
	}

	/** 构建一个字段 从Int中 */
	public MessageFormat.Projection buildAtomElement(byte type,
			String projectionString, int content) {
		MessageFormat.Projection mAtomElement = new MessageFormat.Projection(
				type);
		byte[] tempbytearray;
		// The recorded length is whatever byte count int2byte returns. Zero is written with its
		// bytes here, unlike the cursor path, which empties zero fields.
		tempbytearray = DataTypeConverter.int2byte(content);
		mAtomElement.setProjectionLength(tempbytearray.length);
		mAtomElement
				.setProjectionContent(tempbytearray, tempbytearray.length);
		return mAtomElement;
	}

	/** 构建一个字段从Long中 */
	public MessageFormat.Projection buildAtomElement(byte type,
			String projectionString, long content) {
		MessageFormat.Projection mAtomElement = new MessageFormat.Projection(
				type);
		byte[] tempbytearray = DataTypeConverter.long2bytes(content);
		mAtomElement.setProjectionLength(tempbytearray.length);
		mAtomElement
				.setProjectionContent(tempbytearray, tempbytearray.length);
		return mAtomElement;
	}

	/** 构建一个字段 直接使用给定的字节数组 */
	public MessageFormat.Projection buildAtomElement(byte type,
			String projectionString, byte[] content) {
		MessageFormat.Projection mAtomElement = new MessageFormat.Projection(
				type);
		// The array is copied into the field, so changing content afterwards does not change the
		// field; a null content throws NullPointerException at content.length.
		mAtomElement.setProjectionLength(content.length);
		mAtomElement
				.setProjectionContent(content, content.length);
		return mAtomElement;
	}

	/**
	 * 从Cursor当前行获取一个字段的数据
	 */
	private MessageFormat.Projection buildAtomElementFromCursor(byte type,
			String projectionString, Cursor mCursor) {
		MessageFormat.Projection mAtomElement = new MessageFormat.Projection(
				type);
		byte[] tempbytearray;
		String temp_string;
		int temp_int;
		long temp_long;
		// A type other than STRING, INT or LONG, such as TYPE_BYTE, matches no case, so the field
		// keeps only its type, with length 0 and null content.
		switch (type) {
		case MessageFormat.TYPE_STRING:
			// A string column named "date" is read as a long and sent as the text from
			// Tools.getDate, not as the raw number.
			if (projectionString.equals("date")) {
				temp_long = 0;

				try {
					temp_long = mCursor.getLong(mCursor
							.getColumnIndex(projectionString));
				} catch (CursorIndexOutOfBoundsException c) {
					;
				}

				temp_string = Tools.getDate(temp_long);
			} else {
				temp_string = null;
				try {
					temp_string = mCursor.getString(mCursor
							.getColumnIndex(projectionString));
				} catch (CursorIndexOutOfBoundsException c) {
					;
				}
			}
			// A null column value or a failed read both end up as the placeholder, so a string
			// field always has encoded content.
			if (temp_string == null) {
				temp_string = Constants.STR_NOT_EXIST;
			}
			tempbytearray = StringUtils.toUnicode2LE(temp_string);
			mAtomElement.setProjectionLength(tempbytearray.length);
			mAtomElement.setProjectionContent(tempbytearray,
					tempbytearray.length);
			break;
		case MessageFormat.TYPE_INT:
			// If the read throws, 0 stays and the field takes the empty zero branch below.
			temp_int = 0;

			try {
				temp_int = mCursor.getInt(mCursor
						.getColumnIndex(projectionString));
			} catch (CursorIndexOutOfBoundsException c) {

			}

			tempbytearray = DataTypeConverter.int2byte(temp_int);
			// Only a nonzero int is written with its full bytes. A value of 0 becomes a field
			// with no content bytes.
			if (temp_int != 0) {
				mAtomElement.setProjectionLength(tempbytearray.length);
				mAtomElement.setProjectionContent(tempbytearray,
						tempbytearray.length);
			} else {
				mAtomElement.setProjectionLength(temp_int);
				mAtomElement.setProjectionContent(tempbytearray, temp_int);
			}
			break;
		case MessageFormat.TYPE_LONG:
			temp_long = 0;

			try {
				temp_long = mCursor.getLong(mCursor
						.getColumnIndex(projectionString));
			} catch (CursorIndexOutOfBoundsException c) {
				;
			}

			tempbytearray = DataTypeConverter.long2bytes(temp_long);
			// As with ints, only a nonzero long keeps its bytes. A value of 0 gives a field with
			// no content.
			if (temp_long != 0) {
				mAtomElement.setProjectionLength(tempbytearray.length);
				mAtomElement.setProjectionContent(tempbytearray,
						tempbytearray.length);
			} else {
				mAtomElement.setProjectionLength((int) temp_long);
				mAtomElement.setProjectionContent(tempbytearray,
						(int) temp_long);
			}
			break;
		}
		return mAtomElement;
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops the references to the record list and input parameter before the superclass
		// finalizer runs.
		elements = null;
		inputparam = null;
		super.finalize();
	}

	public void setHeadType(byte type) {
		this.nHeadType = type;
	}

	public byte getHeadType() {
		return this.nHeadType;
	}

	public void setCmdId(int nCmdId) {
		this.nCmdId = nCmdId;
	}

	public int getCmdId() {
		return this.nCmdId;
	}

	@Override
	public String toString() {
		return null;
	}

}
