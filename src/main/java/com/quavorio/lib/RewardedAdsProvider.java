package com.quavorio.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages AdMob rewarded, interstitial and banner ads behind a UMP consent check. Ad loading
 * starts only after both the remote config and the consent info have arrived, and each ad type is
 * paced by its own AdRequestManager.
 */
public class RewardedAdsProvider {
    private static final String TAG = "RewardedAdsProvider";

    /**
     * The {@link Activity} that will be hosting the banners and ads.
     */
    private Activity m_activity;

    /**
     * Handler running on the UI thread.
     */
    private Handler m_uiHandler;

    /**
     * These ad unit ids are sent unchanged to the AdMob load calls, so each one has to be replaced
     * with a real unit id before any ad can load.
     */
    String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    String rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";

    /**
     * Conversion factor from pixels to density pixels.
     */
    private float m_pixelsToDp = 1.0f;

    /**
     * Array holding the retry times for the AdRequestManager class.
     * The index increments when the previous request has failed.
     */
    private int[] m_retryTimes = {
            0, // 0 seconds (0 ms)
            5 * 1000, // 5 seconds
            15 * 1000, // 15 seconds
            30 * 1000, // 30 seconds
            60 * 1000, // 1 minute
            2 * 60 * 1000, // 2 minutes
            5 * 60 * 1000, // 5 minutes
    };

    /**
     * Class structure used to manage pending ad requests.
     */
    private class AdRequestData {
        /**
         * Indicates whether the manager class is waiting until trying out this request (e.g. the previous request was succesfully completed,
         * but the provider would need to wait a certain amount of time until showing it).
         */
        boolean m_isResting = false;

        /**
         * Retry times array index.
         * In case the the provider fails to load an advertisement, this index increments and the next request is delayed based on the index.
         */
        int m_retryIndex = 0;
    }

    /**
     * Subclass structure for banner ad requests.
     */
    private class BannerAdRequestData extends AdRequestData {
        /**
         * The position is in screen pixels and the size comes from the adaptive banner
         * calculation. Both fields are mutable, because bannerAdSetArea rewrites them on a resting
         * request.
         */
        BannerAdRequestData(Point position, AdSize size) {
            m_position = position;
            m_size = size;
        }

        /**
         * Position where to show the banner on screen, indicating the bottom left corner.
         */
        Point m_position;

        /**
         * Banner ad size.
         */
        AdSize m_size;
    }

    /**
     * Class used to manage pending ad requests.
     */
    private class AdRequestManager {
        /**
         * Method that loads an ad for the pending request.
         */
        Runnable m_runnable;

        /**
         * List of pending ad requests.
         */
        List<AdRequestData> m_requests = new ArrayList<>();

        /**
         * Currently pending ad request.
         * There should only be a single one pending at a time.
         */
        AdRequestData m_pendingRequest = null;

        /**
         * Initializes the ad request class structure.
         * @param runnable Method that loads an ad for the pending request.
         * @param handler Handler running on the UI thread.
         */
        void init(Runnable runnable, Handler handler) {
            // The handler argument is not stored. Delayed runs go through the provider's
            // m_uiHandler instead.
            m_runnable = runnable;
        }

        /**
         * Queues a new ad request.
         * @param data Ad request data.
         */
        void queueNewRequest(AdRequestData data) {
            // If still waiting for something, we shouldn't be accepting new requests
            if(isResting()) {
                // A resting request means a shown ad is in its cool-down, so any new request made
                // during that time is dropped, not queued.
                return;
            }

            // Add the new request
            m_requests.add(data);

            // Run the next request
            startNewRequest();
        }

        /**
         * Holds the given request for a certain amount of time before it is loaded.
         * @param data Ad request data.
         * @param delay The delay (in seconds) before loading.
         */
        void startRestingRequest(AdRequestData data, int delay) {
            // The flag is set before the pending check, so a request dropped below still counts as
            // resting if it later becomes the pending one.
            data.m_isResting = true;

            // Exit if there already is a pending request
            if(m_pendingRequest != null) {
                // Only one load may be in flight at a time. If a request is already pending, this
                // new resting request is neither scheduled nor queued, so it is lost.
                return;
            }

            // Set the finished request to be the pending one
            m_pendingRequest = data;

            // Start a new delayed request
            m_uiHandler.postDelayed(new Runnable() {
                // The resting flag is never cleared here. The request stays resting until its load
                // calls requestFinished or retryLastRequest, which clear m_pendingRequest.
                @Override
                public void run() {
                    m_runnable.run();
                }
            }, delay * 1000);
        }

        /**
         * Returns whether the requester should keep waiting or not.
         * @return Whether the pending request is resting.
         */
        boolean isResting() {
            // When this is true, queueNewRequest rejects new requests and the banner show and area
            // logic leaves state alone. The resting window lasts from startRestingRequest until
            // its load completes.
            return m_pendingRequest != null && m_pendingRequest.m_isResting;
        }

