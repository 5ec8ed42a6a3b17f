/*
 * Drives Home through MainActivity against the local HTTPS server: the ten-video front page,
 * search, playing a row with its related videos, back handling, and the quality dialog that hands
 * a download to DownloadManager or shows an error toast. holdResponses swaps in a Retrofit whose
 * callbacks are stored rather than run, so tests can let answers arrive late or never.
 * releaseResponses resets that field after each test.
 */
package com.fenrorel.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenrorel.videodownloader.activities.MainActivity;
import com.fenrorel.videodownloader.fragments.Downloads;
import com.fenrorel.videodownloader.fragments.Home;
import com.fenrorel.videodownloader.network.ApiController;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeTest extends AppTest {

    /**
     * A spinner set to GONE is taken as the sign that the front-page answer has reached Home.
     */
    private static MainActivity start() throws Exception {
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
        // The server returns at most the requested limit, ten by default, so ten rows are shown.
        // Their first and last titles follow the server catalogue's order.
        assertEquals(10, titles.size());
        assertEquals("Surfing big waves in Nazare", titles.get(0));
        assertEquals("Travel guide: Lisbon in 3 days", titles.get(9));
    }

    /** Keeps Retrofit's callbacks in a list, so they reach Home only when the test runs them. */
    private static List<Runnable> holdResponses() {
        // A CopyOnWriteArrayList is used because callbacks are added from network threads while
        // the test thread reads the list.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        // newBuilder keeps getInstance()'s settings. The only change is an executor that stores
        // each callback instead of running it.
        ApiController.retrofit = ApiController.getInstance().newBuilder().callbackExecutor(held::add).build();
        return held;
    }

    @After
    public void releaseResponses() {
        // Resets the field set by holdResponses after every test.
        ApiController.retrofit = null;
    }

    @Test
    public void leavingBeforeTheFrontPageArrivesKeepsTheNextScreen() throws Exception {
        // Permissions are granted so that Downloads, once shown, is not replaced by Home.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        final List<Runnable> held = holdResponses();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_downloads);
        // Idling runs the tab switch while the front-page answer is still held.
        shadowOf(Looper.getMainLooper()).idle();
        // The network thread delivers the held callback, so the test waits for it to appear.
        await(() -> held.size() == 1);
        // The front page reaches Home only after Home has been replaced, and Downloads must still
        // be the fragment on screen.
        held.get(0).run();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Downloads);
    }

    private static EditText openSearch(MainActivity activity) {
        // Acts as a tap on the toolbar's search item, which puts the search field into the action
        // bar.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, searchItem(activity));
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch);
    }

    private static MenuItem searchItem(MainActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
    }

    /** Searches for "cats" and checks that the list shows the two matches. */
    private static void searchForCats(final MainActivity activity) throws Exception {
        EditText search = openSearch(activity);
        search.setText("cats");
        // IME_ACTION_SEARCH submits the text as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        // The server matches titles containing "cats" in any case and keeps catalogue order, which
        // gives these two titles in this order.
        assertEquals(Arrays.asList("Cats / Dogs: who wins the couch?", "Funny cats compilation"),
                titles((RecyclerView) activity.findViewById(R.id.list)));
    }

    @Test
    public void searchReplacesTheListWithMatchesAndClosesAgain() throws Exception {
        final MainActivity activity = start();
        searchForCats(activity);

        // Selecting the search item a second time closes search.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, searchItem(activity));
        // The mask keeps both flags; a result equal to DISPLAY_SHOW_TITLE alone means the title is
        // back and the custom view is hidden.
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE,
                activity.getSupportActionBar().getDisplayOptions() & (ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM));
    }

    @Test
    public void searchWorksBeforeTheFrontPageArrives() throws Exception {
        holdResponses();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the front-page callback is held, and it never runs. The field is cleared before the
        // search, so the list has to come from the search answer alone.
        ApiController.retrofit = null;
        searchForCats(activity);
    }

    @Test
    public void emptySearchRequestsNothing() throws Exception {
        MainActivity activity = start();
        // The search is submitted with empty text.
        openSearch(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The spinner is still GONE and ten rows remain, so no request replaced the front page.
        assertEquals(View.GONE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(10, titles((RecyclerView) activity.findViewById(R.id.list)).size());
    }

    /** Taps a row of the front page and waits for its related videos. */
    private static MainActivity play(int row) throws Exception {
        final MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.list);
        // Laying the list out first makes the row exist for getChildAt.
        titles(list);
        list.getChildAt(row).performClick();
        // The tap starts a request for related videos, and the spinner hides once it is answered.
        await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void tappingARowPlaysItWithItsRelatedVideos() throws Exception {
        MainActivity activity = play(2);
        assertFalse(ShadowLog.getLogsForTag("AdNetwork").isEmpty());
        View player = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The id x7a03 belongs to row 2. fullscreen=0 shows that Home turned the player's
        // fullscreen button off before loading.
        assertEquals("https://www.dailymotion.com/embed/video/x7a03?fullscreen=0",
                shadowOf((WebView) player).getLastLoadedUrl());
        // While a video plays, search is hidden and the download button is shown.
        assertFalse(searchItem(activity).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        // The related list holds the catalogue videos that share a tag with x7a03, not counting
        // x7a03 itself.
        assertEquals(Arrays.asList("Funny cats compilation", "Dogs learning new tricks"),
                titles((RecyclerView) activity.findViewById(R.id.list)));
    }

    @Test
    public void backClosesThePlayerFirstThenGoesBack() throws Exception {
        MainActivity activity = play(2);
        // Home takes the first back press, so MainActivity does not pass it on to super.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        View player = activity.findViewById(R.id.webView);
        assertEquals(View.GONE, player.getVisibility());
        // The player is emptied by loading a blank page.
        assertEquals("<!DOCTYPE html></html>", shadowOf((WebView) player).getLastLoadData().data);
        // The download button goes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(searchItem(activity).isVisible());

        // With the player closed, Home lets this back press through and the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadSendsThePickedQualityToDownloadManager() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = play(2);
        // The tap asks the download-link service for the playing video's files, and the quality
        // dialog shows once the answer arrives.
        activity.findViewById(R.id.fab).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Select Quality:",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ListAdapter qualities = dialog.getListView().getAdapter();
        assertEquals(Arrays.asList("240p", "480p", "720p"),
                Arrays.asList(qualities.getItem(0), qualities.getItem(1), qualities.getItem(2)));
        // Position 1 picks "480p", the second link.
        dialog.getListView().performItemClick(null, 1, 1);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // A link's id is its file URL, and that URL is what is downloaded.
        assertEquals("https://www.saveitoffline.com/file/x7a03-480.mp4", request.getUri().toString());
        // The request title is the video title with ".mp4" appended.
        assertEquals("Cats / Dogs: who wins the couch?.mp4", request.getTitle());
        // In the file name the "/" of the title became "_", while the colon is kept; the file goes
        // under the Download folder.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Cats _ Dogs: who wins the couch?.mp4"));
    }

    @Test
    public void downloadShowsAnErrorWhenTheServiceAnswersWithAnError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The server answers 404 with a JSON error body for row 9's video, and the app has to turn
        // that into this toast.
        MainActivity activity = play(9);
        activity.findViewById(R.id.fab).performClick();
        await(() -> "Error Downloading.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
