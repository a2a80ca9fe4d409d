/*
 * Defines the message layout that Builder and the parser share: field type codes, byte widths, and
 * small holder classes that each pair a declared length with a copied byte array. Projection is
 * the only one that encodes itself, writing a 1-byte type, a 4-byte length and then the content,
 * so an encoded field takes 5 bytes plus its content. The length is set apart from the content, so
 * callers set both to the same count, as Builder does; encoding copies the declared length from
 * the stored content.
 */
package com.galsadex.cPhoneTool.data;

import com.galsadex.cPhoneTool.util.DataTypeConverter;

/**
 * Central Config Value to describe format pattern used by Parser and Builder
 * 
 * 平台信息传递格式
 * 
 */
public class MessageFormat {

    /**
     * These are the widths of the type byte and the length prefix at the front of an encoded
     * Projection.
     */
    public static final int BYTE_WIDTH = 1;

    public static final int INT_WIDTH = 4;

    /**
     * 防治string、int、byte等字段传输类型定义
     */
    public static final byte TYPE_BYTE = 1;

    /**
     * Builder's cursor reader handles the codes 2, 3 and 4; a field typed 1 gets no content there.
     */
    public static final byte TYPE_INT = 2;

    public static final byte TYPE_LONG = 3;

    public static final byte TYPE_STRING = 4;

    public static final int MAX_BUFFER_SIZE = 128;


    /** 命令[参数] */
    public static class Args {

        int nArgsLength = 0;

        byte[] mArgs = null;

        public void setArgsLength(int length) {
            this.nArgsLength = length;
        }

        public int getArgsLength() {
            return this.nArgsLength;
        }

        /**
         * Copies the first length bytes into a new array, so the caller may reuse content; a
         * length larger than content.length throws IndexOutOfBoundsException. The other setters
         * named setXContent copy in the same way.
         */
        public void setArgsContent(byte[] content, int length) {
            this.mArgs = new byte[length];
            System.arraycopy(content, 0, mArgs, 0, length);
        }

        public byte[] getArgsContent() {
            return this.mArgs;
        }

    }


    /** 查询语句的投影数据 */
    public static class Projection {

        private byte nProjectionType = 0;

        private int nProjectionLength = 0;

        private byte[] mProjection = null;

        public Projection() {
            nProjectionType = 0;
            nProjectionLength = 0;
            mProjection = null;
        }

        /**
         * The length starts at 0 and the content at null until the setters fill them.
         */
        public Projection(byte type) {
            nProjectionType = type;
            nProjectionLength = 0;
            mProjection = null;
        }

        public void setProjectionType(byte type) {
            this.nProjectionType = type;
        }

        public byte getProjectionType() {
            return this.nProjectionType;
        }

        public void setProjectionLength(int length) {
            this.nProjectionLength = length;
        }

        public int getProjectionLength() {
            return this.nProjectionLength;
        }

        public void setProjectionContent(byte[] content, int length) {
            this.mProjection = new byte[length];
            System.arraycopy(content, 0, mProjection, 0, length);
        }

        public byte[] getProjectionContent() {
            return this.mProjection;
        }

        /**
         * Gives the encoded size; for example, a declared length of 3 gives 1 + 4 + 3 = 8.
         */
        public int length() {
            return BYTE_WIDTH + INT_WIDTH + nProjectionLength;
        }

        /**
         * Writes length() bytes starting at nStart, so buff needs at least that many bytes free
         * from that position.
         */
        public void toBytes(byte[] buff, int nStart) {
            int nIndex = nStart;
            // 数据类型
            buff[nIndex] = this.nProjectionType;
            nIndex += BYTE_WIDTH;
            // 数据长度 字节表示
            System.arraycopy(DataTypeConverter.int2byte(this.nProjectionLength), 0, buff, nIndex, INT_WIDTH);
            nIndex += INT_WIDTH;
            // 数据内容
            System.arraycopy(mProjection, 0, buff, nIndex, this.nProjectionLength);
            nIndex += this.nProjectionLength;
        }

        /** 返回构造的 projection 字节数组，无内容时返回 null */
        public byte[] toProjectionBytes() {
            byte[] buff;
            // length() equals 5 exactly when the declared length is 0, which is the case that
            // returns null; otherwise the field is laid out as in toBytes, in a fresh array of
            // length() bytes.
            if (this.length() != BYTE_WIDTH + INT_WIDTH) {
                buff = new byte[this.length()];
                int nIndex = 0;
                // 数据类型
                buff[nIndex] = this.nProjectionType;
                nIndex += BYTE_WIDTH;
                int length = this.nProjectionLength;
                // 数据长度 字节表示
                System.arraycopy(DataTypeConverter.int2byte(length), 0, buff, nIndex, INT_WIDTH);
                nIndex += INT_WIDTH;
                // 数据内容
                System.arraycopy(mProjection, 0, buff, nIndex, length);
                nIndex += length;
                return buff;
            }
            return null;
        }
    }

    /**
     * Selection, DataName and DataValue follow the Args pattern: a length and a copied byte array,
     * set separately, with nothing here checking that the two agree.
     */
    public static class Selection {

        int nSelectionLength = 0;

        byte[] mSelection = null;

        public void setSelectionLength(int length) {
            this.nSelectionLength = length;
        }

        public int getSelectionLength() {
            return this.nSelectionLength;
        }

        public void setSelectionContent(byte[] content, int length) {
            this.mSelection = new byte[length];
            System.arraycopy(content, 0, mSelection, 0, length);
        }

        public byte[] getSelectionContent() {
            return this.mSelection;
        }

    }


    public static class DataName {

        private int nDataNameLen = 0;

        private byte[] mDataName = null;

        public void setDataNameLength(int length) {
            this.nDataNameLen = length;
        }

        public int getDataNameLength() {
            return this.nDataNameLen;
        }

        public void setDataNameContent(byte[] content, int length) {
            this.mDataName = new byte[length];
            System.arraycopy(content, 0, mDataName, 0, length);
        }

        public byte[] getDataNameContent() {
            return this.mDataName;
        }
    }

    public static class DataValue {

        private int nDataValueLen = 0;

        private byte[] mDataValue = null;

        public void setDataValueLength(int length) {
            this.nDataValueLen = length;
        }

        public int getDataValueLength() {
            return this.nDataValueLen;
        }

        public void setDataValueContent(byte[] content, int length) {
            this.mDataValue = new byte[length];
            System.arraycopy(content, 0, mDataValue, 0, length);
        }

        public byte[] getDataValueContent() {
            return this.mDataValue;
        }
    }

}
