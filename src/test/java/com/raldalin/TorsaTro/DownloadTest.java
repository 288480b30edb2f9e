package com.raldalin.TorsaTro;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.raldalin.stubs.StandInDownloadManager;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.UrlID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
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
        site = LecturerSite.start(0);
        UrlID.baseUrl = site.url();
        UrlID.metaData = site.url() + "/include/app/file_stat.php";
        ShadowStatFs.registerStats("/", 10000, 10000, 10000);
        StandInDownloadManager.reset();
    }

    @After
    public void stopTheSite() {
        site.stop();
    }

    /** Idles the main looper until what is asked for is there (work runs on threads of its own). */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            T value = what.get();
            if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > deadline) {
                return value;
            }
            Thread.sleep(20);
        }
    }

    private MainActivity section(String menuID) {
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
        web.getWebViewClient().shouldOverrideUrlLoading(webView, site.url() + file);
        assertTrue(web.getLastEvaluatedJavascript().contains("a[href*=\"" + file + "\"]"));
        if (dataId == null) {
            try (InputStream page = new URL(web.getLastLoadedUrl()).openStream()) {
                Matcher link = Pattern.compile("href=\"" + Pattern.quote(file) + "\" data-id=\"(\\d+)\"")
                        .matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
                assertTrue(link.find());
                dataId = link.group(1);
            }
        }
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + dataId + "\"");
    }

    private static TextView badge(MainActivity main) {
        return (TextView) ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).getCustomView().findViewById(R.id.unviewed);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadThroughDownloadServiceShowsInTheCabinet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        MainActivity main = section("Аудиоколлекции");
        tapLink(main, "/files/audio/lecture-1.mp3", null);
        Intent start = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        File folder = new File(app.getFilesDir(), "Audio/lecture-1.mp3");
        assertTrue(read(new File(folder, "metadata")).contains("\"is_opened\":false"));
        assertTrue(read(new File(folder, "metadata")).contains("Лекция о смысле жизни"));
        assertTrue(new File(folder, "lecture-1.png").length() > 0);

        // The first tab's bar, recording that the transfer showed it.
        final boolean[] barShown = {false};
        main.progressBar = new ProgressBar(main) {
            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                barShown[0] |= visibility == View.VISIBLE;
            }
        };
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(137);
        assertEquals("Осталось загрузить 1 файл", notification.extras.getString(Notification.EXTRA_TEXT));
        await(() -> shadowOf(service.get()).isForegroundStopped());
        assertEquals(24000, new File(folder, "lecture-1.mp3").length());
        assertEquals(1, (int) App.unviewed.get(DocumentType.Audio));
        assertTrue(barShown[0]);
        assertEquals(View.GONE, main.progressBar.getVisibility());
        assertEquals("1", badge(main).getText().toString());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        View row = ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals("Лекция о смысле жизни", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void downloadManagerRequestIsCountedByDownloadReceiver() throws Exception {
        MainActivity main = section("Видеоколлекции");
        tapLink(main, "/files/video/lecture-3.mp4", null);
        StandInDownloadManager.Download download = await(() -> StandInDownloadManager.downloads().isEmpty() ? null : StandInDownloadManager.downloads().get(0));
        assertEquals("Видеолекция о дружбе", shadowOf(download.request).getTitle().toString());
        assertEquals(site.url() + "/files/video/lecture-3.mp4", shadowOf(download.request).getUri().toString());
        assertEquals(new File(app.getExternalFilesDir(null), "Video/lecture-3.mp4/lecture-3.mp4").getPath(), shadowOf(download.request).getDestination().getPath());
        assertEquals(0, (int) App.unviewed.get(DocumentType.Video));

        // The device finishes the transfer and says so.
        download.status = DownloadManager.STATUS_SUCCESSFUL;
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, (int) App.unviewed.get(DocumentType.Video));
        assertEquals("1", badge(main).getText().toString());
        // The progress poller sees nothing pending any more and hides the bar.
        assertTrue(await(() -> main.progressBar.getVisibility() == View.GONE));
    }

    @Test
    public void lowSpaceRepeatedDownloadAndFailedMetadataAreReported() throws Exception {
        MainActivity main = section("Публикации");
        File folder = new File(app.getExternalFilesDir(null), "Publications/book-1.pdf");

        ShadowStatFs.registerStats("/", 10000, 0, 0);
        tapLink(main, "/files/books/book-1.pdf", "4");
        Dialog lowSpace = await(ShadowDialog::getLatestDialog);
        assertEquals("Не хватает памяти для загрузки этого файла!", ((TextView) lowSpace.findViewById(android.R.id.message)).getText().toString());
        assertFalse(folder.exists());
        lowSpace.dismiss();

        ShadowStatFs.registerStats("/", 10000, 10000, 10000);
        tapLink(main, "/files/books/book-1.pdf", "99");
        assertEquals("Проблема при загрузке файла", await(ShadowToast::getTextOfLatestToast));
        assertFalse(folder.exists());

        tapLink(main, "/files/books/book-1.pdf", null);
        await(() -> StandInDownloadManager.downloads().size() == 1);
        assertTrue(new File(folder, "book-1.png").exists());
        WebView webView = (WebView) main.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, site.url() + "/files/books/book-1.pdf");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Файл уже загружен! Загрузить заново?", ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, folder.list().length);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"4\"");
        assertTrue(await(() -> StandInDownloadManager.downloads().size() == 2));
        // Both finish, so the progress poller stops while this activity is there.
        for (StandInDownloadManager.Download download : StandInDownloadManager.downloads()) {
            download.status = DownloadManager.STATUS_SUCCESSFUL;
        }
        assertTrue(await(() -> main.progressBar.getVisibility() == View.GONE));
    }
}
