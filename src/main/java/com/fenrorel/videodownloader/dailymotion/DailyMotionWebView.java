package com.fenrorel.videodownloader.dailymotion;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that plays one Dailymotion video in Dailymotion's embed player.
 */
public class DailyMotionWebView extends WebView {
    private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/";
    /**
     * The fullscreen button is shown unless it is turned off before load().
     */
    private boolean fullscreenButton = true;

    public DailyMotionWebView(Context context) {
        super(context);
    }

    public DailyMotionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the players loaded from now on show their fullscreen button.
     */
    public void setFullscreenButton(boolean fullscreenButton) {
        // This does not change a player that is already loaded.
        this.fullscreenButton = fullscreenButton;
    }

    /**
     * Loads the embed player for the video with that id; the player needs JavaScript.
     */
    public void load(String videoId) {
        getSettings().setJavaScriptEnabled(true);
        // videoId is inserted as given, without encoding. For example, "x7a03" with the button off
        // gives ".../embed/video/x7a03?fullscreen=0".
        loadUrl(EMBED_URL + videoId + "?fullscreen=" + (fullscreenButton ? 1 : 0));
    }

    /**
     * Resumes the view when it is shown and pauses it when hidden.
     */
    public void setVisible(boolean visible) {
        // Hiding the view pauses the WebView, and showing it resumes it.
        if (visible) {
            onResume();
        } else {
            onPause();
        }
    }
}
