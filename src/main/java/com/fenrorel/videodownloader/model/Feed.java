package com.fenrorel.videodownloader.model;

import java.util.ArrayList;

/**
 * A page of videos as the Dailymotion API returns it, under "list".
 */
public class Feed {
    /**
     * The field name must match the API's key "list".
     */
    private ArrayList<Video> list;

    public ArrayList<Video> getList() {
        return list;
    }
}
