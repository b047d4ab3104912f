/*
 * Stand-in for Google Mobile Ads' InterstitialAd (see AdServer). An ad shows once: showing it
 * tells the callback that the user dismissed it; showing it again fails.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Show ignores its activity and draws nothing: the first call goes straight to dismissal, without
 * the SDK's shown or impression callbacks.
 */
public class InterstitialAd {
    public static final int ERROR_CODE_AD_REUSED = 1;

    private FullScreenContentCallback m_callback = null;
    private boolean m_shown = false;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        AdServer.requestAd(adUnitId, () -> loadCallback.onAdLoaded(new InterstitialAd()), loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        m_callback = callback;
    }

    public void show(Activity activity) {
        if (m_shown) {
            if (m_callback != null)
                m_callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown."));
            return;
        }
        m_shown = true;
        if (m_callback != null)
            m_callback.onAdDismissedFullScreenContent();
    }
}
