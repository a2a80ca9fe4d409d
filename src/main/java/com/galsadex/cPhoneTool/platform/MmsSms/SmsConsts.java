/*
 * Holds the URI and column names of the platform SMS content provider, plus the numeric codes
 * stored in its type column.
 */
package com.galsadex.cPhoneTool.platform.MmsSms;

import android.net.Uri;

public class SmsConsts {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOGV = true;
    private static final String TAG = "Telephony";
    public interface BasedSmsColums{
        public static final String TYPE = "type";

        /**
         * Each nonzero value names one mailbox in the type column; 0 covers every mailbox.
         */
        int MESSAGE_TYPE_ALL    = 0;
        int MESSAGE_TYPE_INBOX  = 1;
        int MESSAGE_TYPE_SENT   = 2;
        int MESSAGE_TYPE_DRAFT  = 3;
        int MESSAGE_TYPE_OUTBOX = 4;
        int MESSAGE_TYPE_FAILED = 5;
        int MESSAGE_TYPE_QUEUED = 6;
    }

	/**
	 * A query on this URI spans all mailboxes, and the type column then tells them apart.
	 */
	public static final Uri CONTENT_URI=Uri.parse("content://sms");
    public static final String    ID              = "_id";
    public static final String    THREAD_ID       = "thread_id";
    public static final String    READ            = "read";
    public static final String    TYPE            = "type";
    public static final String    DATE            = "date";
    public static final String    SERVICE_CENTER  = "service_center";
    public static final String    PROTOCOL        = "protocol";
    public static final String    STATUS          = "status";
    public static final String    BODY            = "body";
}
