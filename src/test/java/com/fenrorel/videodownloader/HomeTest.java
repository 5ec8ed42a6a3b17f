package com.fenrorel.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenrorel.videodownloader.activities.MainActivity;
import com.fenrorel.videodownloader.fragments.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

public class HomeTest extends AppTest {

    MainActivity start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void opensOnHomeWithTheFrontPage() throws Exception {
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Home);
        List<String> titles = titles((RecyclerView) activity.findViewById(R.id.list));
        System.out.println("Home list: " + titles);
        assertEquals(10, titles.size());
        assertEquals("Surfing big waves in Nazare", titles.get(0));
        assertEquals("Travel guide: Lisbon in 3 days", titles.get(9));
    }

    private static EditText openSearch(MainActivity activity) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, searchItem(activity));
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch);
    }

    private static MenuItem searchItem(MainActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
    }

    @Test
    public void searchReplacesTheListWithMatchesAndClosesAgain() throws Exception {
        final MainActivity activity = start();
        EditText search = openSearch(activity);
        search.setText("cats");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Cats / Dogs: who wins the couch?", "Funny cats compilation"),
                titles((RecyclerView) activity.findViewById(R.id.list)));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, searchItem(activity));
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE,
                activity.getSupportActionBar().getDisplayOptions() & (ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM));
    }

    @Test
    public void emptySearchRequestsNothing() throws Exception {
        MainActivity activity = start();
        openSearch(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(10, titles((RecyclerView) activity.findViewById(R.id.list)).size());
    }

    /** Taps the row of "Cats / Dogs: who wins the couch?" and waits for its related videos. */
    static MainActivity play() throws Exception {
        final MainActivity activity = new HomeTest().start();
        RecyclerView list = activity.findViewById(R.id.list);
        titles(list);
        list.getChildAt(2).performClick();
        await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void tappingARowPlaysItWithItsRelatedVideos() throws Exception {
        MainActivity activity = play();
        assertFalse(ShadowLog.getLogsForTag("AdNetwork").isEmpty());
        View player = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("https://www.dailymotion.com/embed/video/x7a03?fullscreen=0",
                shadowOf((android.webkit.WebView) player).getLastLoadedUrl());
        assertFalse(searchItem(activity).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(Arrays.asList("Funny cats compilation", "Dogs learning new tricks"),
                titles((RecyclerView) activity.findViewById(R.id.list)));
    }

    @Test
    public void backClosesThePlayerFirstThenGoesBack() throws Exception {
        MainActivity activity = play();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(searchItem(activity).isVisible());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
