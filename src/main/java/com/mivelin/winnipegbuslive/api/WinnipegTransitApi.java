package com.mivelin.winnipegbuslive.api;

import com.mivelin.winnipegbuslive.tools.MyLog;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The Winnipeg Transit API's address and the interceptors that every client of it adds.
 */
public abstract class WinnipegTransitApi {

    public static final String DEFAULT_BASE_URL = "https://api.winnipegtransit.com/v4/";

    /**
     * A system property that points the app at another server, such as the local stand-in.
     */
    public static final String BASE_URL_PROPERTY = "winnipegtransit.api.url";

    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Read each time a client or URL is built, so a changed property takes effect on the next one.
     */
    public static String baseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static final Interceptor ADD_API_KEY_INTERCEPTOR = chain -> {
        final Request request = chain.request();
        final HttpUrl url = request.url().newBuilder().addQueryParameter("api-key", API_KEY).build();
        return chain.proceed(request.newBuilder().url(url).build());
    };

    public static final HttpLoggingInterceptor LOGGING_INTERCEPTOR =
            new HttpLoggingInterceptor(message -> MyLog.d("WinnipegTransitApi", message))
                    .setLevel(HttpLoggingInterceptor.Level.BASIC);

    /**
     * Lets the HTTP cache keep each network response for one week, whatever the server says.
     */
    public static final Interceptor REWRITE_CACHE_CONTROL_ONE_WEEK_INTERCEPTOR = chain ->
            chain.proceed(chain.request()).newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, max-age=" + 7 * 24 * 60 * 60)
                    .build();
}
