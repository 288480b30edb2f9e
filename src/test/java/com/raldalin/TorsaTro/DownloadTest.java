/*
 * Tests the path from a tap on a download link in a section's WebView to a file listed in the
 * Кабинет. Each test runs against a LecturerSite started before it, with UrlID pointed at that
 * site. The WebView client takes over the link and runs a page script to read its data-id; the
 * test returns that script's answer itself, then the app writes metadata and a cover and starts
 * the transfer. With external storage unknown, the file goes to the internal files folder through
 * DownloadService; otherwise it goes to the external files folder through DownloadManager. Each
 * finished file raises its type's unviewed count once. Work on other threads is awaited by idling
 * the main looper in a polling loop.
 */
package com.raldalin.TorsaTro;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldalin.TorsaTro.services.DownloadService;
import com.raldalin.stubs.LecturerSite;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.UrlID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LecturerSite site;

    @Before
    public void pointTheAppAtTheSiteStandIn() throws Exception {
        // A fresh site for each test, with both UrlID addresses aimed at it. Metadata comes from
        // the site's file_stat.php.
        site = LecturerSite.start(0);
        UrlID.baseUrl = site.url();
        UrlID.metaData = site.url() + "/include/app/file_stat.php";
        // Registers free and available blocks for "/" so that the space check passes. The
        // low-space case sets them to 0.
        ShadowStatFs.registerStats("/", 10000, 10000, 10000);
    }

    @After
    public void stopTheSite() {
        // Stops the site after each test, so the next test starts its own.
        site.stop();
    }

    /** Idles the main looper until what is asked for is there (work runs on threads of its own). */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        // Waits up to 10 seconds, idling the main looper and retrying every 20 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            T value = what.get();
            // Stops on any non-null value other than Boolean.FALSE, so it waits both for objects
            // and for conditions. After the deadline it returns the last value, such as false from
            // video::exists, and the caller's assertion fails.
            if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > deadline) {
                return value;
            }
            Thread.sleep(20);
        }
    }

    private MainActivity section(String menuID) {
        // The menuID extra names the section whose page the WebView shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("menuID", menuID)).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * Taps a download link as the WebView reports it, then gives the page script's answer, the
     * link's data-id, which the host's WebView would read from the section page.
     */
    private void tapLink(MainActivity main, String file, String dataId) throws Exception {
        WebView webView = (WebView) main.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        // The app takes the link over: the WebView stays on the page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, site.url() + file));
        // The script the app evaluates selects the anchor whose href contains the file's path.
        assertTrue(web.getLastEvaluatedJavascript().contains("a[href*=\"" + file + "\"]"));
        // With no id given, the test reads the one that the section page gives the link.
        // Pattern.quote makes the dots and slashes in the path match literally.
        if (dataId == null) {
            try (InputStream page = new URL(web.getLastLoadedUrl()).openStream()) {
                Matcher link = Pattern.compile("href=\"" + Pattern.quote(file) + "\" data-id=\"(\\d+)\"")
                        .matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
                assertTrue(link.find());
                dataId = link.group(1);
            }
        }
        // evaluateJavascript hands back a JSON value, so a string id arrives wrapped in quotes,
        // and a missing one as null.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + dataId + "\"");
    }

    private static TextView badge(MainActivity main) {
        return (TextView) ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).getCustomView().findViewById(R.id.unviewed);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private byte[] fromSite(String path) throws Exception {
        try (InputStream in = new URL(site.url() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Puts a bar in place of the first tab's that records each percentage it shows. */
    private static List<Integer> recordBar(MainActivity main) {
        List<Integer> shown = new ArrayList<>();
        // Replaces the activity's progressBar field, so the app's updates land in this list.
        // setProgress stays synchronized, as in ProgressBar.
        main.progressBar = new ProgressBar(main) {
            @Override
            public synchronized void setProgress(int progress) {
                super.setProgress(progress);
                shown.add(progress);
            }
        };
        return shown;
    }

    /** The title of the first document in the Кабинет's list for the tile at position. */
    private static String firstInCabinet(MainActivity main, int tile) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        // Tab 0 holds the Кабинет. Selecting it and tapping a tile opens that type's list.
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(tile).performClick();
        shadowOf(getMainLooper()).idle();
        View row = ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0);
        // The first row must show a cover, which proves the downloaded cover reached the list.
        assertNotNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void downloadThroughDownloadServiceShowsInTheCabinet() throws Exception {
        // With external storage unknown, the app falls back to its internal files folder and to
        // DownloadService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        MainActivity main = section("Аудиоколлекции");
        tapLink(main, "/files/audio/lecture-1.mp3", null);
        // Waits for the service to be started, since the id and metadata steps run off the main
        // thread.
        Intent start = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        File folder = new File(app.getFilesDir(), "Audio/lecture-1.mp3");
        // The metadata and the cover are written before the service runs: unopened, with the
        // site's title and a non-empty cover.
        assertTrue(read(new File(folder, "metadata")).contains("\"is_opened\":false"));
        assertTrue(read(new File(folder, "metadata")).contains("Лекция о смысле жизни"));
        assertTrue(new File(folder, "lecture-1.png").length() > 0);

        List<Integer> shown = recordBar(main);
        // Only created, so that onStartCommand can be called directly and its return value
        // checked.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create();
        // Nothing to take up again after the process is gone, so the system is not asked to restart it.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(start, 0, 1));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(137);
        // The service's notification, under id 137, states how many files are left: here, one.
        assertEquals("Осталось загрузить 1 файл", notification.extras.getString(Notification.EXTRA_TEXT));
        // When foreground is stopped, the transfer has ended.
        await(() -> shadowOf(service.get()).isForegroundStopped());
        // The file is 24000 bytes, and the finished download counts as unviewed once.
        assertEquals(24000, new File(folder, "lecture-1.mp3").length());
        assertEquals(1, (int) App.unviewed.get(DocumentType.Audio));
        assertFalse(shown.isEmpty());
        // The recorded bar took progress values and was hidden at the end.
        assertEquals(View.GONE, main.progressBar.getVisibility());
        assertEquals("1", badge(main).getText().toString());
        assertEquals("Лекция о смысле жизни", firstInCabinet(main, 1));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(getMainLooper()).idle();
        // A link without data-id: the page script answers null, and the file comes without metadata.
        WebView webView = (WebView) main.findViewById(R.id.webView);
        // The URL is overridden without tapLink's check, and the script's answer is the JSON null.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, site.url() + "/files/audio/lecture-2.mp3");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        Intent plain = await(() -> shadowOf(app).getNextStartedService());
        // Without an id, the metadata holds only is_opened false.
        assertEquals("{\"is_opened\": false}", read(new File(app.getFilesDir(), "Audio/lecture-2.mp3/metadata")));
        // A file that the site no longer has fails: it is not counted and its folder goes.
        tapLink(main, "/files/audio/missing.mp3", "2");
        Intent missing = await(() -> shadowOf(app).getNextStartedService());
        for (Intent each : new Intent[]{plain, missing}) {
            // Each queued download runs in its own service, and the loop waits for each to stop
            // before the next.
            ServiceController<DownloadService> next = Robolectric.buildService(DownloadService.class, each).create().startCommand(0, 1);
            await(() -> shadowOf(next.get()).isForegroundStopped());
        }
        assertEquals(16000, new File(app.getFilesDir(), "Audio/lecture-2.mp3/lecture-2.mp3").length());
        // The count is 2, not 3: the missing file failed, so it was not counted, and its folder
        // was removed.
        assertEquals(2, (int) App.unviewed.get(DocumentType.Audio));
        assertFalse(new File(app.getFilesDir(), "Audio/missing.mp3").exists());
    }

    @Test
    public void downloadManagerTransfersLandAndAreCountedByDownloadReceiver() throws Exception {
        // A slow line: the video takes four seconds and the book under one, so they overlap, and the
        // first tab's bar shows them going on.
        site.pace = 10000;
        // DownloadManager transfers land under the external files folder.
        File files = app.getExternalFilesDir(null);
        File video = new File(files, "Video/lecture-3.mp4/lecture-3.mp4");
        File book = new File(files, "Publications/book-1.pdf/book-1.pdf");
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("menuID", "Видеоколлекции")).setup();
        tapLink(left.get(), "/files/video/lecture-3.mp4", null);
        // The file appears once its transfer begins, before the transfer ends.
        assertTrue(await(video::exists));
        // The user leaves while it runs and comes back a while later: the new screen's bar follows it.
        left.pause().stop().destroy();
        Thread.sleep(1500);
        MainActivity main = section("Публикации");
        List<Integer> shown = recordBar(main);
        tapLink(main, "/files/books/book-1.pdf", null);
        assertTrue(await(book::exists));

        // Both land before the app hears of either, and each completion counts its own download.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Polls DownloadManager for up to 10 seconds until both transfers report success. Each
        // cursor is closed by try-with-resources.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            try (Cursor done = manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))) {
                if (done.getCount() == 2) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // Waits for the publication to be counted after the short extra pause.
        assertTrue(await(() -> App.unviewed.get(DocumentType.Publications) == 1));
        assertEquals(1, (int) App.unviewed.get(DocumentType.Video));
        // Each download is counted once, so the badge sums 1 + 1 = 2.
        assertEquals("2", badge(main).getText().toString());
        // At least one reading strictly between 0 and 100 shows that the new screen's bar followed
        // a transfer in progress.
        assertTrue(shown.stream().anyMatch(percent -> percent > 0 && percent < 100));
        assertTrue(await(() -> main.progressBar.getVisibility() == View.GONE));

        // Both files are byte for byte what the site serves.
        assertArrayEquals(fromSite("/files/video/lecture-3.mp4"), Files.readAllBytes(video.toPath()));
        assertArrayEquals(fromSite("/files/books/book-1.pdf"), Files.readAllBytes(book.toPath()));
        assertEquals("Видеолекция о дружбе", firstInCabinet(main, 0));
        // Returns from the video list to the dashboard before opening the publications tile.
        main.getBackButton().performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Книга о счастье", firstInCabinet(main, 2));
    }

    @Test
    public void lowSpaceRepeatedDownloadAndFailedMetadataAreReported() throws Exception {
        MainActivity main = section("Публикации");
        File folder = new File(app.getExternalFilesDir(null), "Publications/book-1.pdf");

        // No free or available blocks, so the app refuses the file with a dialog and creates no
        // folder.
        ShadowStatFs.registerStats("/", 10000, 0, 0);
        tapLink(main, "/files/books/book-1.pdf", "4");
        Dialog lowSpace = await(ShadowDialog::getLatestDialog);
        assertEquals("Не хватает памяти для загрузки этого файла!", ((TextView) lowSpace.findViewById(android.R.id.message)).getText().toString());
        assertFalse(folder.exists());
        lowSpace.dismiss();

        ShadowStatFs.registerStats("/", 10000, 10000, 10000);
        // The metadata step fails for data-id 99. The app shows a toast and leaves no folder
        // behind.
        tapLink(main, "/files/books/book-1.pdf", "99");
        assertEquals("Проблема при загрузке файла", await(ShadowToast::getTextOfLatestToast));
        assertFalse(folder.exists());

        tapLink(main, "/files/books/book-1.pdf", null);
        // A normal download is counted once and brings its cover.
        assertTrue(await(() -> App.unviewed.get(DocumentType.Publications) == 1));
        assertTrue(new File(folder, "book-1.png").exists());
        WebView webView = (WebView) main.findViewById(R.id.webView);
        // Tapping a file that is already there asks whether to load it again before any script
        // answer is used.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, site.url() + "/files/books/book-1.pdf");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Файл уже загружен! Загрузить заново?", ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming empties the document's folder at once; the folder stays, with no entries.
        assertEquals(0, folder.list().length);
        // The id answer arrives only after confirmation, which starts the second download.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"4\"");
        // It lands again, and the progress poller stops while this activity is there.
        assertTrue(await(() -> App.unviewed.get(DocumentType.Publications) == 2));
        // The reloaded book is 8000 bytes again.
        assertEquals(8000, new File(folder, "book-1.pdf").length());
        assertTrue(await(() -> main.progressBar.getVisibility() == View.GONE));
    }
}
