/*
 * Extends Builder with a running total length and a target File for replies that return a file's
 * contents over several calls. The constructor starts the total at 0 and the file at null, and the
 * shown code only stores and returns both.
 */
package com.galsadex.cPhoneTool.data.Builder;

import java.io.File;

/**
 * Service 构建返回文件数据单元
 * 
 *         <p>
 *         当取文件时会遇到 Service 一次不能读取全部文件内容
 *         </p>
 */
public class FileBuilder extends Builder {

    public static final String TAG = "FileBuilder";

    private int nTotolReturnLength;

    private File file;

    public FileBuilder() {
        super();
        this.setTotolReturnLength(0);
        this.setFile(null);
    }

    /** 文件分多步返回的适用 setTotolReturnLength */
    public void setTotolReturnLength(int nTotolReturnLength) {
        this.nTotolReturnLength = nTotolReturnLength;
    }

    public int getTotolReturnLength() {
        return nTotolReturnLength;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
