package com.fenrorel.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenrorel.videodownloader.activities.MainActivity;
import com.fenrorel.videodownloader.fragments.Home;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class HomeTest extends AppTest {

    private MainActivity start() throws Exception {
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
}