        /**
         * Tells the requester class that the last request failed and advances the retry index for the next request.
         */
        void retryLastRequest() {
            // This does nothing when no request is pending, so a late failure callback cannot
            // trigger a load twice.
            if(m_pendingRequest != null) {
                // Advance retry index & eventually stop at the max one
                m_pendingRequest.m_retryIndex = Math.min(m_pendingRequest.m_retryIndex + 1, m_retryTimes.length - 1);

                // Re-add the last pending request to the start
                m_requests.add(0, m_pendingRequest);

                // Set the pending request to null since it is no longer pending
                m_pendingRequest = null;

                // Start a new request
                startNewRequest();
            }
        }

        /**
         * Called when the last ad request has succesfully completed.
         * Starts a new request.
         */
        void requestFinished() {
            // Reset the pending request since it is no longer pending
            m_pendingRequest = null;

            // Request a new ad
            startNewRequest();
        }

        /**
         * Starts a new ad request.
         */
        private void startNewRequest() {
            // If there is no pending request and there are pending requests in the list, start the next one
            if(m_pendingRequest == null && !m_requests.isEmpty()) {
                // Set the next request as pending
                m_pendingRequest = m_requests.get(0);

                // Remove the request
                m_requests.remove(0);

                // Start a new delayed request
                m_uiHandler.postDelayed(new Runnable() {
                    // The request is taken from the list before it runs, so it counts as pending
                    // during the whole delay and the load. This blocks any parallel start.
                    @Override
                    public void run() {
                        // The runnable loads whichever request is pending at run time. For
                        // banners, loadBannerAd reads m_pendingRequest again, so changes made
                        // during the delay take effect.
                        m_runnable.run();
                    }
                }, m_retryTimes[m_pendingRequest.m_retryIndex]);
            }
        }
    }

    /**
     * Ad request manager used for rewarded advertisements.
     */
    AdRequestManager m_rewardedAdsManager = new AdRequestManager();

    /**
     * Delay (in seconds) before the next rewarded ad is loaded after showing the previous one.
     */
    private int m_postRewardedAdDelay = 120;

    /**
     * The currently loaded rewarded ad, or null if none is available.
     */
    private volatile RewardedAd m_rewardedAd = null;

    /**
     * Whether rewarded ads are enabled.
     */
    private boolean m_rewardedAdEnabled = true;

    /**
     * Whether a user is under the age of consent.
     */
    private boolean m_underAgeOfConsent = false;

    /**
     * Whether the player needs to be asked for their consent to show ads.
     */
    private boolean m_requiresConsent = false;

    /**
     * Enum describing the levels of user consent to show ads.
     */
    enum CONSENT_STATE {
        /**
         * The native side receives the ordinal, so reordering these values changes what it reads.
         * The levels rise from no consent up to personalized.
         */
        CONSENT_UNINITIALIZED,
        CONSENT_UNKNOWN,
        CONSENT_NONE,
        CONSENT_LIMITED,
        CONSENT_NON_PERSONALIZED,
        CONSENT_PERSONALIZED
    }

    /**
     * A banner AdView that has loaded, together with the position and size it was requested for.
     * m_autoHide is the scheduled hide runnable, or null if none was scheduled.
     */
    private class BannerAdData {
        Point m_position;
        AdSize m_size;
        AdView m_view;
        Runnable m_autoHide;

        BannerAdData(Point position, AdSize size, AdView view) {
            m_position = position;
            m_size = size;
            m_view = view;
            m_autoHide = null;
        }
    }

    /**
     * Both durations are in seconds; 300 s means a 300000 ms handler delay. A hide duration of 0
     * switches off both auto-hide and the banner request on startup.
     */
    private int m_bannerAdReloadDuration = 5 * 60;
    private int m_bannerAdHideDuration = 1 * 60;
    private boolean m_bannerAdVisible = false;
    /**
     * This is set when the banner area is narrower than 120 dp. While it is true, freshly loaded
     * banners are discarded and not shown.
     */
    private boolean m_bannerAdInvalidWidth = false;
    /**
     * This holds the last banner position and size requested while no request could be queued. It
     * is consumed when the banner is next shown, or when the SDK initializes.
     */
    private Point m_pendingBannerPosition = null;
    private AdSize m_pendingBannerSize = null;

    private PopupWindow m_bannerPopup = null;
    private AdView m_pendingBannerAdView = null;
    AdRequestManager m_bannerAdsManager = new AdRequestManager();
    List<BannerAdData> m_loadedBannerAds = new ArrayList<>();
    BannerAdData m_activeBannerAd = null;
    private boolean m_bannerAdEnabled = false;

    private boolean m_interstitialAdEnabled = false;
    private int m_interstitialAdReloadDuration = 10 * 60;
    private InterstitialAd m_interstitialAd = null;
    AdRequestManager m_interstitialAdsManager = new AdRequestManager();

