/*
 * Drives MainActivity along the paths a user takes. fromMenu opens a section by tapping a
 * FirstMenuActivity button, and the helpers read back the WebView's shadow, the fragment in the
 * replace container, the toolbar title, the highlighted tabs and the search item. The tests check
 * section URLs, tab switching, Windows-1251 search, offline pages and refresh, state restore, Back
 * handling and fullscreen video. Network state sits in the ConnectivityManager shadow, so
 * setConnected must run before the step whose outcome depends on it.
 */
package com.raldalin.TorsaTro;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldalin.TorsaTro.dashboard.fragments.DashboardFragment;
import com.raldalin.TorsaTro.dashboard.fragments.DocumentsFragment;
import com.raldalin.TorsaTro.fragments.AboutFragment;
import com.raldalin.TorsaTro.fragments.WebViewFragment;
import com.raldalin.utils.MySwipeRefreshLayout;
import com.raldalin.utils.UrlID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Taps the main menu's button at position, as a user would, and opens what it starts. */
    private static ActivityController<MainActivity> fromMenu(int position) {
        FirstMenuActivity menu = Robolectric.buildActivity(FirstMenuActivity.class).setup().get();
        // Idling lets the RecyclerView lay out its rows, so the row at position exists as a child
        // before it is clicked.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = (RecyclerView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        list.getChildAt(position).performClick();
        // The started intent carries the menu's menuID extra, so MainActivity gets exactly what
        // the menu sent; setup runs create through resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        // A second idle runs the work queued while MainActivity started, so callers inspect a
        // settled screen.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * The shadow of the activity's WebView exposes the last loaded URL, injected history, and the
     * goBack and reload counts the tests read.
     */
    private static ShadowWebView web(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView));
    }

    /**
     * Reads the fragment now in R.id.replace, the container where sections, Кабинет and About are
     * swapped in.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.replace);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    /** The tabs whose title is drawn in the highlight colour. */
    private static String highlighted(MainActivity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        int blue = main.getResources().getColor(R.color.blue);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.title)).getCurrentTextColor() == blue) {
                result.append(i);
            }
        }
        return result.toString();
    }

    private static void selectTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        // Idling after select lets work queued by the selection run before the fragment, title or
        // URL is read.
        shadowOf(getMainLooper()).idle();
    }

    private static MenuItem searchItem(MainActivity main) {
        // Returns null when the current toolbar menu has no search item, as in Кабинет.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself offline; a connected Wi-Fi NetworkInfo makes
        // it online.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void eachMenuButtonOpensItsSection() {
        // Menu positions 0 to 4 map by index to these paths and highlights. Position 0, the
        // biography page, highlights no tab, while positions 1 to 4 highlight the tab of the same
        // number.
        String[] paths = {"/biography/", "/video/", "/audio/", "/books-and-publications/", "/faq/"};
        String[] highlights = {"", "1", "2", "3", "4"};
        for (int i = 0; i < paths.length; i++) {
            MainActivity main = fromMenu(i).get();
            assertFalse(main.isFinishing());
            assertTrue(shown(main) instanceof WebViewFragment);
            assertEquals(UrlID.baseUrl + paths[i], web(main).getLastLoadedUrl());
            assertEquals(highlights[i], highlighted(main));
        }
        // Position 5 opens Кабинет, a DashboardFragment in tab 0, instead of a web page.
        MainActivity cabinet = fromMenu(5).get();
        assertTrue(shown(cabinet) instanceof DashboardFragment);
        assertEquals("Кабинет", title(cabinet));
        assertEquals("0", highlighted(cabinet));

        // An intent without the menuID extra makes MainActivity finish at once and show the
        // "Проблема" toast.
        MainActivity noSection = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertTrue(noSection.isFinishing());
        assertEquals("Проблема", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsSwitchSectionsInOneWebViewFragment() {
        MainActivity main = fromMenu(1).get();
        // Kept so later steps can check that web sections reuse this very fragment instance
        // instead of replacing it.
        Fragment web = shown(main);
        assertEquals("Видеоколлекции", title(main));

        selectTab(main, 2);
        assertSame(web, shown(main));
        assertEquals(UrlID.baseUrl + "/audio/", web(main).getLastLoadedUrl());
        assertEquals("Аудиолекции", title(main));
        assertEquals("2", highlighted(main));

        // Tab 0 swaps in the dashboard and takes the search item out of the toolbar.
        selectTab(main, 0);
        assertTrue(shown(main) instanceof DashboardFragment);
        assertEquals("Кабинет", title(main));
        assertNull(searchItem(main));

        // Returning to a web tab reattaches the same fragment held before the dashboard, and the
        // search item comes back.
        selectTab(main, 3);
        assertSame(web, shown(main));
        assertEquals(UrlID.baseUrl + "/books-and-publications/", web(main).getLastLoadedUrl());
        assertEquals("Публикации", title(main));
        assertTrue(searchItem(main) != null);

        selectTab(main, 6);
        assertTrue(shown(main) instanceof AboutFragment);
        assertEquals("О приложении", title(main));

        // Tab 5 only starts an ACTION_VIEW intent for the site; title and fragment stay as they
        // were on About.
        selectTab(main, 5);
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://lectures.example", site.getDataString());
        assertEquals("О приложении", title(main));
        assertTrue(shown(main) instanceof AboutFragment);
    }

    @Test
    public void searchLoadsTheQueryInWindows1251() {
        MainActivity main = fromMenu(2).get();
        MenuItem item = searchItem(main);
        ((SearchView) item.getActionView()).setQuery("Бог и мир", true);
        // The query's Cyrillic letters become their Windows-1251 byte values, percent-encoded, and
        // spaces become '+'.
        assertEquals("http://lectures.example/search/?q=%C1%EE%E3+%E8+%EC%E8%F0", web(main).getLastLoadedUrl());
    }

    @Test
    public void offlinePageRefreshesOnceConnected() throws Exception {
        // Going offline before the section opens makes its first load the bundled NoSignal page.
        setConnected(false);
        MainActivity main = fromMenu(2).get();
        WebViewFragment fragment = (WebViewFragment) shown(main);
        assertEquals("file:///android_asset/html/NoSignal.html", web(main).getLastLoadedUrl());

        // The offline page's button calls refresh.performClick().
        Object refresh = web(main).getJavascriptInterface("refresh");
        // setAccessible lets invoke succeed even when the interface object's class is not public.
        Method performClick = refresh.getClass().getMethod("performClick");
        performClick.setAccessible(true);
        performClick.invoke(refresh);
        shadowOf(getMainLooper()).idle();
        // While still offline, the tap keeps the NoSignal page instead of loading the section.
        assertEquals("file:///android_asset/html/NoSignal.html", web(main).getLastLoadedUrl());

        // Once connected, the same tap loads the section's own page.
        setConnected(true);
        performClick.invoke(refresh);
        shadowOf(getMainLooper()).idle();
        assertEquals(UrlID.baseUrl + "/audio/", web(main).getLastLoadedUrl());

        // Pull to refresh: the offline page loads the section, a section page reloads.
        web(main).pushEntryToHistory("file:///android_asset/html/NoSignal.html");
        // Pushing NoSignal to history makes it the current URL, so refresh loads the section URL
        // instead of reloading the offline page.
        fragment.onRefresh();
        assertEquals(UrlID.baseUrl + "/audio/", web(main).getLastLoadedUrl());
        web(main).pushEntryToHistory(UrlID.baseUrl + "/audio/");
        // With the section page current, refresh calls reload once, which the shadow counts.
        fragment.onRefresh();
        assertEquals(1, web(main).getReloadInvocations());
        setConnected(false);
        // Offline, refresh falls back to the NoSignal page whatever page is current.
        fragment.onRefresh();
        assertEquals("file:///android_asset/html/NoSignal.html", web(main).getLastLoadedUrl());

        // The refresh may start only when the page is scrolled to the top.
        MySwipeRefreshLayout swipe = (MySwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        // Any positive scroll means the WebView can still scroll up, which keeps the swipe from
        // starting.
        main.findViewById(R.id.webView).setScrollY(200);
        assertTrue(swipe.canChildScrollUp());
        main.findViewById(R.id.webView).setScrollY(0);
        assertFalse(swipe.canChildScrollUp());

        // A host that can't be found shows the offline page only when it is the page's own, not an
        // image's or a script's.
        setConnected(true);
        performClick.invoke(refresh);
        shadowOf(getMainLooper()).idle();
        WebView webView = (WebView) main.findViewById(R.id.webView);
        // Both calls pass the same image URL and host-lookup error, and only isForMainFrame
        // differs, so that flag alone decides.
        web(main).getWebViewClient().onReceivedError(webView, request(false), hostNotFound());
        assertEquals(UrlID.baseUrl + "/audio/", web(main).getLastLoadedUrl());
        web(main).getWebViewClient().onReceivedError(webView, request(true), hostNotFound());
        assertEquals("file:///android_asset/html/NoSignal.html", web(main).getLastLoadedUrl());
    }

    /**
     * Builds a request for an image under the base URL; every method returns a fixed value except
     * isForMainFrame.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(UrlID.baseUrl + "/images/a.png"); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Builds an error with WebViewClient.ERROR_HOST_LOOKUP, the code for a host name that can't be
     * resolved.
     */
    private static WebResourceError hostNotFound() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host not found"; }
        };
    }

    @Test
    public void recreatedSectionLoadsItsOwnPage() {
        ActivityController<MainActivity> first = fromMenu(2);
        // The Bundle receives the state the first instance saves, fragments included, which create
        // then restores from.
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        // The system brings the section back, with its fragment, from the saved state.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, first.getIntent()).create(saved);
        List<String> loaded = new ArrayList<>();
        // Registered after create but before start, so the views built for restored fragments in
        // the later lifecycle steps are recorded. Passing false leaves child fragment managers
        // unwatched.
        again.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                loaded.add(shadowOf((WebView) v.findViewById(R.id.webView)).getLastLoadedUrl());
            }
        }, false);
        again.start().postCreate(saved).resume().visible();
        shadowOf(getMainLooper()).idle();
        // The non-empty check stops the loop below from passing vacuously; every recorded load
        // must be the audio section page.
        assertFalse(loaded.isEmpty());
        for (String url : loaded) {
            assertEquals(UrlID.baseUrl + "/audio/", url);
        }
    }

    @Test
    public void backWalksTheSectionHistoryThenCloses() {
        MainActivity main = fromMenu(1).get();
        // With two pages of the section in history, Back walks to the earlier one through goBack
        // and the activity stays open.
        web(main).pushEntryToHistory(UrlID.baseUrl + "/video/");
        web(main).pushEntryToHistory(UrlID.baseUrl + "/video/lecture-1/");
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A previous page outside the section is not walked back to.
        MainActivity other = fromMenu(1).get();
        // Here the earlier entry is the faq page, outside the video section, so Back skips goBack
        // and finishes.
        web(other).pushEntryToHistory(UrlID.baseUrl + "/faq/");
        web(other).pushEntryToHistory(UrlID.baseUrl + "/video/");
        other.onBackPressed();
        assertEquals(0, web(other).getGoBackInvocations());
        assertTrue(other.isFinishing());

        // In Кабинет Back pops an opened list first.
        MainActivity cabinet = fromMenu(5).get();
        // This broadcast makes Кабинет show a DocumentsFragment over the dashboard, which the
        // first Back pops.
        cabinet.sendBroadcast(new Intent("action_show_audio"));
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(cabinet) instanceof DocumentsFragment);
        cabinet.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(cabinet) instanceof DashboardFragment);
        assertFalse(cabinet.isFinishing());
        cabinet.onBackPressed();
        assertTrue(cabinet.isFinishing());
    }

    @Test
    public void fullscreenWebVideoHidesTheBarsUntilHiddenOrStopped() {
        ActivityController<MainActivity> controller = fromMenu(1);
        MainActivity main = controller.get();
        FrameLayout container = (FrameLayout) main.findViewById(R.id.customViewContainer);
        // The one-element array lets the lambda count calls, since locals captured by a lambda
        // must be effectively final.
        final int[] hidden = {0};
        View video = new View(main);
        // The lambda serves as the CustomViewCallback, so hidden counts how often the activity
        // ends fullscreen through it.
        web(main).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.GONE, main.findViewById(R.id.appBarLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tabs_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));

        // Back in fullscreen leaves fullscreen instead of closing: the callback runs once, the
        // bars return and the container empties.
        main.onBackPressed();
        assertEquals(1, hidden[0]);
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.appBarLayout).getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        web(main).getWebChromeClient().onShowCustomView(new View(main), () -> hidden[0]++);
        // Pausing and stopping also ends fullscreen, so the count reaches 2 and the tabs are
        // visible again.
        controller.pause().stop();
        assertEquals(2, hidden[0]);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs_layout).getVisibility());
    }
}
