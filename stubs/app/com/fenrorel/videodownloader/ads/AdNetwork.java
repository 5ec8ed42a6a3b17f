package com.fenrorel.videodownloader.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad network behind MainActivity.showAd(), which is not rebuilt here: it shows no
 * ad and only logs that one was asked for.
 */
public final class AdNetwork {

    private AdNetwork() {
    }

    public static void showInterstitial(Activity activity) {
        Log.i("AdNetwork", "Interstitial asked for by " + activity.getClass().getSimpleName() + "; no ad shown.");
    }
}
