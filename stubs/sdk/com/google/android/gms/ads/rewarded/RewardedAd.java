/*
 * Stand-in for Google Mobile Ads' RewardedAd (see AdServer). An ad shows once: showing it plays
 * to the end, so the user earns the reward and then dismisses the ad; showing it again fails.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    public static final int ERROR_CODE_AD_REUSED = 1;

    private FullScreenContentCallback m_callback = null;
    private boolean m_shown = false;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        AdServer.requestAd(adUnitId, () -> loadCallback.onAdLoaded(new RewardedAd()), loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        m_callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (m_shown) {
            if (m_callback != null)
                m_callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown."));
            return;
        }
        m_shown = true;
        rewardListener.onUserEarnedReward(new RewardItem());
        if (m_callback != null)
            m_callback.onAdDismissedFullScreenContent();
    }
}
