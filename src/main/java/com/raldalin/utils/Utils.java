/*
 * Static helpers used across the app: URL extension checks, array merging, storage paths, Russian
 * plural and duration text, connectivity, stream and file I/O, dp/sp conversion and video
 * thumbnails. The helpers share one piece of state, the App.unviewed counters per document type.
 * addUnviewed and removeUnviewed change a counter, persist every counter through saveUnviewed into
 * the package-named SharedPreferences, and broadcast "action_update_viewed" so listeners refresh.
 * restoreUnviewed loads the same keys back into memory. It must run before any add or remove,
 * because saveUnviewed writes 0 for every absent type and would overwrite stored values.
 */
package com.raldalin.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import com.raldalin.TorsaTro.App;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class Utils {


    /**
     * Matching is a plain, case-sensitive suffix test on the whole URL. For example, "a.PDF"
     * against {".pdf"} gives false, and a null extensions array also gives false.
     */
    public static boolean checkLink(String url, String[] extenstions)
    {
        boolean has = false;

        if (extenstions != null) for (String extenstion : extenstions) {
            if (url.endsWith(extenstion)) {
                has = true;
                break;
            }
        }

        return has;
    }

    /**
     * Sizes a scratch array for the total length, fills it with first occurrences in argument
     * order, then trims it to the count kept. For example, {"a","b"} and {"b","c"} give
     * {"a","b","c"}. The duplicate check scans everything kept so far, so the cost grows
     * quadratically.
     */
    public static String[] unionArrays(String[]... list) {
        int index = 0;
        int length = 0;

        for (String[] array : list) length += array.length;
        String[] result = new String[length];

        for (String[] array : list) {
            for (String str : array) {
                // Only the filled prefix [0, index) is scanned, so the empty slots beyond it are
                // never compared.
                if (!isDuplicated(result, index, str)) {
                    result[index] = str;
                    index++;
                }
            }
        }

        final String[] newRes = new String[index];
        System.arraycopy(result, 0, newRes, 0, index);

        return newRes;
    }

    /**
     * Only the first end entries count; an end of 0 always returns false.
     */
    public static boolean isDuplicated(String[] array, int end, String obj) {
        boolean result = false;
        for (int i = 0; i < end; i++) {
            if (array[i].equals(obj)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // Returns {isExternal, absolutePath}; falls back to internal storage when external is unavailable
    public static Object[] getFilesDir(Context context)
    {
        // getExternalFilesDir returns null when shared storage is not available.
        File dir = context.getExternalFilesDir(null);
        if(dir == null)
        {
            return new Object[]{false, context.getFilesDir().getAbsolutePath()};
        }
        else
        {
            return new Object[]{true, dir.getAbsolutePath()};
        }
    }

    // Russian plural form of "file" for the given count
    public static String countToText(int count)
    {
        String str;
        // Worked cases: 21 gives "21 файл"; 12 has last two digits in 11..19 and gives "12
        // файлов"; 3 gives "3 файла".
        int lastDigit = count % 10;
        int lastTwoDigits = count % 100;
        if((lastDigit == 0) || (lastDigit > 4) || ((lastTwoDigits > 10) && (lastTwoDigits < 20)))
        {
            str = count + " файлов";
        }
        else if(lastDigit == 1)
        {
            str = count + " файл";
        }
        else
        {
            str = count + " файла";
        }
        return str;
    }

    /**
     * Pads to two digits: 7 becomes "07", while 10 and above keep all their digits.
     */
    private static String getStringTime(int time)
    {
        return time > 9 ? time + "" : "0" + time;
    }

    /**
     * For example, 3725 gives s=5, minutes=62, h=1, m=2, so "01:02:05"; 125 has no hours and gives
     * "02:05".
     */
    public static String durationFromInt(int seconds)
    {
        int s = seconds % 60;
        int minutes = seconds / 60;
        int h = minutes / 60;
        int m = minutes % 60;
        String result;
        if(h == 0)
        {
            result = getStringTime(m) + ":" + getStringTime(s);
        }
        else
        {
            result = getStringTime(h) + ":" + getStringTime(m) + ":" + getStringTime(s);
        }
        return result;
    }

    /**
     * Every downloadable type is written under its ID, using 0 when the map has no entry.
     */
    public static void saveUnviewed(Context context)
    {
        final SharedPreferences shared = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        for (DocumentType type : DocumentType.typesForDownload)
        {
            shared.edit().putInt(type.getID(), App.unviewed.containsKey(type) ? App.unviewed.get(type) : 0).apply();
        }
    }

    /**
     * Synchronized on the class so this read-modify-write cannot interleave with removeUnviewed on
     * the shared map.
     */
    public static synchronized void addUnviewed(DocumentType type, Context context)
    {
        final int cur = App.unviewed.containsKey(type) ? App.unviewed.get(type) : 0;
        App.unviewed.put(type, cur + 1);
        saveUnviewed(context);
        final Intent intent = new Intent("action_update_viewed");
        context.sendBroadcast(intent);
    }

    public static synchronized void removeUnviewed(DocumentType type, Context context)
    {
        final int cur = App.unviewed.containsKey(type) ? App.unviewed.get(type) : 0;
        // Clamps at zero, so extra removals never make the counter negative.
        App.unviewed.put(type, cur > 0 ? cur - 1 : 0);
        saveUnviewed(context);
        final Intent intent = new Intent("action_update_viewed");
        context.sendBroadcast(intent);
    }

    public static void restoreUnviewed(Context context)
    {
        final SharedPreferences shared = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        for (DocumentType type : DocumentType.typesForDownload)
        {
            // Types with no stored key start at 0.
            App.unviewed.put(type, shared.getInt(type.getID(), 0));
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getVideoFrame(FileDescriptor fd)
    {
        // Returns null if the descriptor can't be read or no frame is found; the failure is
        // printed, not thrown.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try
        {
            retriever.setDataSource(fd);
            frame = retriever.getFrameAtTime();
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // release runs on every path, and its exceptions are swallowed so the frame is still
            // returned.
            try
            {
                retriever.release();
            }
            catch (RuntimeException | IOException ex)
            {

            }
        }
        return frame;
    }

    public static boolean checkInternetConnection(Context context)
    {
        ConnectivityManager con_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network that reports both available and connected.
        return (con_manager.getActiveNetworkInfo() != null
                && con_manager.getActiveNetworkInfo().isAvailable()
                && con_manager.getActiveNetworkInfo().isConnected());
    }

    /**
     * Reads byte by byte through a buffer until end of stream, then decodes all bytes with the
     * named charset; the stream is left open.
     */
    public static String readInputStreamAsString(InputStream in, String enc)
            throws IOException {
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = bis.read();
        while(result != -1) {
            buf.write(result);
            result = bis.read();
        }
        return buf.toString(enc);
    }

    /**
     * The extension is whatever follows the last dot, compared in lower case: "x/file.PDF" gives
     * true, but "a.mp3?x=1" gives "mp3?x=1" and false. A dot at the start or end also gives false.
     */
    public static boolean canDownload(String url)
    {
        boolean result = false;
        int index = url.lastIndexOf('.');
        if (index > 0 && index < url.length() - 1) {
            String ext = url.substring(index + 1).toLowerCase();
            if(ext.equals("mp4") || ext.equals("mp3") || ext.equals("epub") || ext.equals("pdf")) result = true;
        }
        return result;
    }

    public static float dpToPx(int dp, Context context)
    {
        final Resources resources = context.getResources();
        // Scales by the screen density in the context's display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static float spToPx(int sp, Context context)
    {
        final Resources resources = context.getResources();
        // Unlike dp, sp also applies the user's font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public static boolean writeToFile(String data, String yoursFilePath)
    {
        boolean result = false;
        try {
            // Creates the file when it is missing. A missing parent directory throws IOException,
            // so the method returns false.
            if(new File(yoursFilePath).exists() || new File(yoursFilePath).createNewFile())
            {
                // Overwrites from the start using the platform default charset.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(yoursFilePath));
                try {
                    outputStreamWriter.write(data);
                } finally {
                    outputStreamWriter.close();
                }
                result = true;
            }
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return result;
    }

}
