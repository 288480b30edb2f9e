/*
 * Top-level screen that switches its shared fragment container between a dashboard, an about page
 * and one WebViewFragment whose document type changes with the selected tab. The current section
 * is kept as the string typeString. It is saved across recreation and decides which fragment swaps
 * happen, what the back key does and whether the search menu appears. A static instance reference
 * and a static poller thread push DownloadManager progress into the progress bar on the first tab.
 * The back button's "МЕНЮ" label marks the top level, and the edit, change-mode and rotation
 * events reach other components only as broadcasts.
 */
package com.raldalin.TorsaTro;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldalin.TorsaTro.dashboard.fragments.DashboardFragment;
import com.raldalin.TorsaTro.fragments.AboutFragment;
import com.raldalin.TorsaTro.fragments.WebViewFragment;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public AppBarLayout appBarLayout;
    public RelativeLayout tabsLayout;
    public View topBar;
    /**
     * Title of the section on screen, compared against DocumentType titles in the tab listener,
     * onBackPressed and onCreateOptionsMenu; tab selection rewrites it, so onSaveInstanceState
     * stores the last chosen section rather than the launch extra.
     */
    private String typeString;
    private TextView title;
    TabLayout tabLayout;
    private DashboardFragment dashboardFragment;
    public FrameLayout customViewContainer;
    private Button backButton;
    ImageButton changeMode, editButton;
    /**
     * Toggles between mode_covers and mode_list on each change-mode press; it starts at
     * mode_covers, so the first press shows mode_list.
     */
    private int currentChangeModeResource = R.drawable.mode_covers;

    /**
     * Set in onCreate and cleared in onDestroy; the static poller reads it to find a screen to
     * draw on.
     */
    public static MainActivity instance = null;
    private SearchView searchView;
    /**
     * Assigned only when addTabWithTitleAndIcon builds tab 0, so it stays null until
     * initNavigation has run.
     */
    public ProgressBar progressBar;
    public static boolean updateProgressThreadIsStarted = false;

    private static Thread updateProgressThread;

    /**
     * Shows the text in the custom title view instead of the framework's action bar title.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * One WebViewFragment reused by all web tabs, which call setType on it instead of creating new
     * fragments; Downloads and About still create it so later tab switches have it ready.
     */
    WebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        tabsLayout = (RelativeLayout) findViewById(R.id.tabs_layout);
        topBar = findViewById(R.id.topBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A saved "type" wins over the intent extra, so a recreated screen reopens the section
        // last picked by tab rather than the one it was launched with.
        if (savedInstanceState != null) {
            typeString = savedInstanceState.getString("type");
        }

        if (typeString == null) {
            Intent i = getIntent();
            // Without a "menuID" extra there is no section to show, so the screen closes before
            // any view setup that depends on typeString.
            if (!i.hasExtra("menuID")) {
                Toast.makeText(this, "Проблема", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else typeString = i.getStringExtra("menuID");
        }

        // An unknown name also closes the screen, which keeps the null checks below from being the
        // only guard.
        DocumentType type = DocumentType.getDocumentTypeFromName(typeString);
        if (type == null) {
            finish();
            return;
        }

        // The field is always null here because each new activity instance starts with it unset,
        // so one of the three branches always runs.
        if (fragment == null) {
            // Downloads shows the dashboard while an Audio web fragment is held back for when the
            // user moves to a web tab.
            if (type == DocumentType.Downloads) {
                fragment = WebViewFragment.instance(DocumentType.Audio);
                dashboardFragment = new DashboardFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.replace, dashboardFragment).commit();
            } else if (type == DocumentType.About) {
                fragment = WebViewFragment.instance(DocumentType.Audio);
                getSupportFragmentManager().beginTransaction().replace(R.id.replace, new AboutFragment()).commit();
            } else {
                fragment = WebViewFragment.instance(type);
                getSupportFragmentManager().beginTransaction().replace(R.id.replace, fragment).commit();
            }
        }
        title = (TextView) findViewById(R.id.title);
        // The raw typeString is shown as the title until a tab selection replaces it with a
        // DocumentType title.
        setTitle(typeString);
        backButton = (Button) findViewById(R.id.back);
        assert backButton != null;
        backButton.setOnClickListener(this);
        changeMode = (ImageButton) findViewById(R.id.change_mode);
        assert changeMode != null;
        changeMode.setOnClickListener(this);
        editButton = (ImageButton) findViewById(R.id.edit_button);
        assert editButton != null;
        editButton.setOnClickListener(this);
        initNavigation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Utils.saveUnviewed gets the activity before the static reference is cleared.
        Utils.saveUnviewed(this);
        instance = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", typeString);
    }

    /**
     * Starts at most one poller at a time: the static field is non-null while a thread runs and is
     * reset to null when it exits, so a later call can start a fresh one.
     */
    public static void startUpdateThread() {
        if (updateProgressThread == null) {
            updateProgressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DownloadManager downloadManager = (DownloadManager) App.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    while (true) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        // The two statuses are OR-ed into one filter, so the query returns
                        // downloads that are either waiting or in progress.
                        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
                        Cursor cursor = downloadManager.query(q);
                        // instance is null between one screen's onDestroy and the next one's
                        // onCreate; the poller goes on and shows the progress on the screen there is.
                        final MainActivity activity = instance;
                        // An empty result means nothing is pending or running; the bar is hidden
                        // and the thread ends instead of sleeping again.
                        if (!cursor.moveToFirst()) {
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.progressBar.setVisibility(View.GONE);
                                }
                            });
                            cursor.close();
                            // Clearing the field before returning lets the next startUpdateThread
                            // call create a new poller.
                            updateProgressThread = null;
                            return;
                        }
                        long total_downloaded = 0, total = 0;
                        do {
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            total_downloaded += bytes_downloaded;
                            total += bytes_total;
                        } while (cursor.moveToNext());
                        // Progress is for all active downloads together, not for one of them: with
                        // 30 of 100 and 20 of 100 bytes, 100 × 50 / 200 gives 25.0, and the bar is
                        // set to 25.
                        final double dl_progress = (double) (100l * total_downloaded) / total;

                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.progressBar.setVisibility(View.VISIBLE);
                                activity.progressBar.setProgress((int) dl_progress);
                            }
                        });
                        cursor.close();
                        try {
                            // Polls about once a second; an interrupt only prints its stack trace
                            // and the loop goes on.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            updateProgressThread.start();
        }
    }

    /**
     * Inflates a custom tab view with icon and title and inserts it at the given index; index 0
     * also gets the unviewed badge and supplies the shared progressBar.
     */
    private TabLayout.Tab addTabWithTitleAndIcon(TabLayout tabLayout, String title, int res, int position) {
        TabLayout.Tab tab = tabLayout.newTab();
        View v = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView image = (ImageView) v.findViewById(R.id.icon);
        image.setImageResource(res);
        TextView text = (TextView) v.findViewById(R.id.title);
        text.setText(title);
        tab.setCustomView(v);
        tabLayout.addTab(tab, position);
        TextView count = (TextView) v.findViewById(R.id.unviewed);
        // The badge on tab 0 sums App.unviewed over DocumentType.typesForDownload: counts 2, 0 and
        // 3 show "5", and a sum of 0 hides the badge.
        if (position == 0) {
            int total = 0;
            for (DocumentType documentType : DocumentType.typesForDownload) {
                total += App.unviewed.get(documentType);
            }
            count.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
            String totalString = "" + total;
            count.setText(totalString);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
        }
        return tab;
    }

    /**
     * Colours both the icon and the label of a custom tab view with either the blue or the
     * tabBarNormal colour; tabs without a custom view are left unchanged.
     */
    private void setHighlighted(TabLayout.Tab tab, boolean highlighted) {
        View v = tab.getCustomView();
        if (v != null) {
            ImageView image = (ImageView) v.findViewById(R.id.icon);
            Drawable d = image.getDrawable();
            int iColor = highlighted ? ResourcesCompat.getColor(getResources(), R.color.blue, getTheme()) : ResourcesCompat.getColor(getResources(), R.color.tabBarNormal, getTheme());

            // The masked channels are brought down by integer division, for example a red byte of
            // 0x80 gives 0x800000 / 0xFFFF = 128, because the colour matrix takes its constant
            // offsets on a 0–255 scale.
            int red = (iColor & 0xFF0000) / 0xFFFF;
            int green = (iColor & 0xFF00) / 0xFF;
            int blue = iColor & 0xFF;

            // tint the icon with the chosen color, keeping its alpha
            float[] matrix = {0, 0, 0, 0, red
                    , 0, 0, 0, 0, green
                    , 0, 0, 0, 0, blue
                    , 0, 0, 0, 1, 0};

            ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
            d.setColorFilter(colorFilter);

            TextView text = (TextView) v.findViewById(R.id.title);
            text.setTextColor(highlighted ? ResourcesCompat.getColor(getResources(), R.color.blue, getTheme()) : ResourcesCompat.getColor(getResources(), R.color.tabBarNormal, getTheme()));
            tab.setCustomView(v);
        }
    }

    /**
     * Builds seven tabs in a fixed order whose index matches DocumentType.getPosition(), selects
     * the one for the current section and only then adds the selection listener, so this first
     * selection does not swap fragments.
     */
    private void initNavigation() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        assert tabLayout != null;
        DocumentType type = DocumentType.getDocumentTypeFromName(typeString);
        TabLayout.Tab current = addTabWithTitleAndIcon(tabLayout, "Кабинет", R.drawable.tabbar_downloads, 0);
        if (type != null && type.getPosition() == 0) {
            current.select();
            setHighlighted(current, true);
        } else {
            setHighlighted(current, false);
        }

        current = addTabWithTitleAndIcon(tabLayout, "Видеолекции", R.drawable.tabbar_video, 1);
        if (type != null && type.getPosition() == 1) {
            current.select();
            setHighlighted(current, true);
        } else {
            setHighlighted(current, false);
        }

        current = addTabWithTitleAndIcon(tabLayout, "Аудиолекции", R.drawable.tabbar_audio, 2);
        if (type != null && type.getPosition() == 2) {
            current.select();
            setHighlighted(current, true);
        } else {
            setHighlighted(current, false);
        }

        current = addTabWithTitleAndIcon(tabLayout, "Публикации", R.drawable.tabbar_articles, 3);
        if (type != null && type.getPosition() == 3) {
            current.select();
            setHighlighted(current, true);
        } else {
            setHighlighted(current, false);
        }

        current = addTabWithTitleAndIcon(tabLayout, "Вопросы и Ответы", R.drawable.tabbar_qna, 4);
        if (type != null && type.getPosition() == 4) {
            current.select();
            setHighlighted(current, true);
        } else {
            setHighlighted(current, false);
        }

        // The site tab is never pre-selected or highlighted because it only opens an external
        // link.
        addTabWithTitleAndIcon(tabLayout, "На сайт", R.drawable.tabbar_website, 5);

        current = addTabWithTitleAndIcon(tabLayout, "О приложении", R.drawable.tabbar_about, 6);
        if (type != null && type.getPosition() == 6) {
            current.select();
            setHighlighted(current, true);
        } else {
            setHighlighted(current, false);
        }

        // The arrow buttons scroll the tab strip directly; child 0 of the TabLayout is the strip
        // that holds the tab views.
        findViewById(R.id.to_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                // The first tab's left edge minus two tab widths is negative, and the scroll view
                // clamps it to its start.
                int left = v.getLeft() - 2 * v.getWidth();
                tabLayout.scrollTo(left, 0);
            }
        });
        findViewById(R.id.to_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls so the right edge of the third tab becomes the left edge of the visible
                // strip.
                View v = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
                int right = v.getRight();
                tabLayout.scrollTo(right, 0);
            }
        });

        tabLayout.setTabTextColors(ResourcesCompat.getColor(getResources(), R.color.tabBarNormal, getTheme()), ResourcesCompat.getColor(getResources(), R.color.blue, getTheme()));
        // On each new tab this listener hides the mode and edit buttons, swaps or retypes the
        // container's fragment, updates typeString and the title, and rebuilds the options menu.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // These buttons belong to nested dashboard screens; a tab change leaves those
                // screens, so the buttons are hidden first.
                changeMode.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);

                // Leaving Downloads or About for a section (not for the site tab, which keeps the
                // current one) puts the shared WebViewFragment back into the container. The web
                // tabs below then only change its type.
                if (!typeString.equals(DocumentType.Downloads.getTitle()) && !typeString.equals(DocumentType.About.getTitle()))
                    backButton.setText("МЕНЮ");
                else if (tab.getPosition() != 5) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.replace, fragment).commit();
                }

                // A fresh dashboard is created on every selection but committed only for tab 0;
                // the field is what onConfigurationChanged refreshes.
                dashboardFragment = new DashboardFragment();
                switch (tab.getPosition()) {
                    case 0: {
                        getSupportFragmentManager().beginTransaction().replace(R.id.replace, dashboardFragment).commit();
                        typeString = DocumentType.Downloads.getTitle();
                        setHighlighted(tab, true);
                    }
                    break;
                    case 1: {
                        fragment.setType(DocumentType.Video);
                        typeString = DocumentType.Video.getTitle();
                        setHighlighted(tab, true);
                    }
                    break;
                    case 2: {
                        fragment.setType(DocumentType.Audio);
                        typeString = DocumentType.Audio.getTitle();
                        setHighlighted(tab, true);
                    }
                    break;
                    case 3: {
                        fragment.setType(DocumentType.Publications);
                        typeString = DocumentType.Publications.getTitle();
                        setHighlighted(tab, true);
                    }
                    break;
                    case 4: {
                        fragment.setType(DocumentType.QuestionsAndAnswers);
                        typeString = DocumentType.QuestionsAndAnswers.getTitle();
                        setHighlighted(tab, true);
                    }
                    break;
                    // The site tab opens the browser and returns early, so typeString, the title
                    // and the menu keep the previous section.
                    case 5: {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://lectures.example"));
                        startActivity(i);
                        return;
                    }
                    case 6: {
                        typeString = DocumentType.About.getTitle();
                        getSupportFragmentManager().beginTransaction().replace(R.id.replace, new AboutFragment()).commit();
                        setHighlighted(tab, true);
                    }
                    break;
                }
                setTitle(typeString);
                // Rebuilds the options menu so onCreateOptionsMenu can add or drop the search item
                // for the new section.
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Restores the normal colour on the tab that lost selection, including when the
                // site tab is picked.
                setHighlighted(tab, false);
            }

            // Reselecting the site tab opens the link again; for the other tabs a second tap does
            // nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 5: {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://lectures.example"));
                        startActivity(i);
                    }
                    break;
                }
            }
        });
    }

    /**
     * The back key first closes an open search field. In a web section it then leaves a
     * full-screen custom view, goes back one page, or finishes. In Downloads or About it pops a
     * nested screen or finishes.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else if (!typeString.equals(DocumentType.Downloads.getTitle()) && !typeString.equals(DocumentType.About.getTitle())) {
            if (typeString.equals(DocumentType.About.getTitle())) {
                super.onBackPressed();
            } else if (fragment.inCustomView())
                fragment.hideCustomView();
            else if (fragment.hasPreviosPage())
                fragment.goToPreviousPage();
            else finish();
        } else {
            // The tab listener never adds to the back stack, so any entries here come from nested
            // screens opened inside the container.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {

                changeMode.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                backButton.setText("МЕНЮ");
                getSupportFragmentManager().popBackStack();
            } else
                finish();
        }
    }

    /**
     * Rotation does not recreate the screen here; the dashboard adapter is refreshed directly and
     * other components learn of it from the "orientation_changed" broadcast.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dashboardFragment != null) {
            dashboardFragment.updateAdapter();
        }
        sendBroadcast(new Intent("orientation_changed"));
    }

    /**
     * Every non-Downloads section gets the search menu, and its SearchView is kept in a field so
     * the back key can collapse it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!(DocumentType.Downloads.getTitle().equals(typeString))) {
            getMenuInflater().inflate(R.menu.main, menu);
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The query is encoded as windows-1251 for the search URL, where spaces become
                    // '+'. Returning false lets SearchView also run its default submit.
                    try {
                        fragment.setUrl("http://lectures.example/search/?q=" + URLEncoder.encode(query, "windows-1251"));
                    } catch (UnsupportedEncodingException e) {
                        System.out.println("Unsupported");
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        } else {
            // Clearing the menu on Downloads removes any search item left from an earlier section
            // when invalidateOptionsMenu rebuilds it.
            menu.clear();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives code outside the activity the back button; any label other than "МЕНЮ" makes a press
     * pop the back stack instead of finishing.
     */
    public Button getBackButton() {
        return backButton;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                // "МЕНЮ" marks the top level, where the button closes the screen; otherwise it
                // leaves a nested screen and resets the label and the extra buttons.
                if (backButton.getText().equals("МЕНЮ")) {
                    finish();
                    return;
                } else {
                    backButton.setText("МЕНЮ");
                    getSupportFragmentManager().popBackStack();
                    changeMode.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);

                }
            }
            break;
            // Edit and change-mode presses carry no extras; they only broadcast an action string
            // for whatever receiver is registered.
            case R.id.edit_button: {
                Intent i = new Intent("action_edit");
                sendBroadcast(i);
                return;
            }
            case R.id.change_mode: {
                // The icon shown is the mode a press switches to; the broadcast that follows tells
                // listeners to switch.
                currentChangeModeResource = currentChangeModeResource == R.drawable.mode_covers ? R.drawable.mode_list : R.drawable.mode_covers;
                changeMode.setImageResource(currentChangeModeResource);
                Intent i = new Intent("action_change_mode");
                sendBroadcast(i);
                return;
            }
        }
    }
}
