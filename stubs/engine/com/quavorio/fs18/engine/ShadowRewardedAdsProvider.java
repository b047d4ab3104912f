/*
 * Stand-in for the native engine libfs18 (not built here): its callbacks from
 * RewardedAdsProvider, as a Robolectric shadow. Each call is recorded, so that a run can read what
 * the engine was told.
 */
package com.quavorio.fs18.engine;

import com.quavorio.lib.RewardedAdsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(RewardedAdsProvider.class)
public class ShadowRewardedAdsProvider {
    /** Every callback in the order of the calls, as "name=value". */
    public final List<String> callbacks = new ArrayList<>();

    public Boolean adStatus = null;
    public Boolean rewardStatus = null;
    public Boolean requiresConsent = null;
    public Integer consentState = null;
    public Boolean showedForm = null;

    @Implementation
    protected void nativeCallbackSetAdStatus(boolean status) {
        adStatus = status;
        callbacks.add("adStatus=" + status);
    }

    @Implementation
    protected void nativeCallbackSetRewardStatus(boolean status) {
        rewardStatus = status;
        callbacks.add("rewardStatus=" + status);
    }

    @Implementation
    protected void nativeCallbackSetRequiresConsent(boolean requires) {
        requiresConsent = requires;
        callbacks.add("requiresConsent=" + requires);
    }

    @Implementation
    protected void nativeCallbackSetConsentState(int state, boolean formShown) {
        consentState = state;
        showedForm = formShown;
        callbacks.add("consentState=" + state + ",showedForm=" + formShown);
    }
}
