/*
 * Stand-in for the device's download service: a Robolectric shadow of android.app.DownloadManager
 * (in place of Robolectric's own, which moves no bytes and whose cursor lacks the local file name).
 * As the device does, it fetches each enqueued request's URI to its destination on a thread of its
 * own, RUNNING with the bytes so far and the response's total, then SUCCESSFUL (FAILED on an error),
 * and broadcasts ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID. Its query answers from that state,
 * the most recently changed download first, with the status and id filters. Only the members that
 * the app calls. Registered in src/test/resources/robolectric.properties.
 */
package com.raldalin.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(DownloadManager.class)
public class StandInDownloadManager {

    /** One enqueued request and how far its transfer is. */
    private static class Download {
        final long id;
        final ShadowDownloadManager.ShadowRequest request;
        int status = DownloadManager.STATUS_PENDING;
        long total = -1, soFar, changed;

        Download(long id, DownloadManager.Request request) {
            this.id = id;
            this.request = Shadow.extract(request);
            changed = ++changes;
        }

        void set(int status, long total, long soFar) {
            synchronized (StandInDownloadManager.class) {
                this.status = status;
                this.total = total;
                this.soFar = soFar;
                changed = ++changes;
            }
        }
    }

    private static final List<Download> downloads = new ArrayList<>();
    private static long changes;
    private static Object device;

    /**
     * The downloads of the device that runs now, called under the class's lock. Robolectric gives
     * each test an application of its own, as a fresh device, and it starts with none; Robolectric
     * resets only the shadows that its own processor lists, so this one forgets them itself.
     */
    private static List<Download> downloads() {
        if (device != RuntimeEnvironment.getApplication()) {
            downloads.clear();
            device = RuntimeEnvironment.getApplication();
        }
        return downloads;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        final Download download;
        synchronized (StandInDownloadManager.class) {
            download = new Download(downloads().size() + 1, request);
            downloads().add(download);
        }
        new Thread(() -> transfer(download)).start();
        return download.id;
    }

    private static void transfer(Download download) {
        long soFar = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.request.getUri().toString()).openConnection();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(download.request.getDestination().getPath())) {
                long total = connection.getContentLengthLong();
                download.set(DownloadManager.STATUS_RUNNING, total, 0);
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    download.set(DownloadManager.STATUS_RUNNING, total, soFar += count);
                }
            }
            download.set(DownloadManager.STATUS_SUCCESSFUL, soFar, soFar);
        } catch (Exception e) {
            download.set(DownloadManager.STATUS_FAILED, download.total, soFar);
        }
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(complete));
    }

    /** The rows in the query's status and id filters (all rows without them), newest change first. */
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        synchronized (StandInDownloadManager.class) {
            List<Download> rows = new ArrayList<>(downloads());
            rows.sort((a, b) -> Long.compare(b.changed, a.changed));
            for (Download download : rows) {
                if ((statusFlags == null || (download.status & statusFlags) != 0)
                        && (ids == null || Arrays.stream(ids).anyMatch(id -> id == download.id))) {
                    cursor.addRow(new Object[]{download.id, download.status, download.request.getTitle(),
                            download.request.getDestination().toString(), download.request.getDestination().getPath(),
                            download.total, download.soFar});
                }
            }
        }
        return cursor;
    }
}
