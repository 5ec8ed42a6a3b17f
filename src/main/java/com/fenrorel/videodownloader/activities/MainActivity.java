package com.fenrorel.videodownloader.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenrorel.videodownloader.R;
import com.fenrorel.videodownloader.ads.AdNetwork;
import com.fenrorel.videodownloader.fragments.Downloads;
import com.fenrorel.videodownloader.fragments.Home;

/**
 * The start: shows Home or Downloads in one container, switched by the bottom navigation.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Any item other than Downloads shows Home. Each tap creates a new fragment, so
                // nothing carries over from the previous one.
                gotoFragment(item.getItemId() == R.id.navigation_downloads ? new Downloads() : new Home());
                return true;
            }
        });
        // After recreation, the fragment manager restores the fragment that was in the container.
        // Only a first start adds Home.
        if (savedInstanceState == null) {
            gotoFragment(new Home());
        }
    }

    public void gotoFragment(Fragment fragment) {
        // commit() runs later on the main thread, so the new fragment is in the container only
        // after the looper runs. This is why the tests idle the main looper.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Shows an interstitial ad before a video plays.
     */
    public void showAd() {
        AdNetwork.showInterstitial(this);
    }

    /**
     * Home closes its player first; only when it lets back through does the activity go back.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only Home can hold back the back press. Any other fragment, or an empty container, goes
        // straight back.
        if (!(current instanceof Home) || ((Home) current).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
