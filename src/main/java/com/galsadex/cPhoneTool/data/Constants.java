/*
 * Holds protocol constants used across the data package: marker bytes for packet heads and ends,
 * the operation codes carried in an operations element, one-byte result codes for replies (0
 * success, 1 to 9 specific failures), and buffer sizes. Builder puts STR_NOT_EXIST, a single
 * space, in place of null strings before encoding them.
 */
package com.galsadex.cPhoneTool.data;

/**
 *         <p>
 *         解析函数返回 错误码
 *         </p>
 */
public class Constants {

    /**
     * TCP包 头标志
     */

    public static final byte HEAD_FLAG = '/';

    public static final byte PKG_END_FLAG = 'o';

    public static final byte SEND_HEAD_FLAG = '?';

    public static final byte SEND_END_FLAG = 0x7f;


    /**
     *  字段值为空时使用的占位字符串
     */
    public static final String STR_NOT_EXIST = " ";

    /** operations元素中 操作type 的取值 */
    public static final int CMD_QUERY = 0x01;
    /**
     * The operation codes run consecutively from CMD_QUERY at 1 through CMD_DEL at 4.
     */
    public static final int CMD_ADD = 0x02;
    public static final int CMD_UPDATE = 0x03;
    public static final int CMD_DEL = 0x04;

    /***************************************************************************************************/
    /** 发送错误信息时使用的标志 **/
    public static final byte SEND_ERROR_CODE = 1;

    /**  0：操作成功 */
    public static final byte SUCCESS = 0;

    /**  1：操作失败 */
    public static final byte GENERAL_FAILED = 1;

    /**  2：未找到 */
    public static final byte NO_FILE_FOUND = 2;

    /**  3： 创建文件夹失败 */
    public static final byte CREATE_DIR_FAILED = 3;

    /**  4： 删除文件失败 */
    public static final byte DELETE_FILE_FAILED = 4;

    /** 5：重命名失败 */
    public static final byte RENAME_FILE_FAILED = 5;

    /** 6：源文件不存在*/
    public static final byte SRC_FILE_NOT_EXIST = 6;

    /** 7: 不要覆盖文件*/
    public static final byte NOT_OVER_WRITE = 7;

    /** 8: 移动文件错误*/
    public static final byte MOVE_FILE_FAILED = 8;

    /** 9: SD卡未插入*/
    public static final byte SDCARD_NOT_FOUND = 9;


    /*-------------------------------------------------------------------------------------------------*/
    public static final int MAX_READ_BUFFER = 1024*4;



    /**
     * Both sizes are 1024*4 = 4096 bytes, the same as MAX_READ_BUFFER.
     */
    public static final int MAX_RECEIVE_BUFFER = 1024*4;

    public static final int MAX_BUILDER_BUFFER = 1024*4;
    /*-------------------------------------------------------------------------------------------------*/
}
