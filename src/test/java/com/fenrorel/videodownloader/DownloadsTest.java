/*
 * Checks the Downloads tab. With storage permissions granted, it lists the video files on external
 * storage and plays the one tapped after the ad call. Without them, Home stays in the container
 * and Dexter's permission screen is started. A user who denied before is asked for both
 * permissions again.
 */
package com.fenrorel.videodownloader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.fenrorel.videodownloader.activities.MainActivity;
import com.fenrorel.videodownloader.activities.VideoPlayerActivity;
import com.fenrorel.videodownloader.fragments.Downloads;
import com.fenrorel.videodownloader.fragments.Home;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DownloadsTest extends AppTest {

    /**
     * Selecting the downloads item runs MainActivity's listener, which replaces the container with
     * a new Downloads.
     */
    private static MainActivity openDownloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_downloads);
        // commit only queues the fragment transaction, so idling the main looper is what actually
        // puts Downloads in place.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * createNewFile returns false for an existing file, so each path can be made only once per
     * test.
     */
    private static File file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // mkdirs creates the "Movies" and ".hidden" folders for nested paths.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void listsTheVideoFilesAndPlaysTheTappedOne() throws Exception {
        // Permissions are granted before the tab opens, because without them Home takes Downloads'
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The inputs are a video at the root, a video in a subfolder with an upper-case extension,
        // a text file and a video in a hidden folder. Only "a" and "clip.MKV" may be listed, so
        // a.mp4 is shown without its extension and clip.MKV with it.
        file("a.mp4");
        File clip = file("Movies/clip.MKV");
        file("notes.txt");
        file(".hidden/secret.mp4");
        MainActivity activity = openDownloads();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Downloads);
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> titles = titles(list);
        // Row order is not checked, so a sorted copy is compared while the unsorted list still
        // locates clip's row.
        List<String> sorted = new ArrayList<>(titles);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("a", "clip.MKV"), sorted);

        list.getChildAt(titles.indexOf("clip.MKV")).performClick();
        // The ad stub logs under the tag "AdNetwork", so a log entry shows that showAd ran on the
        // tap.
        assertFalse(ShadowLog.getLogsForTag("AdNetwork").isEmpty());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(clip).toString(), started.getStringExtra("uri"));

        // The player is built from the very intent that was started, so it reads the same "uri"
        // extra.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(Uri.fromFile(clip).toString(), video.getVideoURIString());
        // START means start() was called on the VideoView.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void withoutPermissionHomeTakesItsPlace() throws Exception {
        // No permission is granted in this test, which Robolectric treats as denied.
        MainActivity activity = openDownloads();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Home);

        // Dexter asked in its own screen; the user grants there, which ends Dexter's pending request.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(DexterActivity.class, asked).setup();
    }

    @Test
    public void aUserWhoDeniedBeforeIsAskedAgain() throws Exception {
        // A rationale flag of true is how Android marks a permission the user denied earlier.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        openDownloads();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, asked).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // Both permissions are requested in one call, read first.
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand, since no system dialog answers under Robolectric.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(dexter.isFinishing());
    }
}
