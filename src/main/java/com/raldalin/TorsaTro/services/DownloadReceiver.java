/*
 * Handles the system's download-complete broadcast. It looks up the finished download by its id,
 * limited to successful downloads, and reads its local file path. It then works out the section
 * from that path and records one more unviewed document for that section.
 */
package com.raldalin.TorsaTro.services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

public class DownloadReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // A missing id extra gives -1, which matches no download, so moveToFirst fails and
            // nothing is recorded.
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // On API 11 and later the plain file name column replaces the URI.
                        // getDocumentType needs a filesystem path whose grandparent folder names
                        // the section.
                        uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }

                    Log.e("loglog", uriString);
                    // For example, ".../Audio/lec1/lec1.mp3" gives Audio.
                    DocumentType type = DocumentType.getDocumentType(uriString);
                    Utils.addUnviewed(type, context);
                } else if (DownloadManager.STATUS_FAILED == status) {
                    Log.e("loglog", "error downloading");
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }
}
