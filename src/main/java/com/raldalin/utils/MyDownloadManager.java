/*
 * Starts downloads into a document's folder. The boolean first element of Utils.getFilesDir
 * chooses the route: false sends the request to the app's DownloadService, true enqueues it with
 * the system DownloadManager. getFileSize asks the server for a file's length with a HEAD request,
 * without fetching the body.
 */
package com.raldalin.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.raldalin.TorsaTro.MainActivity;
import com.raldalin.TorsaTro.services.DownloadService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * статический класс, реализующий методы, связанные с загрузкой файлов
 */
public class MyDownloadManager {
    private static final String TAG = "MyLOG";

    /**
     * Позволяет узнать размер файла на веб сервере, не скачивая его
     *
     * @param downloadUrl ссылка на файл
     * @return размер файла (в байтах) или -1 при ошибке
     */
    public static int getFileSize(String downloadUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // HEAD asks only for headers, so the length is learnt without transferring the file.
            conn.setRequestMethod("HEAD");
            conn.getInputStream();
            // Content length is -1 when the server sends none, the same value an IOException
            // returns.
            return conn.getContentLength();
        } catch (IOException e) {
            return -1;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public static void downloadFile(String fileUrl, String docName, Context context, String pathToDocs) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
        if (context == null) {
            // Without a context nothing is downloaded. File.delete removes the folder only if it
            // is empty.
            new File(pathToDocs).delete();
            return;
        }
        Object[] pathes = Utils.getFilesDir(context);
        File file = new File(pathToDocs);
        if (!file.exists()) {
            // If the folders cannot be created, the download is not started.
            if (!file.mkdirs()) {
                Log.e(TAG, "error creating folders");
                return;
            }
        }
        // The file name is the URL's last segment, so ".../audio/lec1.mp3" gives "lec1.mp3".
        // pathToDocs must end with "/", because the name is appended directly.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        if (!(boolean) pathes[0]) {
            // загрузка через собственную фоновую службу
            Intent backgroundIntent = new Intent(context, DownloadService.class)
                    .putExtra("url", fileUrl).putExtra("path", pathToDocs + fileName);
            context.startService(backgroundIntent);
        } else {
            //тут используем DownloadManager
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle(docName)
                    .setDestinationUri(Uri.fromFile(new File(pathToDocs + fileName)));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            MainActivity.startUpdateThread();
        }
    }
}
