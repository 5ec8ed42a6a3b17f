package com.fenrorel.videodownloader.model;

/**
 * One downloadable file: its id is the file's URL, its label names the quality.
 */
public class Link {
    private String id;
    /**
     * The label names the quality, for example "480p".
     */
    private String label;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
