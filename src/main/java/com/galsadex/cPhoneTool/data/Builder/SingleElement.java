/*
 * Holds one record's typed fields in order and turns them into one byte array. getLength sums each
 * field's length (1 type byte, 4 length bytes, then content), and toBytes sizes a buffer to that
 * sum and has each field write itself at a running offset.
 */
package com.galsadex.cPhoneTool.data.Builder;

import com.galsadex.cPhoneTool.data.MessageFormat;

import java.util.ArrayList;

/**
 * Builder构造返回的基本元素，包括多个atom_element
 */
public class SingleElement {

	public static final String TAG = "SingleElement";

	private ArrayList<MessageFormat.Projection> single_element = new ArrayList<MessageFormat.Projection>();

	public void addAtomElement(int i, MessageFormat.Projection atom_element) {
		// Inserts at i, which must be in 0..getSize(); Builder passes 0, 1, 2 and so on, so each
		// call appends.
		this.single_element.add(i, atom_element);
	}

	public MessageFormat.Projection getAtomElement(int pos) {
		return this.single_element.get(pos);
	}

	public int getSize() {
		return this.single_element.size();
	}

	/** 动态适应性重新调整存储空间大小 */
	public void reCalculateSize() {
		this.single_element.trimToSize();
	}

	public int getLength() {
		int nSingleElementsSize = this.single_element.size();
		int nLength = 0;
		for (int j = 0; j < nSingleElementsSize; j++) {
			nLength += this.getAtomElement(j).length();
		}
		return nLength;
	}

	public byte[] toBytes() {
		int length = this.getLength();
		int nSingleElementSize = this.single_element.size();
		byte[] buff;
		int nIndex;
		// A total length of 0, as with no fields, returns null rather than an empty array.
		if (length != 0) {
			buff = new byte[length];
			nIndex = 0;
			for (int j = 0; j < nSingleElementSize; j++) {
				// AtomElement 中的总长度 包括 数据类型 1byte,长度 4byte, 内容
				this.getAtomElement(j).toBytes(buff, nIndex);
				// The offset moves by the same length() that getLength summed, so the fields sit
				// back to back and fill the buffer exactly; a field with 3 content bytes moves it
				// by 8.
				nIndex += this.getAtomElement(j).length();
			}
			return buff;
		} else {
			return null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
