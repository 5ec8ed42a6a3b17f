/*
 * Lazily builds one shared Retrofit client for Api.BASE_URL with a Gson converter on the first
 * getInstance call, then returns that same client afterwards.
 */
package com.fenrorel.videodownloader.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiController {
    public static Retrofit retrofit;

    public static Retrofit getInstance(){
        if (retrofit == null){
            retrofit = getClient();
        }
        return retrofit;
    }

    private static Retrofit getClient() {
        retrofit = new Retrofit.Builder()
                .baseUrl(Api.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }
}
