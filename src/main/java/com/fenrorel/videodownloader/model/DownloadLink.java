package com.fenrorel.videodownloader.model;

import java.util.List;

/**
 * The download-link service's answer for one video: its title and a link for each quality.
 */
public class DownloadLink {
    private String title;
    /**
     * These are read-only. The JSON keys must match the field names "title" and "urls".
     */
    private List<Link> urls;

    public String getTitle() {
        return title;
    }

    public List<Link> getUrls() {
        return urls;
    }
}
