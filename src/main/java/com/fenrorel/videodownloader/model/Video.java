package com.fenrorel.videodownloader.model;

/**
 * One Dailymotion video, with the fields the app asks for.
 */
public class Video {
    private String id;
    private String title;
    /**
     * This keeps the API's snake-case field name so that it maps without renaming.
     */
    private String thumbnail_360_url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail_360_url() {
        return thumbnail_360_url;
    }
}
