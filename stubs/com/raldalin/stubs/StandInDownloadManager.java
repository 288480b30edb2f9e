/*
 * Stand-in for the device's download service: a Robolectric shadow of android.app.DownloadManager
 * (in place of Robolectric's own, whose cursor lacks the local file name and ignores the status
 * filter). It keeps the requests the app enqueues and answers queries about them; as on a device,
 * the transfer itself and its completion are the host's part, so a test sets a request's status.
 * Only the members that the app calls. Registered in src/test/resources/robolectric.properties.
 */
package com.raldalin.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(DownloadManager.class)
public class StandInDownloadManager {

    /** One enqueued request and what the host has done with it. */
    public static class Download {
        public final long id;
        public final DownloadManager.Request request;
        public volatile int status = DownloadManager.STATUS_PENDING;

        Download(long id, DownloadManager.Request request) {
            this.id = id;
            this.request = request;
        }
    }

    private static final List<Download> downloads = new ArrayList<>();

    public static synchronized List<Download> downloads() {
        return new ArrayList<>(downloads);
    }

    /** Forgets every request; a test calls it first, since a device's downloads outlive an app. */
    public static synchronized void reset() {
        downloads.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        synchronized (StandInDownloadManager.class) {
            Download download = new Download(downloads.size() + 1, request);
            downloads.add(download);
            return download.id;
        }
    }

    /** The rows whose status is in the query's status filter (all rows without one). */
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        for (Download download : downloads()) {
            if (statusFlags == null || (download.status & statusFlags) != 0) {
                ShadowDownloadManager.ShadowRequest request = Shadow.extract(download.request);
                cursor.addRow(new Object[]{download.id, download.status, request.getTitle(), request.getDestination().toString(),
                        request.getDestination().getPath(), -1, 0});
            }
        }
        return cursor;
    }
}