    /**
     * Consent manager class used to get information regarding user consent.
     */
    private ConsentInformation m_consentInformation = null;

    /**
     * Consent form activity class.
     * Loaded in order to access the consent information dialog.
     */
    private ConsentForm m_consentForm = null;

    /**
     * Whether the remote config data has been read.
     * The ad provider cannot start until it is.
     */
    boolean m_isConfigLoaded = false;

    /**
     * Whether the consent info data has been succesfully fetched.
     * The ad provider cannot start until it is.
     */
    boolean m_isConsentInfoLoaded = false;

    /**
     * Retry times array index for the consent info fetch process.
     */
    int m_consentRetryIndex = 0;

    /**
     * Initializes classes used by the provider.
     * @param activity Main activity that will be presenting the ads.
     */
    public RewardedAdsProvider(Activity activity, int width, int height) {
        // The handler is bound to the main looper, so every delayed request and auto-hide callback
        // runs on the UI thread.
        m_activity = activity;
        m_uiHandler = new Handler(activity.getMainLooper());

        // Get metrics
        m_pixelsToDp = 1.0f / activity.getResources().getDisplayMetrics().density;

        // Initialize popup
        m_bannerPopup = new PopupWindow(m_activity);
        // The popup's content view has to be a LinearLayout, because showActiveBannerAd and
        // destroyBannerAd cast it to one.
        // The popup is built once and reused. Banner views are added to its layout and removed
        // from it instead of creating a new window.
        m_bannerPopup.setContentView(new LinearLayout(m_activity));
    }

    /**
     * Initializes the provider:
     * - Sets up the ad request managers
     * - Loads consent info data
     */
    public void init() {
        // The managers must be set up before loadConsentInfo runs, because postInit can queue
        // requests that call m_runnable.
        m_bannerAdsManager.init(
                new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                }, m_uiHandler
        );

