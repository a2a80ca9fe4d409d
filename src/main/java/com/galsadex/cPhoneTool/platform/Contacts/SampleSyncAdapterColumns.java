package com.galsadex.cPhoneTool.platform.Contacts;

/**
 * Constants for use in the Contacts Provider
 */
public interface SampleSyncAdapterColumns {
    /**
     * The MIME-type of a {@link android.provider.ContactsContract.Data}
     * row that marks the contact as a profile owner.
     *
     */
    public static final String MIME_PROFILE =
            "vnd.android.cursor.item/vnd.samplesyncadapter.profile";

    /**
     * The ID of this data for its profile
     * <P>Type: TEXT</P>
     */
    public static final String DATA_PID = "data1";

    /**
     * The summary information about this data for its profile
     * <P>Type: TEXT</P>
     */
    public static final String DATA_SUMMARY = "data2";

    /**
     * The detail information about this data for its profile
     * <P>Type: TEXT</P>
     */
    public static final String DATA_DETAIL = "data3";
}
