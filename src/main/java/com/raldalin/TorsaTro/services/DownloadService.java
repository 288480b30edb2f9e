/*
 * A started service that runs each download request as its own AsyncTask and copies the URL's body
 * to the given path. Static counters track how many downloads are pending and how many bytes the
 * current batch has, for a shared progress bar on MainActivity. onStartCommand raises count under
 * the class lock and shows a foreground notification. Each task lowers count under the same lock
 * when it ends, hiding the bar at zero. onPostExecute then either stops the service or refreshes
 * the remaining-count notification.
 */
package com.raldalin.TorsaTro.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.raldalin.TorsaTro.MainActivity;
import com.raldalin.TorsaTro.R;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Service {
    NotificationManager nm;
    Notification notification = null;
    final int ID = 137;
    /**
     * Number of tasks started and not yet finished. It is static so that every task and every
     * start command share it.
     */
    private static int count = 0;
    /**
     * Sum of the known content lengths in the current batch. It is cleared when a batch starts
     * from count 0 and again when the last task ends.
     */
    private static long totalBytes = 0;
    /**
     * Bytes read so far, counted only from files whose length is known, so it stays comparable
     * with totalBytes.
     */
    private static long downloadedBytes = 0;
    /**
     * Bytes read since the last progress publish, shared across all tasks.
     */
    private static int cntBytes = 0;


    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A freshly created service starts with no pending downloads.
        count = 0;
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private class DownloadTask extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... downloadParams) {
            // Parameters arrive in the order url, path, name, as passed to execute in
            // onStartCommand.
            String path = downloadParams[1];
            boolean downloaded = false;
            try {
                URL url = new URL(downloadParams[0]);
                URLConnection conection = url.openConnection();
                // This connection is used only to read the length. The body is read through the
                // second connection that url.openStream opens below.
                conection.connect();
                // getContentLength returns -1 when the server sends no length; such a file stays
                // out of the batch's percentage.
                int lenghtOfFile = conection.getContentLength();
                if (lenghtOfFile > 0)
                    totalBytes += lenghtOfFile;
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(path);
                byte data[] = new byte[1024];
                int bytes;

                while ((bytes = input.read(data)) != -1) {
                    if (lenghtOfFile > 0)
                        downloadedBytes += bytes;
                    cntBytes += bytes;
                    // A progress update goes out after more than 30720 bytes have been read since
                    // the last one. The counter is shared, so reads from all running tasks add up
                    // toward it.
                    if (cntBytes > (1024 * 30)) {
                        publishProgress();
                        cntBytes = 0;
                    }
                    output.write(data, 0, bytes);
                }
                // A final update after the last read lets the bar show the file's end even when
                // under 30 KB remained.
                publishProgress();
                output.flush();
                output.close();
                input.close();
                downloaded = true;
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e));
                // A failed file goes with its folder (metadata and cover), so the Кабинет neither
                // lists nor counts it.
                File[] left = new File(path).getParentFile().listFiles();
                if (left != null)
                    for (File file : left) file.delete();
                new File(path).getParentFile().delete();
            }
            // This block runs after a failed download too, so every started task lowers count
            // exactly once. The lock is the class's, as count and the totals are shared by all
            // tasks; only a downloaded file counts as unviewed.
            synchronized (DownloadService.class) {
                DocumentType type = DocumentType.getDocumentType(path);
                if (downloaded)
                    Utils.addUnviewed(type, DownloadService.this);
                count -= 1;
                if (count == 0) {
                    totalBytes = 0;
                    downloadedBytes = 0;
                    if (MainActivity.instance != null &&
                            MainActivity.instance.progressBar != null) {
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.instance.progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (MainActivity.instance != null &&
                    MainActivity.instance.progressBar != null) {
                MainActivity.instance.progressBar.setVisibility(View.VISIBLE);
                // This is the percent of the batch done. For example, 500000 of 2000000 bytes
                // gives 25.0, shown as 25.
                final float dl_progress = (float) (downloadedBytes * 100) / totalBytes;
                MainActivity.instance.progressBar.setProgress(Math.round(dl_progress));
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // This runs on the main thread after doInBackground has already lowered count. Zero
            // means this was the last pending download.
            if (count == 0) {
                stopForeground(true);
                stopSelf();
            } else {
                // Replaces the notification text with the remaining count as formatted by
                // Utils.countToText.
                showNotification("Осталось загрузить " + Utils.countToText(count));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        String path = intent.getStringExtra("path");
        String name = intent.getStringExtra("name");
        synchronized (DownloadService.class) {
            // The first request of a new batch clears the totals left over from the previous one.
            if (count == 0) {
                totalBytes = 0;
                downloadedBytes = 0;
            }
            count++;
        }
        showNotification("Осталось загрузить " + Utils.countToText(count));
        // On API 11 and later, AsyncTask.execute runs tasks one at a time on a shared serial
        // executor. Later requests therefore wait for earlier ones.
        new DownloadTask().execute(url, path, name);
        // A restart after the process is gone would bring no intent and nothing to take up again.
        return START_NOT_STICKY;
    }

    /**
     * Builds the notification with the API that the running platform level offers. It always posts
     * it under the same ID, so each call replaces the previous text.
     */
    private void showNotification(String state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(this).
                    setContentTitle("Идет загрузка...")
                    .setContentText(state)
                    .setSmallIcon(R.mipmap.ic_launcher);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification = builder.build();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                notification = builder.getNotification();
        } else {
            // Before API 11 there is no builder, so the title and state go together into the
            // ticker text.
            notification = new Notification(R.mipmap.ic_launcher, "Идет загрузка...\n" + state, System.currentTimeMillis());
        }
        nm.notify(ID, notification);
        // Keeps the service in the foreground under the same ID while downloads are pending.
        startForeground(ID, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
