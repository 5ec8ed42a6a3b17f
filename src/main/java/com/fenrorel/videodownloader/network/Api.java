/*
 * Declares the Retrofit calls to the Dailymotion API: a front-page feed, a text search and a
 * related-videos lookup that each return a Feed, plus a link fetch by full URL.
 */
package com.fenrorel.videodownloader.network;

import com.fenrorel.videodownloader.model.DownloadLink;
import com.fenrorel.videodownloader.model.Feed;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Api {

    String BASE_URL = "https://api.dailymotion.com/";

    @GET
    Call<DownloadLink> getLinks(@Url String url);

    @GET("videos")
    Call<Feed> getFrontVideos(@Query("fields") String fields);

    @GET("videos")
    Call<Feed> searchVideo(@Query("search") String searchQuery, @Query("limit") int maxLimit,
                           @Query("fields") String fields);

    @GET("video/{id}/related")
    Call<Feed> searchRelated(@Path("id") String id, @Query("limit") int maxLimit,
                             @Query("fields") String fields);
}