        // Initialize other managers
        m_rewardedAdsManager.init(
                new Runnable() {
                    @Override
                    public void run() {
                        loadRewardedAd();
                    }
                }, m_uiHandler
        );
        // Each manager gets its own load method. They share the one m_retryTimes back-off table.
        m_interstitialAdsManager.init(
                new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitialAd();
                    }
                }, m_uiHandler
        );

        // Load consent information
        loadConsentInfo();
    }

    /**
     * Fills the remote config values, then tries postInit. Ads start only after both this and the
     * consent info callback have run, in either order.
     */
    public void initConfig() {
        synchronized (this) {
            // Get remote configuration instance
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

            // Get remote configuration settings
            m_bannerAdEnabled = config.getBoolean("bannerAdsEnabled");
            // The long is cast to int. These values are in seconds and are later multiplied by
            // 1000 to get milliseconds.
            m_bannerAdReloadDuration = (int) config.getLong("bannerAdsReloadDuration");
            m_bannerAdHideDuration = (int) config.getLong("bannerAdsHideDuration");
            m_interstitialAdEnabled = config.getBoolean("startAdsEnabled");
            m_interstitialAdReloadDuration = (int) config.getLong("startAdsReloadDuration");

            // Notify that config data has been loaded
            m_isConfigLoaded = true;

            // Initialize ads
            postInit();
        }
    }

    /**
     * Asks UMP for the consent status. On failure it retries with back-off along m_retryTimes (0
     * s, 5 s, 15 s and so on) and then stays at 5 minutes between attempts.
     */
    void loadConsentInfo() {
        // Prepare request parameters
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(m_underAgeOfConsent)
                .build();

        // Obtain consent information per the user's geography
        m_consentInformation = UserMessagingPlatform.getConsentInformation(m_activity);

        // Check for eligibility
        m_consentInformation.requestConsentInfoUpdate(
                m_activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    // This may fire more than once over the app's lifetime. Every call runs
                    // postInit again.
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // Notify that consent info data has been loaded
                        m_isConsentInfoLoaded = true;

                        // Initialize ads
                        postInit();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // The failure path only logs and retries. m_isConsentInfoLoaded stays false,
                    // so no ads start until a fetch succeeds.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Notify that an error has occured
                        Log.e(TAG, "Failed to get consent info update: " + formError.getMessage());

                        // Try again later
                        m_uiHandler.postDelayed(new Runnable() {
                            // The delay uses the index from before the increment. The first retry
                            // waits 0 ms, the next 5 s, and the delay stops growing at 5 minutes.
                            @Override
                            public void run() {
                                // The index never resets after a success, so a later reload begins
                                // from the last back-off step.
                                m_consentRetryIndex = Math.min(m_consentRetryIndex + 1, m_retryTimes.length - 1);
                                loadConsentInfo();
                            }
                        }, m_retryTimes[m_consentRetryIndex]);
                    }
                }
        );
    }

    /**
     * This gate runs from both init paths. It returns early until both the config and the consent
     * info have arrived.
     */
    void postInit() {
        if(!m_isConfigLoaded || !m_isConsentInfoLoaded) {
            return;
        }

        // Check if we need consent at all
        int consentStatus = m_consentInformation.getConsentStatus();
        // An under-age user never counts as requiring consent, even where UMP says consent is
        // needed. initAds then maps such a user to CONSENT_NONE.
        m_requiresConsent = (consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED && !m_underAgeOfConsent);
        nativeCallbackSetRequiresConsent(m_requiresConsent);

        // Check if we can ask ads yet
        if(m_consentInformation.canRequestAds()) {
            // This passes false because no consent form was shown on this path.
            initAds(false);
        } else {
            // Notify that we need consent
            nativeCallbackSetConsentState(CONSENT_STATE.CONSENT_UNKNOWN.ordinal(), false);
        }
    }

    /**
     * Loads a new consent form.
     * @param autoShow Whether the form should be automatically shown when loaded.
     */
    void loadConsentForm(boolean autoShow) {
        // A form is loaded only when needed. With autoShow false it is preloaded for the next
        // showConsentForm call.
        UserMessagingPlatform.loadConsentForm(
                m_activity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // Set the local consent form class
                        m_consentForm = consentForm;

                        // Automatic showing of the form?
                        if(autoShow) {
                            // Showing the form right after loading is how showConsentForm handles
                            // a form that was missing.
                            showConsentForm();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Notify that this has happened
                        Log.e(TAG, "Unable to load consent form: " + formError.getMessage());
                    }
                }
        );
    }

    /**
     * Checks the user's consent status.
     * Informs the native class about the user's consent state and initializes the ad SDK.
     * @param showedForm Whether the consent form has been shown.
     */
    private void initAds(boolean showedForm) {
        // Check user's consent
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity);
        // The IAB TCF strings are read from default shared preferences, where the UMP SDK stores
        // them. Each string holds one '0' or '1' per purpose or vendor. A missing key reads as "",
        // which grants nothing.
        String purposeConsents = settings.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = settings.getString("IABTCF_VendorConsents", "");
        String vendorLI = settings.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI = settings.getString("IABTCF_PurposeLegitimateInterests", "");
        // The level starts at none and is raised only by the checks below. Each level needs all
        // the purposes of the level before it.
        CONSENT_STATE consentState = CONSENT_STATE.CONSENT_NONE;

        // Check what level of consent that we have
        if(!m_requiresConsent) {
            // Consent is not required
            consentState = (m_underAgeOfConsent) ? CONSENT_STATE.CONSENT_NONE : CONSENT_STATE.CONSENT_PERSONALIZED;
        } else {
            // Purposes 2, 7, 9 and 10 are checked in the legitimate-interest string; purposes 1, 3
            // and 4 are checked in the consent string. For example, a consent string of "1111"
            // with all four LI bits set gives PERSONALIZED, while "1001" stops at
            // NON_PERSONALIZED.
            if (hasConsentFor(new int[]{2, 7, 9, 10}, purposeLI)) {
                // Consent has been given for limited-use purposes
                consentState = CONSENT_STATE.CONSENT_LIMITED;
                if (hasConsentFor(new int[]{1}, purposeConsents)) {
                    // Consent has been given for limited non-personalized ads
                    consentState = CONSENT_STATE.CONSENT_NON_PERSONALIZED;
                    if (hasConsentFor(new int[]{3, 4}, purposeConsents)) {
                        // Consent has been given for fully personalized ads
                        consentState = CONSENT_STATE.CONSENT_PERSONALIZED;
                    }
                }
            }
        }

        // Notify the native class of the user's consent state
        nativeCallbackSetConsentState(consentState.ordinal(), showedForm);

        // Set initial ad request parameters
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // The under-age tag is set only when it applies. Otherwise the SDK default stays in place.
        if(m_underAgeOfConsent) {
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
        }
        RequestConfiguration requestConfiguration = builder.build();

        // Update ad options and ad settings of the mediation partners
        AdColonyAppOptions adColonyOptions = AdColonyMediationAdapter.getAppOptions();
        // For AdColony, GDPR applies exactly when consent is required. The AdColony consent string
        // ("1" or "0") and AppLovin user consent tell whether the level allows personalized ads.
        boolean personalizedConsent = (consentState == CONSENT_STATE.CONSENT_PERSONALIZED);
        adColonyOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, m_requiresConsent);
        adColonyOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, personalizedConsent ? "1" : "0");
        AppLovinPrivacySettings.setHasUserConsent(personalizedConsent, m_activity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(m_underAgeOfConsent, m_activity);

        // Set current ad status (unavailable)
        nativeCallbackSetAdStatus(false);

        // Set ad request configuration
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(m_activity, new OnInitializationCompleteListener() {
            // The SDK callback may not run on the main thread. The managers and banner state are
            // used only on the UI thread, so the work is posted there.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Run on UI thread
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Start ad requesting
                        if(m_bannerAdEnabled && m_bannerAdHideDuration > 0) {
                            // A banner request is queued at startup only if bannerAdSetArea
                            // already stored a pending area. Otherwise the banner waits for the
                            // area or show calls.
                            if(m_pendingBannerPosition != null) {
                                // The pending fields are consumed here. Clearing them stops
                                // bannerAdShow from queueing the same area a second time.
                                m_bannerAdsManager.queueNewRequest(new BannerAdRequestData(m_pendingBannerPosition, m_pendingBannerSize));
                                m_pendingBannerPosition = null;
                                m_pendingBannerSize = null;
                            }
                        }
                        if(m_interstitialAdEnabled) {
                            m_interstitialAdsManager.queueNewRequest(new AdRequestData());
                        }
                        // initAds can run again after a consent form. A second queue attempt is
                        // dropped only while a request is resting; otherwise the request is added
                        // to the queue.
                        if(m_rewardedAdEnabled) {
                            m_rewardedAdsManager.queueNewRequest(new AdRequestData());
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads a new rewarded ad.
     */
    private void loadRewardedAd() {
        // Create AdMob request
        AdRequest adRequest = new AdRequest.Builder().build();

        // Pre-existing rewarded ad?
        if(m_rewardedAd != null) {
            // The old ad is dropped before loading, so while a load is in flight playAd finds no
            // ad and waits for that load.
            m_rewardedAd = null;
        }

        // Load an ad
        RewardedAd.load(
                m_activity,
                rewardedAdUnitId,
                adRequest,
                new RewardedAdLoadCallback() {
                    // Callbacks are moved to the UI thread because the manager state is not
                    // synchronized.
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.w(TAG, "Ad failed to load. Error code " + adError.toString());

                        // Run on UI thread
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set up a request for a new rewarded ad
                                m_rewardedAdsManager.retryLastRequest();

                                // Set current ad status (unavailable)
                                nativeCallbackSetAdStatus(false);
                            }
                        });
                    }

                    // The manager is released before the ad is stored, so a queued request can
                    // start at once. A later load then replaces this ad.
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        // Run on UI thread
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Notify the rewarded ad manager class that the ad request finished
                                m_rewardedAdsManager.requestFinished();

                                // Set the pre-loaded rewarded ad
                                m_rewardedAd = rewardedAd;

                                // Notify the native callback class that the new rewarded ad is available
                                nativeCallbackSetAdStatus(true);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Loads one interstitial. When it is dismissed, the next load waits
     * m_interstitialAdReloadDuration seconds (600 by default).
     */
    private void loadInterstitialAd() {
        // Create AdMob request
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ad
        InterstitialAd.load(
                m_activity,
                interstitialAdUnitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Run on UI thread
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Mark request as finished
                                m_interstitialAdsManager.requestFinished();

                                // Set interstitial ad
                                m_interstitialAd = ad;
                                // The callback is attached right when the ad loads, so it is
                                // always set before interstitialAdShow can show the ad.
                                m_interstitialAd.setFullScreenContentCallback(
                                        new FullScreenContentCallback() {
                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                // Invalidate & set interstitial ad to null
                                                synchronized (this) {
                                                    // The lock is on the anonymous callback, not on the
                                                    // provider, so it does not order this with other
                                                    // threads.
                                                    m_interstitialAd = null;

                                                    // Start a new ad request
                                                    m_interstitialAdsManager.startRestingRequest(new AdRequestData(), m_interstitialAdReloadDuration);
                                                }
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                                // Print error message
                                                Log.e(TAG, "Interstitial ad failed to show fullscreen content. " + adError.getMessage());

                                                // Invalidate & set interstitial ad to null
                                                synchronized (this) {
                                                    m_interstitialAd = null;

                                                    // Request a new ad
                                                    m_interstitialAdsManager.queueNewRequest(new AdRequestData());
                                                }
                                            }
                                        }
                                );
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.w(TAG, "Interstitial ad failed to load. Error code " + adError.toString());

                        // Run on UI thread
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set interstitial ad to null
                                m_interstitialAd = null;

                                // Set up a request for a new interstitial ad
                                m_interstitialAdsManager.retryLastRequest();
                            }
                        });
                    }
                }
        );
    }

    /**
     * Builds an AdView for the pending banner request. It returns when nothing is pending, because
     * the delayed runnable can fire after the request is gone.
     */
    void loadBannerAd() {
        // Only banner requests ever go into m_bannerAdsManager, so this cast relies on that.
        BannerAdRequestData data = (BannerAdRequestData) m_bannerAdsManager.m_pendingRequest;
        if(data == null) {
            return;
        }

        // The size and position are captured now, so the listener later uses the values for this
        // load even if the request object changes.
        AdSize adSize = data.m_size;
        Point position = data.m_position;

        // The field always points at the newest view. onAdLoaded reads the field, not a local
        // copy.
        m_pendingBannerAdView = new AdView(m_activity);
        m_pendingBannerAdView.setAdSize(data.m_size);
        m_pendingBannerAdView.setAdUnitId(bannerAdUnitId);
        m_pendingBannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The active banner's area takes priority. The captured area from the load
                        // is used only when no banner is active.
                        if(m_activeBannerAd != null) {
                            m_bannerAdsManager.startRestingRequest(new BannerAdRequestData(m_activeBannerAd.m_position, m_activeBannerAd.m_size), m_bannerAdReloadDuration);
                            // A full destroy also cancels every auto-hide callback and clears the
                            // preloaded list.
                            destroyBannerAd(true);
                        } else {
                            m_bannerAdsManager.startRestingRequest(new BannerAdRequestData(position, adSize), m_bannerAdReloadDuration);
                            destroyBannerAd(true);
                        }
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.w(TAG, "Ad failed to load. Error code " + loadAdError.toString());

                // Run on UI thread
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Try once more (this will assume the same position & size; may not be the best way to do it, but it works)
                        m_bannerAdsManager.retryLastRequest();
                    }
                });
            }

            @Override
            public void onAdLoaded() {
                // Run on UI thread
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The request has finished for now
                        m_bannerAdsManager.requestFinished();

                        // Check if the ad is usable at the moment
                        if(m_bannerAdInvalidWidth) {
                            // Do not show this ad
                            return;
                        }

                        // If there are no pending requests, it's time to show it
                        if(m_bannerAdsManager.m_pendingRequest == null) {
                            // Add the ad view to the list
                            BannerAdData adData = new BannerAdData(position, adSize, m_pendingBannerAdView);
                            m_activeBannerAd = adData;
                            m_loadedBannerAds.add(adData);

                            // Show the new ad
                            showActiveBannerAd();

                            // Initialize auto-hide
                            adData.m_autoHide = new Runnable() {
                                @Override
                                public void run() {
                                    if(m_activeBannerAd != null) {
                                        m_bannerAdsManager.startRestingRequest(new BannerAdRequestData(m_activeBannerAd.m_position, m_activeBannerAd.m_size), m_bannerAdReloadDuration);
                                    } else if(m_pendingBannerPosition != null && m_pendingBannerSize != null) {
                                        m_bannerAdsManager.startRestingRequest(new BannerAdRequestData(m_pendingBannerPosition, m_pendingBannerSize), m_bannerAdReloadDuration);
                                    } else {
                                        m_bannerAdsManager.startRestingRequest(new BannerAdRequestData(position, adSize), m_bannerAdReloadDuration);
                                    }

                                    // Destroy the ad and remove it from the list
                                    destroyBannerAd(true);
                                }
                            };
                            // This timer is removed in destroyBannerAd(true). A partial destroy
                            // leaves it running. A hide duration of 0 sets no timer.
                            if(m_bannerAdHideDuration > 0) {
                                m_uiHandler.postDelayed(adData.m_autoHide, m_bannerAdHideDuration * 1000);
                            }
                        }
                    }
                });
            }
        });

        // Load the ad
        m_activity.runOnUiThread(new Runnable() {
            // loadAd is posted to the UI thread, so the listener is always in place before the
            // load begins.
            @Override
            public void run() {
                // Create AdMob request
                AdRequest.Builder builder = new AdRequest.Builder();

                // Start ad request
                m_pendingBannerAdView.loadAd(builder.build());
            }
        });
    }

    /**
     * This requires m_activeBannerAd to be non-null. The view is added to the popup's layout even
     * when the popup is hidden, and bannerAdShow displays it later.
     */
    void showActiveBannerAd() {
        ((LinearLayout)m_bannerPopup.getContentView()).addView(m_activeBannerAd.m_view);
        if(m_bannerAdVisible) {
            View root = ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
            // BOTTOM | LEFT makes the offsets count from the bottom-left of the root view,
            // matching the corner described in BannerAdRequestData.
            m_bannerPopup.showAtLocation(root, Gravity.BOTTOM | Gravity.LEFT, m_activeBannerAd.m_position.x, m_activeBannerAd.m_position.y);
            m_bannerPopup.update();
        }
    }

    /**
     * With full false, only the active view is removed from the popup, and the loaded list stays
     * available for reuse by width. With full true, every auto-hide timer is cancelled and the
     * list is cleared.
     */
    void destroyBannerAd(boolean full) {
        // Remove banner ad from the popup window
        if(m_activeBannerAd != null) {
            ((LinearLayout) m_bannerPopup.getContentView()).removeView(m_activeBannerAd.m_view);
        }

        // Remove banner ad from the full ad list
        if(full) {
            // Stop auto-hide callbacks and destroy the ad views
            for (BannerAdData data : m_loadedBannerAds) {
                m_uiHandler.removeCallbacks(data.m_autoHide);
                data.m_view.destroy();
            }

            // Clear list
            m_loadedBannerAds.clear();
        }

        // Mark the banner ad as removed
        m_activeBannerAd = null;

        // Close the popup window
        m_bannerPopup.dismiss();
    }

    /**
     * These are native methods. Each call needs the matching native library to be loaded before it
     * runs.
     */
    public native void nativeCallbackSetAdStatus(boolean status);
    public native void nativeCallbackSetRewardStatus(boolean status);
    public native void nativeCallbackSetRequiresConsent(boolean requiresConsent);
    public native void nativeCallbackSetConsentState(int consentState, boolean showedForm);

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Plays a rewarded ad.
     */
    public void playAd() {
        // Do we have consent to show ads?
        if (!m_consentInformation.canRequestAds()) {
            // No ad is shown without UMP permission. The form is shown instead and the reward is
            // reported as failed right away.
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Load and show a consent form
                    showConsentForm();
                }
            });

            // Notify that no reward was given
            nativeCallbackSetRewardStatus(false);
            return;
        }

        // Run on UI thread
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the rewarded ad isn't loaded yet, just try to load one
                if(m_rewardedAd != null) {
                    // If there is a loaded rewarded advertisement, show it
                    final RewardedAd ad = m_rewardedAd;

                    // The loaded ad will become invalidated as of now, so clear the field
                    m_rewardedAd = null;

                    // Notify the native callback class that the ad is no longer available
                    nativeCallbackSetAdStatus(false);

                    // Set the content callback where we schedule the next rewarded ad for loading when the current one has been closed
                    ad.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                    // Show debug log
                                    Log.e(TAG, "Ad failed to show. " + adError.getMessage());

                                    // Multithreading protection
                                    m_activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Notify listener that video playback failed
                                            nativeCallbackSetRewardStatus(false);

                                            // Request a new rewarded ad
                                            m_rewardedAdsManager.queueNewRequest(new AdRequestData());
                                        }
                                    });
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // The lock is on the callback object itself. The next rewarded
                                    // load waits m_postRewardedAdDelay seconds (120 by default).
                                    synchronized (this) {
                                        // Start a new request after the post-ad delay
                                        m_rewardedAdsManager.startRestingRequest(new AdRequestData(), m_postRewardedAdDelay);
                                    }
                                }
                            }
                    );

                    // Finally, show the rewarded ad
                    ad.show(
                            m_activity,
                            new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    // Multithreading protection
                                    m_activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Notify listener that video playback finished successfully
                                            nativeCallbackSetRewardStatus(true);
                                        }
                                    });
                                }
                            }
                    );
                } else {
                    // No ad loaded; request one unless a request is already under way
                    if (m_consentInformation.canRequestAds() && m_rewardedAdsManager.m_pendingRequest == null) {
                        // Asks for consent again because it may have changed since the check at
                        // the top of this method.
                        m_rewardedAdsManager.queueNewRequest(new AdRequestData());
                    }
                }
            }
        });
    }

    /**
     * Requests the consent dialog to be shown.
     */
    void showConsentDialog() {
        // Convert into a UI thread task
        m_activity.runOnUiThread(() -> {
            // Show consent form
            showConsentForm();
        });
    }

    /**
     * Shows the consent form to the user.
     */
    private void showConsentForm() {
        // Shows the form that is already loaded. If none is loaded, one is loaded and shown as
        // soon as it arrives.
        if(m_consentForm == null) {
            // Load a consent form and show it when loaded
            loadConsentForm(true);
        } else {
            // Show dialog
            m_consentForm.show(
                    m_activity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            // A dismissal can come with an error. Ads are still re-initialized,
                            // using whatever consent is stored.
                            if (formError != null) {
                                Log.w(
                                        TAG,
                                        String.format(
                                                "%s: %s", formError.getErrorCode(), formError.getMessage()));
                            }

                            // Load another consent form in case one is needed
                            loadConsentForm(false);

                            // Initialize ads
                            initAds(true);
                        }
                    }
            );
        }
    }

    /**
     * Purpose ids start at 1, so purpose 1 is character 0. A string shorter than the id counts as
     * no consent; for example "10" gives no consent for purpose 3.
     */
    private boolean hasConsentAttribute(String purposeConsents, int purposeId) {
        if (purposeConsents == null) {
            return false;
        }
        return purposeConsents.length() >= purposeId && purposeConsents.charAt(purposeId - 1) == '1';
    }

    /**
     * Every listed purpose must be set. The method stops at the first missing one and logs its id.
     */
    private boolean hasConsentFor(int[] purposeIds, String purposeConsents) {
        for (int id : purposeIds) {
            if (!hasConsentAttribute(purposeConsents, id)) {
                Log.e(TAG, "hasConsentFor: denied for purpose #" + id);
                return false;
            }
        }
        return true;
    }

    /**
     * Places the banner in a horizontal strip given in screen pixels. The banner is at most 320 dp
     * wide and is centred in the strip.
     */
    void bannerAdSetArea(int xInPixels, int widthInPixels) {
        if(!m_bannerAdEnabled) {
            return;
        }

        // Run on UI thread
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remove the current banner ad from popup (don't remove the ad from the active ad list!)
                destroyBannerAd(false);

                // Calculate position
                Point position = new Point(xInPixels, 0);
                float targetWidth = widthInPixels * m_pixelsToDp;
                // Below 120 dp there is no room for a banner. The flag stays set until a later
                // call passes a wider area.
                m_bannerAdInvalidWidth = (targetWidth < 120.0f);
                if(m_bannerAdInvalidWidth) {
                    // Do not show a banner ad
                    Log.w(TAG, "Not enough space to show banner ad.");
                    return;
                }

                // If space is > 320dp, put in the middle
                if(targetWidth > 320.0f) {
                    // Place it in the center
                    position.x += (int) (((targetWidth - 320.0f) / m_pixelsToDp) * 0.5f);
                    targetWidth = 320.0f;
                }

                // Calculate adaptive size
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(m_activity, (int) targetWidth);

                // Is the auto-hide feature active?
                if(m_bannerAdHideDuration == 0) {
                    // Always show the last defined state of the ad
                    m_pendingBannerPosition = position;
                    m_pendingBannerSize = adSize;
                } else {
                    // Is there an active waiting state?
                    if(m_bannerAdsManager.isResting()) {
                        // Auto-hide hasn't triggered yet; set the resting request so it uses the new parameters
                        BannerAdRequestData data = (BannerAdRequestData) m_bannerAdsManager.m_pendingRequest;
                        // The resting request is edited in place, so the delayed load uses this
                        // new area.
                        data.m_position = position;
                        data.m_size = adSize;
                    } else {
                        if(m_bannerAdVisible) {
                            // Try to find a preloaded ad with the same size
                            BannerAdData ad = null;
                            for(BannerAdData loadedAd : m_loadedBannerAds) {
                                // Only the width is compared. A preloaded banner of that width is
                                // reused at the new position.
                                if(loadedAd.m_size.getWidth() == adSize.getWidth()) {
                                    ad = loadedAd;
                                    break;
                                }
                            }

                            // Was such an ad found?
                            if(ad != null) {
                                m_activeBannerAd = ad;
                                m_activeBannerAd.m_position = position;

                                // Show the ad
                                showActiveBannerAd();
                            } else {
                                // Queue a new request
                                m_bannerAdsManager.queueNewRequest(new BannerAdRequestData(position, adSize));
                            }
                        } else {
                            // Set the pending state accordingly so it will be shown the next time the window is visible again
                            m_pendingBannerPosition = position;
                            m_pendingBannerSize = adSize;
                        }
                    }
                }
            }
        });
    }

    /**
     * Dismisses the popup but keeps the active banner, so bannerAdShow can show it again without a
     * new load.
     */
    void bannerAdHide() {
        if(!m_bannerAdEnabled) {
            return;
        }

        // Run on UI thread
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mark the ad as invisible
                m_bannerAdVisible = false;

                // Hide the popup window - note: Should the ad be removed from the popup window or not?
                m_bannerPopup.dismiss();
            }
        });
    }

    /**
     * Marks the banner visible. Then it either queues the pending area, or shows the last active
     * banner again if no area is pending.
     */
    void bannerAdShow() {
        if(!m_bannerAdEnabled) {
            return;
        }

        // Run on UI thread
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mark the ad as visible
                m_bannerAdVisible = true;

                // Is there an active waiting state?
                if(m_bannerAdsManager.isResting()) {
                    // Auto-hide hasn't triggered yet; do nothing
                    return;
                } else {
                    // Is there a pending request?
                    if(m_pendingBannerPosition != null && m_pendingBannerSize != null) {
                        // Queue a new ad request with the pending parameters
                        m_bannerAdsManager.queueNewRequest(new BannerAdRequestData(m_pendingBannerPosition, m_pendingBannerSize));

                        // Remove the pending parameters
                        m_pendingBannerPosition = null;
                        m_pendingBannerSize = null;
                    } else {
                        // Try to show the last shown state
                        if(m_activeBannerAd != null) {
                            // The first child of the content frame is the anchor for the popup.
                            View root = ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
                            m_bannerPopup.showAtLocation(root, Gravity.BOTTOM | Gravity.LEFT, m_activeBannerAd.m_position.x, m_activeBannerAd.m_position.y);
                            m_bannerPopup.update();
                        }
                    }
                }
            }
        });
    }

    void interstitialAdShow() {
        // The ad is checked here on the calling thread, and the posted task checks the field
        // again, as a callback may have cleared it before the task runs.
        if (m_interstitialAd != null) {
            m_uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                if (m_interstitialAd != null)
                                    m_interstitialAd.show(m_activity);
                            }
                        }
                    });
        }
    }
}
