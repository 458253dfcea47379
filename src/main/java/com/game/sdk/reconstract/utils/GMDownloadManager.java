package com.game.sdk.reconstract.utils;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads a download's progress from the DownloadManager.
 */
public class GMDownloadManager {

    /** The download provider's content, observed for progress */
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    private DownloadManager downloadManager;

    public GMDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * @return {bytes so far, total bytes, status}; {-1, -1, 0} when the download is unknown
     */
    public int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        // Filtered by id, so the cursor has at most one row.
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (c != null) {
            try {
                // False for an unknown id, which keeps the defaults.
                if (c.moveToFirst()) {
                    bytesAndStatus[0] = (int) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytesAndStatus[1] = (int) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // One of the DownloadManager STATUS_ values; none of them is 0.
                    bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
            } finally {
                // The cursor is closed on every path, even if a column read throws.
                c.close();
            }
        }
        return bytesAndStatus;
    }
}
