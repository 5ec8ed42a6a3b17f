/*
 * Base class for the Robolectric tests. The HTTPS server is started once per test class, and
 * Picasso's provider is registered before each test. Subclasses get a polling wait and a reader
 * for the titles a list shows.
 */
package com.fenrorel.videodownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Starts the stand-in server and the Picasso provider that the host does not create, and waits for
 * Retrofit's callbacks, which arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.start();
    }

    @Before
    public void providePicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenrorel.videodownloader.com.squareup.picasso");
    }

    /**
     * Each round drains the main looper so that queued callbacks run, then sleeps 5 ms so network
     * threads can move on; the test fails once 10 seconds have passed without the condition
     * holding.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The titles that the list's rows show once laid out. */
    protected static List<String> titles(RecyclerView list) {
        // The fixed 20000 px height gives the RecyclerView room to lay out every row at once, so
        // the child count covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a TextView with id R.id.title.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
