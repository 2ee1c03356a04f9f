// Stand-in for Google AdMob (see README): an ad service is not rebuilt here; every request is
// answered with no fill.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
