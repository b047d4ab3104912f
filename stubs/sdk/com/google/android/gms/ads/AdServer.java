/*
 * Stand-in for the Google Mobile Ads ad server (the SDK is served without its api module): it has
 * a plain ad for every request that names an ad unit, and answers "invalid request" otherwise. Like
 * the SDK, it answers on the main thread, after the call that asked.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class AdServer {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdServer() {
    }

    public static void requestAd(final String adUnitId, final Runnable onLoaded, final Consumer<LoadAdError> onFailed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    onFailed.accept(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit id"));
                } else {
                    onLoaded.run();
                }
            }
        });
    }
}
