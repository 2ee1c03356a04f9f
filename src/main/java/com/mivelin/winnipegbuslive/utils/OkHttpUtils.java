package com.mivelin.winnipegbuslive.utils;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public abstract class OkHttpUtils {

    /**
     * Cancel an ongoing call with a given tag
     *
     * @param okHttpClient client
     * @param tag          tag for the call
     */
    public static void cancelCallWithTag(final OkHttpClient okHttpClient, final String tag) {
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(tag)) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (call.request().tag().equals(tag)) {
                call.cancel();
            }
        }
    }

}
