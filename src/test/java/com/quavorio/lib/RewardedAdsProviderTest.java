/*
 * Exercises RewardedAdsProvider, which loads and shows rewarded, interstitial and banner ads
 * behind a consent check, in a Robolectric activity. Each test resets ConsentServer's static
 * switches, builds the activity and calls the provider's public methods. The engine shadow records
 * every callback sent to the game as a string and keeps the latest consent, ad and reward values.
 * Ad timers run on the main looper, so tests advance time with idle and idleFor and check the
 * state just before and at each reload or retry. Private flags and durations are set by reflection
 * before init, to switch ads on or change timings.
 */
package com.quavorio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdSize;
import com.google.android.ump.ConsentServer;
import com.quavorio.fs18.FS18Activity;
import com.quavorio.fs18.Host;
import com.quavorio.fs18.engine.ShadowRewardedAdsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Ads, consent and remote config through the activity's RewardedAdsProvider, on the stand-ins for
 * the ad and consent servers. The engine's callbacks are read from its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdsProviderTest {
  /**
   * The consent levels as the engine receives them, compared with consentState.
   */
  private static final int UNKNOWN = 1;
  private static final int NONE = 2;
  private static final int LIMITED = 3;
  private static final int NON_PERSONALIZED = 4;
  private static final int PERSONALIZED = 5;
  /** IABTCF_PurposeLegitimateInterests with purposes 2, 7, 9 and 10 set. */
  private static final String ALL_LEGITIMATE_INTERESTS = "0100001011";

  private FS18Activity m_activity;
  private RewardedAdsProvider m_provider;
  private ShadowRewardedAdsProvider m_engine;

  @Before
  public void setUp() throws Exception {
    // Static switches carry over between tests in the same process, so each test starts with no
    // consent required and no failing updates.
    ConsentServer.s_consentRequired = false;
    ConsentServer.s_failingUpdates = 0;
    Host.startProviders();
    m_activity = Robolectric.buildActivity(FS18Activity.class).setup().get();
    m_provider = m_activity.getRewardedAdsProvider();
    m_engine = Shadow.extract(m_provider);
  }

  private static void idle() {
    // Runs only the tasks already due, while idleFor also moves the looper clock forward and fires
    // delayed tasks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idleFor(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private static int logCount(String text) {
    // Counts the lines under the provider's tag that start with the given text, so each retry adds
    // one.
    int count = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RewardedAdsProvider"))
      count += item.msg.startsWith(text) ? 1 : 0;
    return count;
  }

  private void setConsentStrings(String purposeConsents, String purposeLegitimateInterests) {
    // commit writes synchronously, so the provider sees the new strings at once.
    PreferenceManager.getDefaultSharedPreferences(m_activity).edit()
        .putString("IABTCF_PurposeConsents", purposeConsents)
        .putString("IABTCF_PurposeLegitimateInterests", purposeLegitimateInterests)
        .commit();
  }

  @Test
  public void withoutConsentNeededARewardedAdLoadsAndPlaysToAReward() {
    m_provider.init();
    idle();
    assertFalse(m_engine.requiresConsent);
    // With no consent required, the level is personalized at once, no form is shown and a rewarded
    // ad loads.
    assertEquals(PERSONALIZED, (int) m_engine.consentState);
    assertFalse(m_engine.showedForm);
    assertTrue(m_engine.adStatus);

    m_provider.playAd();
    idle();
    // Playing uses up the loaded ad, so adStatus drops to false before the reward arrives; the
    // callback list fixes the whole order.
    assertFalse(m_engine.adStatus);
    assertTrue(m_engine.rewardStatus);
    assertEquals(List.of("requiresConsent=false", "consentState=5,showedForm=false", "adStatus=false", "adStatus=true",
        "adStatus=false", "rewardStatus=true"), m_engine.callbacks);

    // The next ad loads after the post-reward rest of 120 s.
    idleFor(119);
    // At 119 s no new ad has loaded, and at 120 s one has.
    assertFalse(m_engine.adStatus);
    idleFor(1);
    assertTrue(m_engine.adStatus);
  }

  @Test
  public void remoteConfigDefaultsReachTheProvider() {
    // The activity's setup has already loaded the config.
    assertTrue(m_provider.m_isConfigLoaded);
    // Non-default values are set first, so the assertions below show that loadConfig overwrote
    // each one.
    ReflectionHelpers.setField(m_provider, "m_bannerAdEnabled", true);
    ReflectionHelpers.setField(m_provider, "m_bannerAdReloadDuration", 1);
    ReflectionHelpers.setField(m_provider, "m_bannerAdHideDuration", 2);
    ReflectionHelpers.setField(m_provider, "m_interstitialAdEnabled", true);
    ReflectionHelpers.setField(m_provider, "m_interstitialAdReloadDuration", 3);

    ReflectionHelpers.<RemoteConfig>getField(m_activity, "m_remoteConfig").loadConfig(m_provider);
    idle();
    // The defaults are banner and interstitial off, banner reload 300 s, banner hide 60 s and
    // interstitial reload 600 s.
    assertFalse(ReflectionHelpers.<Boolean>getField(m_provider, "m_bannerAdEnabled"));
    assertEquals(300, (int) ReflectionHelpers.<Integer>getField(m_provider, "m_bannerAdReloadDuration"));
    assertEquals(60, (int) ReflectionHelpers.<Integer>getField(m_provider, "m_bannerAdHideDuration"));
    assertFalse(ReflectionHelpers.<Boolean>getField(m_provider, "m_interstitialAdEnabled"));
    assertEquals(600, (int) ReflectionHelpers.<Integer>getField(m_provider, "m_interstitialAdReloadDuration"));
  }

  @Test
  public void withConsentRequiredPlayAdShowsTheFormAndTheLevelComesFromTheTcfStrings() {
    ConsentServer.s_consentRequired = true;
    m_provider.init();
    idle();
    assertTrue(m_engine.requiresConsent);
    assertEquals(UNKNOWN, (int) m_engine.consentState);
    // While consent is unknown no ad is requested, so adStatus stays null.
    assertNull(m_engine.adStatus);

    // No ad may be requested: the form is shown instead, and no reward.
    setConsentStrings("1111", ALL_LEGITIMATE_INTERESTS);
    m_provider.playAd();
    // The reward is false at once, before the looper runs.
    assertFalse(m_engine.rewardStatus);
    idle();
    // With purposes 1 to 4 consented and all legitimate interests set, the level becomes
    // personalized, the form counts as shown, an ad loads and the mediation privacy flag reports
    // consent.
    assertEquals(PERSONALIZED, (int) m_engine.consentState);
    assertTrue(m_engine.showedForm);
    assertTrue(m_engine.adStatus);
    assertTrue(AppLovinPrivacySettings.hasUserConsent(m_activity));

    // The mediation partners hear that personalized ads were declined.
    setConsentStrings("1001", ALL_LEGITIMATE_INTERESTS);
    // "1001" withdraws purposes 2 and 3, which gives NON_PERSONALIZED and clears the mediation
    // consent flag.
    m_provider.showConsentDialog();
    idle();
    assertEquals(NON_PERSONALIZED, (int) m_engine.consentState);
    assertFalse(AppLovinPrivacySettings.hasUserConsent(m_activity));

    setConsentStrings("0111", ALL_LEGITIMATE_INTERESTS);
    m_provider.showConsentDialog();
    idle();
    // "0111" withdraws purpose 1, which gives LIMITED.
    assertEquals(LIMITED, (int) m_engine.consentState);

    // With the last character, legitimate interest 10, cleared, the level is NONE even though
    // every purpose is consented.
    setConsentStrings("1111", "0100001010");
    m_provider.showConsentDialog();
    idle();
    assertEquals(NONE, (int) m_engine.consentState);
  }

  @Test
  public void aFailedConsentUpdateIsRetried() {
    ConsentServer.s_failingUpdates = 2;
    m_provider.init();
    idle();
    // The first retry comes at once, the second after 5 s.
    assertEquals(2, logCount("Failed to get consent info update"));
    // After two logged failures consent is still unknown; 5 s later the third try succeeds and an
    // ad loads.
    assertNull(m_engine.requiresConsent);
    idleFor(5);
    assertFalse(m_engine.requiresConsent);
    assertEquals(PERSONALIZED, (int) m_engine.consentState);
    assertTrue(m_engine.adStatus);
  }

  @Test
  public void aFailedRewardedLoadIsRetriedAlongTheRetryTimesAndPlayAdWaitsForIt() {
    // An empty ad unit id makes every load fail until the id is restored below.
    m_provider.rewardedAdUnitId = "";
    m_provider.init();
    idle();
    // The first failure happens at once, and the second comes at 5 s, not at 4.
    assertEquals(1, logCount("Ad failed to load"));
    assertFalse(m_engine.adStatus);
    idleFor(4);
    assertEquals(1, logCount("Ad failed to load"));
    idleFor(1);
    assertEquals(2, logCount("Ad failed to load"));

    // Without a loaded ad, playing one gives no reward yet and queues no second request.
    m_provider.playAd();
    // No reward answer yet, so rewardStatus stays null.
    idle();
    assertNull(m_engine.rewardStatus);

    // A valid id lets the next retry succeed.
    m_provider.rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    // The third try comes 15 s after the second.
    idleFor(14);
    // The third try comes at 15 s after the second, not at 14.
    assertEquals(2, logCount("Ad failed to load"));
    assertFalse(m_engine.adStatus);
    idleFor(1);
    assertTrue(m_engine.adStatus);
    // No second load replaces the loaded ad.
    idleFor(60);
    // Sixty more seconds bring no second load: exactly one adStatus=true callback, and the ad is
    // still held.
    int loaded = 0;
    for (String callback : m_engine.callbacks)
      loaded += callback.equals("adStatus=true") ? 1 : 0;
    assertEquals(1, loaded);
    assertNotNull(ReflectionHelpers.getField(m_provider, "m_rewardedAd"));
  }

  @Test
  public void interstitialLoadsShowsAndReloadsAfterTheReloadDuration() {
    // Enabled by reflection because the default config turns interstitials off.
    ReflectionHelpers.setField(m_provider, "m_interstitialAdEnabled", true);
    m_provider.init();
    idle();
    assertNotNull(ReflectionHelpers.getField(m_provider, "m_interstitialAd"));

    m_provider.interstitialAdShow();
    idle();
    // Showing uses up the ad, and the reload comes 600 s later, not at 599.
    assertNull(ReflectionHelpers.getField(m_provider, "m_interstitialAd"));
    idleFor(599);
    assertNull(ReflectionHelpers.getField(m_provider, "m_interstitialAd"));
    idleFor(1);
    assertNotNull(ReflectionHelpers.getField(m_provider, "m_interstitialAd"));
  }

  private PopupWindow bannerPopup() {
    return ReflectionHelpers.getField(m_provider, "m_bannerPopup");
  }

  @Test
  public void bannerIsPlacedInItsAreaHiddenAfterAMinuteAndReloaded() {
    // Banners are also off by default.
    ReflectionHelpers.setField(m_provider, "m_bannerAdEnabled", true);
    m_provider.init();
    idle();

    // Narrower than 120 dp: refused.
    m_provider.bannerAdSetArea(0, 100);
    // A width of 100 is below 120 and is refused with a log line.
    idle();
    assertEquals(1, logCount("Not enough space to show banner ad."));

    // While hidden the area is kept pending; shown, a 320 dp banner is centred in a 400 dp area.
    m_provider.bannerAdSetArea(10, 400);
    idle();
    // The area was set while the banner is hidden, so the popup is not showing.
    assertFalse(bannerPopup().isShowing());
    m_provider.bannerAdShow();
    idle();
    PopupWindow popup = bannerPopup();
    assertTrue(popup.isShowing());
    assertEquals(1, ((LinearLayout) popup.getContentView()).getChildCount());
    Object activeBanner = ReflectionHelpers.getField(m_provider, "m_activeBannerAd");
    assertEquals(320, ReflectionHelpers.<AdSize>getField(activeBanner, "m_size").getWidth());
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
    // The banner is 320 wide, so x = 10 + (400 − 320) / 2 = 50, anchored at the bottom left.
    assertEquals(50, params.x);
    assertEquals(0, params.y);
    assertEquals(Gravity.BOTTOM | Gravity.LEFT, params.gravity);

    // Hide and show again without a new load.
    m_provider.bannerAdHide();
    // Hiding and showing reuse the same popup and banner without a new load.
    idle();
    assertFalse(popup.isShowing());
    m_provider.bannerAdShow();
    idle();
    assertTrue(popup.isShowing());

    // A new area shows the loaded banner of the same width at the new position.
    m_provider.bannerAdSetArea(100, 400);
    idle();
    assertTrue(popup.isShowing());
    params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
    // The new area gives x = 100 + (400 − 320) / 2 = 140.
    assertEquals(140, params.x);

    // Auto-hidden after 60 s, reloaded 300 s later.
    idleFor(60);
    // After 60 s the popup hides and the active banner is dropped; the banner shows again 300 s
    // later, not at 299.
    assertFalse(popup.isShowing());
    assertNull(ReflectionHelpers.getField(m_provider, "m_activeBannerAd"));
    idleFor(299);
    assertFalse(popup.isShowing());
    idleFor(1);
    assertTrue(popup.isShowing());
  }

  @Test
  public void withAHideDurationOfZeroTheBannerStaysShown() {
    ReflectionHelpers.setField(m_provider, "m_bannerAdEnabled", true);
    // A hide duration of 0 turns auto-hide off, so the banner is still showing after 600 s.
    ReflectionHelpers.setField(m_provider, "m_bannerAdHideDuration", 0);
    m_provider.init();
    idle();
    m_provider.bannerAdSetArea(10, 400);
    m_provider.bannerAdShow();
    idle();
    assertTrue(bannerPopup().isShowing());
    idleFor(600);
    assertTrue(bannerPopup().isShowing());
  }
}
