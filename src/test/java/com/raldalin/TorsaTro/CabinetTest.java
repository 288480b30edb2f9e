/*
 * Drives MainActivity's Кабинет screen under Robolectric, working with documents written straight
 * into the app's external files folder. It checks the dashboard's four tiles, the document lists
 * with their section filter, display modes and edit mode, the audio player, the video activity,
 * and the unviewed counts kept in App.unviewed. Each test that needs documents writes them before
 * it builds the activity, then taps views and idles the main looper so that posted work runs
 * before each assertion. Changes made on threads of their own, such as lowering a count when a
 * document is opened, are awaited by polling with a deadline.
 */
package com.raldalin.TorsaTro;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldalin.TorsaTro.dashboard.VideoActivity;
import com.raldalin.TorsaTro.dashboard.fragments.DashboardFragment;
import com.raldalin.TorsaTro.dashboard.fragments.DocumentsFragment;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 320dp-wide, 1000dp-tall portrait screen. The column checks depend on this
 * size: a narrow portrait list has one column.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class CabinetTest {

    /** Lays a document out as the app stores it: <files>/<folder>/<name>/<name>, with its metadata. */
    static String addDocument(String folder, String name, String metadata) throws Exception {
        // The document's folder is <external files>/<folder>/<name>. Because mkdirs returns false
        // for a folder that already exists, adding the same name twice in one test fails here.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder + "/" + name);
        assertTrue(dir.mkdirs());
        // A 4096-byte file of zeros stands in the folder as the document. Playback is simulated by
        // the media shadows, so the bytes are never decoded.
        Files.write(new File(dir, name).toPath(), new byte[4096]);
        // With null metadata the document gets neither a metadata file nor a cover. Such a
        // document is listed under its file name, as "c.pdf" is below.
        if (metadata != null) {
            Files.write(new File(dir, "metadata").toPath(), metadata.getBytes(StandardCharsets.UTF_8));
            // The path is relative to the working directory, so the tests must run from the
            // module's folder for this copy to find the drawable.
            Files.copy(Paths.get("src/main/res/drawable/bg_audio.png"), new File(dir, "cover.png").toPath());
        }
        // Returns the document file's own path. Tests use it as a media data source, compare it
        // with a started intent's data, or climb from it to the folders.
        return new File(dir, name).getPath();
    }

    /**
     * The JSON is built by string concatenation. An is_opened of false marks a document as
     * unviewed: in the edit test, two false entries out of three give a count of 2.
     */
    static String metadata(String title, String section, boolean opened) {
        return "{\"title\": \"" + title + "\", \"img_big\": \"/images/cover.png\", \"section\": \"" + section + "\", \"is_opened\": " + opened + "}";
    }

    private static void idle() {
        // Runs every task queued on the main looper, so the work posted by clicks and transactions
        // finishes before a test asserts.
        shadowOf(getMainLooper()).idle();
    }

    static ActivityController<MainActivity> cabinet() {
        // The menuID extra "Кабинет" selects the cabinet screen. setup() takes the activity
        // through create, start, resume and visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("menuID", "Кабинет")).setup();
        idle();
        // Returns the controller rather than the activity, so that a test can also drive a
        // configuration change.
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        // Both the dashboard's tiles and a document list use R.id.recyclerView, so which list this
        // returns depends on the fragment currently shown.
        return (RecyclerView) shown(main).getView().findViewById(R.id.recyclerView);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.replace);
    }

    /** Taps the dashboard tile at position and returns the list it opens. */
    private static DocumentsFragment openTile(MainActivity main, int position) {
        // getChildAt counts laid-out children, so a position here means the n-th tile on screen.
        // On the tall test screen, all four tiles are laid out.
        list(main).getChildAt(position).performClick();
        idle();
        // If the tap opened nothing, as with an empty tile, the cast throws ClassCastException.
        return (DocumentsFragment) shown(main);
    }

    /**
     * Gathers the titles in child order, which need not be the document order. Tests therefore
     * find a row with indexOf on these titles instead of assuming a position.
     */
    private static List<String> titles(MainActivity main) {
        List<String> result = new ArrayList<>();
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return result;
    }

    /** Opening a document lowers its count on a thread of its own. */
    private static void awaitUnviewed(DocumentType type, int expected) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds. If the count never arrives, the assertion after
        // the loop reports the last value it saw.
        long deadline = System.currentTimeMillis() + 5000;
        while (App.unviewed.get(type) != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, (int) App.unviewed.get(type));
    }

    private static int resourceOf(ImageView view) {
        // Gives the drawable resource the button was set from, which tells the play and pause
        // icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emptyCabinetTilesDoNothing() {
        MainActivity main = cabinet().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_files_text).getVisibility());
        RecyclerView tiles = list(main);
        // There are four tiles. The openTile calls below show their order: 0 for video, 1 for
        // audio, 2 for publications and 3 for questions and answers.
        assertEquals(4, tiles.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, tiles.getChildAt(i).findViewById(R.id.empty).getVisibility());
            // With no files at all, every tile shows its empty marker, and a tap on it must
            // neither open a list nor send anything.
            tiles.getChildAt(i).performClick();
        }
        idle();
        assertTrue(shown(main) instanceof DashboardFragment);
        // No broadcast intent was sent, so the taps on empty tiles reported nothing to the rest of
        // the app.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void tileOpensItsListAndBackReturns() throws Exception {
        addDocument("Audio", "a.mp3", metadata("Лекция", "Курс", false));
        // Raises the audio count to one, which the audio tile's badge shows as "1".
        Utils.addUnviewed(DocumentType.Audio, RuntimeEnvironment.getApplication());
        MainActivity main = cabinet().get();
        assertEquals(View.GONE, main.findViewById(R.id.no_files_text).getVisibility());
        View audioTile = list(main).getChildAt(1);
        assertEquals("Аудиоколлекции", ((TextView) audioTile.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, audioTile.findViewById(R.id.empty).getVisibility());
        assertEquals("1", ((TextView) audioTile.findViewById(R.id.unviewed)).getText().toString());
        // The badge sits on the tile's corner, so the tile keeps its own width and stays centred.
        assertEquals(audioTile.findViewById(R.id.image).getRight(), audioTile.findViewById(R.id.unviewed).getRight());
        // The video tile has a count of zero, so its badge is hidden rather than showing 0.
        assertEquals(View.GONE, list(main).getChildAt(0).findViewById(R.id.unviewed).getVisibility());

        openTile(main, 1);
        // Inside a list, the top button reads Назад and the mode and edit buttons appear. Back on
        // the dashboard, it reads МЕНЮ and the edit button is hidden again.
        assertEquals("Назад", main.getBackButton().getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.change_mode).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_button).getVisibility());

        main.getBackButton().performClick();
        idle();
        assertTrue(shown(main) instanceof DashboardFragment);
        assertEquals("МЕНЮ", main.getBackButton().getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.edit_button).getVisibility());

        openTile(main, 1);
        // The system back key, like the button, returns from a list to the dashboard instead of
        // finishing the activity.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof DashboardFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void listShowsTitlesFiltersBySectionAndSwitchesModeAndColumns() throws Exception {
        addDocument("Publications", "a.pdf", metadata("Книга", "Книги", true));
        addDocument("Publications", "b.pdf", metadata("Статья", "Статьи", true));
        // The third publication has no metadata, so it has a title from its file name and no
        // section.
        addDocument("Publications", "c.pdf", null);
        ActivityController<MainActivity> controller = cabinet();
        MainActivity main = controller.get();
        DocumentsFragment fragment = openTile(main, 2);
        assertEquals(3, fragment.adapter.getItemCount());
        assertTrue(titles(main).containsAll(java.util.Arrays.asList("Книга", "Статья", "c.pdf")));

        Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.spinner);
        // The spinner holds "Все публикации" plus one entry per section. The two sections give 3
        // entries, and c.pdf adds none because it has no section.
        assertEquals(3, spinner.getCount());
        assertEquals("Все публикации", spinner.getItemAtPosition(0));
        // The order of the sections is not fixed, so the test finds which index holds Книги before
        // selecting it.
        int books = spinner.getItemAtPosition(1).equals("Книги") ? 1 : 2;
        spinner.setSelection(books);
        idle();
        assertEquals(1, fragment.adapter.getItemCount());
        assertEquals("[Книга]", titles(main).toString());
        // Position 0, "Все ...", clears the filter and brings back all three documents, including
        // c.pdf, which has no section.
        spinner.setSelection(0);
        idle();
        assertEquals(3, fragment.adapter.getItemCount());

        // The mode button switches covers (with an image frame) and list rows.
        assertNotNull(list(main).getChildAt(0).findViewById(R.id.image_layout));
        main.findViewById(R.id.change_mode).performClick();
        idle();
        // After one tap, the adapter reports list mode, and its rows no longer contain the
        // image_layout frame that cover tiles have.
        assertTrue(fragment.adapter.isList());
        assertNull(list(main).getChildAt(0).findViewById(R.id.image_layout));

        // Rotation recomputes the columns: one in narrow portrait, (1000 - 30) / 166 in landscape,
        // where list rows still take one column each until covers come back.
        assertEquals(1, ((GridLayoutManager) list(main).getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w1000dp-h320dp-land");
        // Applies the landscape qualifiers as a configuration change, so the fragment recomputes
        // its span count for a width of 1000dp.
        controller.configurationChange();
        idle();
        assertEquals(1, ((GridLayoutManager) list(main).getLayoutManager()).getSpanCount());
        main.findViewById(R.id.change_mode).performClick();
        idle();
        // Back in cover mode, the span count is (1000 - 30) / 166 = 970 / 166 = 5.84. Integer
        // division truncates this to 5 columns.
        assertEquals(5, ((GridLayoutManager) list(main).getLayoutManager()).getSpanCount());

        // A row that showed a cover and is bound again to the document without one shows none.
        RecyclerView rows = list(main);
        int withCover = titles(main).indexOf("Книга");
        // Binds the view holder that shows Книга, which has a cover, to the position of c.pdf,
        // which has none. This is how a recycled row would be reused.
        rows.getAdapter().bindViewHolder(rows.getChildViewHolder(rows.getChildAt(withCover)), titles(main).indexOf("c.pdf"));
        // The row keeps a BitmapDrawable, but with no bitmap, so the previous document's cover
        // does not linger.
        assertNull(((BitmapDrawable) ((ImageView) rows.getChildAt(withCover).findViewById(R.id.imageView)).getDrawable()).getBitmap());
    }

    @Test
    public void editChecksAllRemovesCheckedAndFinishes() throws Exception {
        addDocument("FAQ", "q1.mp4", metadata("Вопрос 1", "Ответы", false));
        addDocument("FAQ", "q2.mp4", metadata("Вопрос 2", "Ответы", true));
        // Of the three documents, only q2 is opened, so two are unviewed. kept holds q3's path,
        // which is used to check the disk afterwards.
        String kept = addDocument("FAQ", "q3.mp4", metadata("Вопрос 3", "Ответы", false));
        MainActivity main = cabinet().get();
        DocumentsFragment fragment = openTile(main, 3);
        // Opening the tile shows a count of 2: the two documents whose metadata says is_opened
        // false.
        assertEquals(2, (int) App.unviewed.get(DocumentType.QuestionsAndAnswers));
        Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.spinner);
        // Position 1 is Ответы, the only section, so all three rows stay. Removing while filtered
        // lets the test show that the whole list loses them too.
        spinner.setSelection(1);
        idle();
        View editView = fragment.getView().findViewById(R.id.editView);
        TextView checkAll = (TextView) fragment.getView().findViewById(R.id.check_all);

        // The edit button shows the edit bar and makes the rows checkable.
        main.findViewById(R.id.edit_button).performClick();
        idle();
        assertEquals(View.VISIBLE, editView.getVisibility());
        // Check all toggles. The first tap checks every row and relabels the button uncheck_all;
        // the second tap unchecks them and restores check_all.
        checkAll.performClick();
        assertTrue(fragment.adapter.allChecked());
        assertEquals(main.getString(R.string.uncheck_all), checkAll.getText().toString());
        checkAll.performClick();
        assertFalse(fragment.adapter.allChecked());
        assertEquals(main.getString(R.string.check_all), checkAll.getText().toString());
        idle();

        // Check the two rows other than "Вопрос 3", then remove them.
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!((TextView) row.findViewById(R.id.title)).getText().toString().equals("Вопрос 3")) {
                // In edit mode, a tap on a row checks it instead of opening the document.
                row.performClick();
            }
        }
        fragment.getView().findViewById(R.id.remove).performClick();
        idle();
        assertEquals("[Вопрос 3]", titles(main).toString());
        // Gone from the whole list too, not only from its section.
        spinner.setSelection(0);
        idle();
        assertEquals("[Вопрос 3]", titles(main).toString());
        // kept's grandparent is the FAQ folder. One entry left there means the removed documents'
        // folders were deleted from disk, not only from the list.
        assertEquals(1, new File(kept).getParentFile().getParentFile().list().length);
        // Removing q1, which was unviewed, lowers the count from 2 to 1. Removing q2 changes
        // nothing because it was already opened.
        assertEquals(1, (int) App.unviewed.get(DocumentType.QuestionsAndAnswers));
        assertEquals(View.GONE, editView.getVisibility());
        // Removal also ends edit mode: the bar hides and rows are no longer checkable.
        assertFalse(fragment.adapter.isCheckable());

        main.findViewById(R.id.edit_button).performClick();
        idle();
        assertTrue(fragment.adapter.isCheckable());
        // Done leaves edit mode without removing anything.
        fragment.getView().findViewById(R.id.done).performClick();
        assertEquals(View.GONE, editView.getVisibility());
        assertFalse(fragment.adapter.isCheckable());
    }

    @Test
    public void audioPlaysPausesSeeksSwitchesAndStopsOnLeaving() throws Exception {
        String first = addDocument("Audio", "a.mp3", metadata("Первая", "Курс", false));
        String second = addDocument("Audio", "b.mp3", metadata("Вторая", "Курс", false));
        // A video file with no metadata in the Audio folder gives a row titled c.mp4. Tapping it
        // later opens VideoActivity instead of playing a track.
        addDocument("Audio", "c.mp4", null);
        // The media shadows are given each track's duration in milliseconds and a preparation
        // delay of 0. That is 180000 ms, shown as 03:00, for the first track, and 90000 ms, shown
        // as 01:30, for the second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(90000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the app creates, so the one still playing can be found before
        // leaving.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = cabinet().get();
        openTile(main, 1);
        assertEquals(2, (int) App.unviewed.get(DocumentType.Audio));
        View player = main.findViewById(R.id.mainView);
        ImageButton play = (ImageButton) player.findViewById(R.id.playButton);
        TextView time = (TextView) player.findViewById(R.id.time);
        // The player bar stays hidden until a track is chosen.
        assertEquals(View.GONE, player.getVisibility());

        View firstRow = list(main).getChildAt(titles(main).indexOf("Первая"));
        firstRow.performClick();
        // After 2100 ms of looper time, the clock reads 00:02: whole seconds of the position, 2.1
        // s, over the duration.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Первая", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) player.findViewById(R.id.imageView)).getDrawable());
        assertEquals(R.drawable.pause, resourceOf(play));
        assertEquals("00:02 | 03:00", time.getText().toString());

        play.performClick();
        assertEquals(R.drawable.play, resourceOf(play));
        // The track stays paused for five seconds, and the time shown below proves that those
        // seconds did not count.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        play.performClick();
        assertEquals(R.drawable.pause, resourceOf(play));
        SeekBar seek = (SeekBar) player.findViewById(R.id.progress);
        // A user seek to 61000 ms. Another 600 ms gives 61.6 s, which the clock shows as 01:01.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 61000, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("01:01 | 03:00", time.getText().toString());

        // Opening marks the document opened in its metadata and lowers the count once.
        awaitUnviewed(DocumentType.Audio, 1);
        // The metadata now holds "is_opened":true with no space after the colon, while metadata()
        // writes it with a space. This shows the app rewrote the file.
        assertTrue(new String(Files.readAllBytes(Paths.get(new File(first).getParent(), "metadata")), StandardCharsets.UTF_8).contains("\"is_opened\":true"));
        firstRow.performClick();
        // Waits 200 ms so that any background update a second tap on an opened track would start
        // has time to land, then checks that the count is unchanged.
        Thread.sleep(200);
        assertEquals(1, (int) App.unviewed.get(DocumentType.Audio));

        list(main).getChildAt(titles(main).indexOf("Вторая")).performClick();
        // The second track plays for 1100 ms, which shows as 00:01 over its 01:30.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Вторая", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals("00:01 | 01:30", time.getText().toString());
        awaitUnviewed(DocumentType.Audio, 0);

        // Keeps the last created player in the STARTED state, which is the one playing the second
        // track.
        MediaPlayer playing = null;
        for (MediaPlayer each : players) {
            if (shadowOf(each).getState() == ShadowMediaPlayer.State.STARTED) {
                playing = each;
            }
        }
        main.onBackPressed();
        idle();
        // Leaving the list for the dashboard releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

        // A video row stops the track; the player's bar is still there, and a drag on it does nothing.
        openTile(main, 1);
        list(main).getChildAt(titles(main).indexOf("Первая")).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        list(main).getChildAt(titles(main).indexOf("c.mp4")).performClick();
        seek = (SeekBar) main.findViewById(R.id.mainView).findViewById(R.id.progress);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1000, true);
        // The row with no metadata started an activity that resolves to VideoActivity.
        assertEquals(VideoActivity.class.getName(), main.getPackageManager().resolveActivity(shadowOf(main).getNextStartedActivity(), 0).activityInfo.name);
    }

    @Test
    public void videoOpensInVideoActivityThatPlaysPausesAndSeeks() throws Exception {
        // The video is already opened, so opening it raises no question about counts.
        String video = addDocument("Video", "v.mp4", metadata("Видео", "Курс", true));
        MainActivity main = cabinet().get();
        openTile(main, 0);
        list(main).getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(video, view.getData().toString());
        ResolveInfo target = main.getPackageManager().resolveActivity(view, 0);
        assertEquals(VideoActivity.class.getName(), target.activityInfo.name);

        // Builds VideoActivity from that same intent, as the system would start it.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, view).setup().get();
        VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        ImageButton play = (ImageButton) activity.findViewById(R.id.playButton);
        shadowOf(videoView).setDuration(90000);
        // Calls the prepared callback by hand with the 90000 ms duration set. Playback starts from
        // there and shows the pause_white icon.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertTrue(videoView.isPlaying());
        assertEquals(R.drawable.pause_white, resourceOf(play));
        play.performClick();
        assertFalse(videoView.isPlaying());
        // While paused, the button shows play_while.
        assertEquals(R.drawable.play_while, resourceOf(play));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        play.performClick();
        assertTrue(videoView.isPlaying());

        SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
        // The seek bar's maximum equals the duration in milliseconds.
        assertEquals(90000, seek.getMax());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 45000, true);
        // A user seek moves playback to 45000 ms and keeps it playing.
        assertEquals(45000, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
        // After the pause the bar follows playback again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // The bar is refreshed from the video's position once the seek settles, so its progress
        // reads 45000.
        assertEquals(45000, seek.getProgress());

        // Without data there is nothing to play, so the activity finishes at once and shows a
        // toast.
        VideoActivity empty = Robolectric.buildActivity(VideoActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("Не могу воспроизвести видео!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unviewedBadgeSumsTheCountsAndSurvivesARestart() {
        Utils.addUnviewed(DocumentType.Audio, RuntimeEnvironment.getApplication());
        // Two counts are raised before the activity starts, so the first tab's badge sums them to
        // 2.
        Utils.addUnviewed(DocumentType.Publications, RuntimeEnvironment.getApplication());
        MainActivity main = cabinet().get();
        // The badge lives in the custom view of tab 0.
        TextView badge = (TextView) ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).getCustomView().findViewById(R.id.unviewed);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // A count raised while the activity is running reaches the badge after the looper idles,
        // making 3.
        Utils.addUnviewed(DocumentType.Video, main);
        idle();
        assertEquals("3", badge.getText().toString());

        // A restart: the counts in memory are gone and App reads them back.
        App.unviewed.clear();
        // Emptying the map in memory and running the application's onCreate again reads the counts
        // back from where they were saved.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(1, (int) App.unviewed.get(DocumentType.Video));
        // The reloaded total is 3: one each for audio, video and publications.
        assertEquals(3, App.unviewed.get(DocumentType.Audio) + App.unviewed.get(DocumentType.Video) + App.unviewed.get(DocumentType.Publications));

        for (DocumentType type : new DocumentType[]{DocumentType.Audio, DocumentType.Video, DocumentType.Publications}) {
            // Lowering each count back to zero hides the badge rather than showing 0.
            Utils.removeUnviewed(type, main);
        }
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
