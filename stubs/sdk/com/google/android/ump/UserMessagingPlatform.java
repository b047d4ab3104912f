/*
 * Stand-in for UMP's UserMessagingPlatform (see ConsentServer). The consent status is kept in the
 * app's preferences, as the SDK keeps it. The consent form takes the user's choices as they stand
 * (the IABTCF_* strings in the default preferences) and records consent as obtained. Answers come
 * on the main thread, after the call that asked.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final String PREF_FILE = "user_messaging_platform";
    private static final String PREF_CONSENT_STATUS = "consentStatus";

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        final SharedPreferences prefs = preferences(context);
        return new ConsentInformation() {
            @Override
            public int getConsentStatus() {
                return prefs.getInt(PREF_CONSENT_STATUS, ConsentStatus.UNKNOWN);
            }

            @Override
            public boolean canRequestAds() {
                int status = getConsentStatus();
                return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
            }

            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    final OnConsentInfoUpdateSuccessListener successListener, final OnConsentInfoUpdateFailureListener failureListener) {
                // Each call uses up one counted failure and leaves the stored status as it was;
                // with 2 set, the next two calls fail and the third succeeds.
                if (ConsentServer.s_failingUpdates > 0) {
                    ConsentServer.s_failingUpdates--;
                    post(() -> failureListener.onConsentInfoUpdateFailure(new FormError(FormError.INTERNET_ERROR, "No connection to the consent server")));
                    return;
                }
                int status;
                // The activity and params are ignored. With no consent required, the status is
                // NOT_REQUIRED; otherwise an earlier OBTAINED stays and anything else becomes
                // REQUIRED.
                if (!ConsentServer.s_consentRequired)
                    status = ConsentStatus.NOT_REQUIRED;
                else
                    status = (getConsentStatus() == ConsentStatus.OBTAINED) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
                prefs.edit().putInt(PREF_CONSENT_STATUS, status).apply();
                post(successListener::onConsentInfoUpdateSuccess);
            }
        };
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener successListener,
            final OnConsentFormLoadFailureListener failureListener) {
        final SharedPreferences prefs = preferences(context);
        // Without required consent, loading fails with INVALID_OPERATION instead of giving a form.
        if (!ConsentServer.s_consentRequired) {
            post(() -> failureListener.onConsentFormLoadFailure(new FormError(FormError.INVALID_OPERATION, "No consent form is needed here")));
            return;
        }
        final ConsentForm form = new ConsentForm() {
            @Override
            public void show(Activity activity, final OnConsentFormDismissedListener dismissedListener) {
                // Nothing is drawn and the activity is ignored: showing records OBTAINED at once,
                // and the dismissal carries no error.
                prefs.edit().putInt(PREF_CONSENT_STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply();
                post(() -> dismissedListener.onConsentFormDismissed(null));
            }
        };
        post(() -> successListener.onConsentFormLoadSuccess(form));
    }
}
