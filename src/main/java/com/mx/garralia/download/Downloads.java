/*
 * Names the provider's authority, content URI and column names, and the integer codes stored in
 * the control, visibility and status columns. Status codes below 200 mean queued or in progress,
 * 200 to 299 success and 400 to 599 failure, which lets DownloadService store an HTTP error code
 * directly as a status.
 */
package com.mx.garralia.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the downloads provider (DownloadProvider), whose rows DownloadService fetches.
 */
public final class Downloads implements BaseColumns {
    public static final String AUTHORITY = "com.mx.garralia.downloads";

    /**
     * A single row is this URI with its id appended, matching the provider's download/# path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/download");

    public static final String URI = "uri";
    public static final String USER_AGENT = "useragent";
    public static final String MIMETYPE = "mimetype";
    /** the file the download is written to */
    public static final String DATA = "_data";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String STATUS = "status";
    public static final String CONTROL = "control";
    public static final String VISIBILITY = "visibility";
    public static final String TOTAL_BYTES = "total_bytes";
    public static final String CURRENT_BYTES = "current_bytes";
    public static final String LAST_MODIFICATION = "lastmod";
    /** 1 once the server has shown it answers byte ranges, so a paused download can go on */
    public static final String SUPPORT_RANGE = "supportrange";

    /**
     * The service runs a row only while control is CONTROL_RUN, and checks for CONTROL_PAUSED
     * during the transfer.
     */
    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSED = 1;

    public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

    /** a row reset for downloading again */
    public static final int STATUS_RESET = 0;
    /**
     * Every code below 200, STATUS_RESET included, is picked up by the service's queue query.
     */
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_RUNNING_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_NOT_ACCEPTABLE = 406;
    public static final int STATUS_LENGTH_REQUIRED = 411;
    public static final int STATUS_PRECONDITION_FAILED = 412;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_UNKNOWN_ERROR = 491;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    private Downloads() {
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    /**
     * STATUS_RESET and 190 to 193 are neither success nor error, so they count as not completed.
     */
    public static boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || isStatusError(status);
    }
}
