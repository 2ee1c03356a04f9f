package com.mivelin.winnipegbuslive.providers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds one OkHttp client with 30-second connect, read and write timeouts. builder() gives a
 * builder derived from it, so custom clients keep those timeouts and share its connection pool and
 * dispatcher.
 */
public abstract class OkHttpProvider {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient get() {
        return CLIENT;
    }

    public static OkHttpClient.Builder builder() {
        return get().newBuilder();
    }

}
