/*
 * Robolectric tests of the activity's whole start. One runs a full lifecycle without the native
 * library, checks services, the layout listener, receivers and delayed immersive mode, then tears
 * down and expects both receivers gone. The other fakes a device with too old an OpenGL ES version
 * and an installed store, and expects a failed start with a dialog that leads to the store page.
 * The helpers search ShadowLog and the application's registered receivers.
 */
package com.quavorio.fs18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FS18ActivityTest {

  @Before
  public void setUp() throws Exception {
    // Has to run before any activity is built.
    Host.startProviders();
    // The analytics SDK logs each event it creates.
    FacebookSdk.setIsDebugEnabled(true);
    FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
  }

  /**
   * Looks only at entries logged under the given tag.
   */
  private static boolean logged(String tag, String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      if (item.msg.contains(text))
        return true;
    }
    return false;
  }

  /**
   * Looks at every tag, for messages such as the SDK's app-event logs.
   */
  private static boolean logContains(String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.msg.contains(text))
        return true;
    }
    return false;
  }

  /**
   * Matches the receiver by identity, and only together with a filter that has the action.
   */
  private static boolean hasReceiver(Object receiver, String action) {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
      if (wrapper.broadcastReceiver == receiver && wrapper.intentFilter.hasAction(action))
        return true;
    }
    return false;
  }

  @Test
  public void startsWithoutTheNativeLibraryAndStopsCleanly() {
    ActivityController<FS18Activity> controller = Robolectric.buildActivity(FS18Activity.class);
    // The test JVM has no native library to load, so loading fails and the start has to go on
    // without it.
    FS18Activity activity = controller.create().start().resume().visible().get();

    // ReLinker's two tries failed, the event went to analytics, and the start went on.
    assertTrue(logged("FS18Activity", "Exception while ReLinker.recursively().loadLibrary()"));
    assertTrue(logContains("\"_eventName\":\"LOAD_LIBRARY_FAILED\""));
    // part1 holds the number of tries made, 2, and part2 the library name.
    assertTrue(logContains("\"part1\":\"2\""));
    assertTrue(logContains("\"part2\":\"fs18\""));

    assertNotNull(activity.getBluetoothBase());
    assertNotNull(activity.getBluetoothClient());
    assertNotNull(activity.getBluetoothServer());
    assertNotNull(activity.getNetworkUtil());
    assertNotNull(activity.getGameService());
    assertNotNull(activity.getIAPDevice());
    assertNotNull(activity.getSoftKeyboard());
    assertNotNull(activity.getWifiDevice());
    assertNotNull(activity.getRewardedAdsProvider());
    // The ready flags are set even though the library did not load.
    assertTrue(activity.jniReady());
    assertTrue(activity.activityReady());
    assertFalse(activity.activityFailed());

    // The soft keyboard listens to the layout of the engine's view.
    View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // ViewTreeObserver has no getter for its listeners, so the private list is read by reflection.
    Object listeners = ReflectionHelpers.getField(rootView.getViewTreeObserver(), "mOnGlobalLayoutListeners");
    List<?> data = ReflectionHelpers.getField(listeners, "mData");
    assertTrue(data.contains(activity.getSoftKeyboard()));

    // Each of the two receivers has to be registered for the action checked with it.
    assertTrue(hasReceiver(activity.getBluetoothClient(), BluetoothDevice.ACTION_FOUND));
    assertTrue(hasReceiver(activity.getBluetoothServer(), BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));

    // Immersive mode follows focus after 500 ms.
    controller.windowFocusChanged(true);
    View decorView = activity.getWindow().getDecorView();
    // 499 ms after focus the immersive flag is still clear; the next millisecond lets the delayed
    // task run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    assertEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    // Masking leaves just the three flags, all of which have to be set.
    assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
        decorView.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));

    // isPaused follows pause and resume.
    controller.pause();
    assertTrue(activity.isPaused());
    controller.resume();
    assertFalse(activity.isPaused());

    // Destroy has to unregister both receivers.
    controller.pause().stop().destroy();
    assertFalse(hasReceiver(activity.getBluetoothClient(), BluetoothDevice.ACTION_FOUND));
    assertFalse(hasReceiver(activity.getBluetoothServer(), BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
  }

  @Test
  public void incompatibleDeviceShowsTheStoreDialogAndFails() {
    FeatureInfo gles = new FeatureInfo();
    // reqGlEsVersion holds the major version in its high 16 bits, so this device offers OpenGL ES
    // 2.0 only.
    gles.reqGlEsVersion = 0x00020000;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(gles);
    // The store app is installed.
    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quavorio.fs18.google"));
    // Registering a component with a market-scheme VIEW filter makes the store intent resolve to
    // it.
    ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("market");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);

    // Only create runs, since the failure is expected to end the start there.
    ActivityController<FS18Activity> controller = Robolectric.buildActivity(FS18Activity.class).create();
    FS18Activity activity = controller.get();

    assertTrue(activity.activityFailed());
    assertFalse(activity.activityReady());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.device_incompatible), shadowOf(dialog).getMessage().toString());
    Button ok = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(activity.getString(R.string.ok_button_string), ok.getText().toString());
    // Back cannot cancel the dialog.
    assertFalse(shadowOf(dialog).isCancelable());
    // No receivers were registered.
    assertFalse(hasReceiver(activity.getBluetoothClient(), BluetoothDevice.ACTION_FOUND));

    // The click has to open the store page in the store's package and finish the activity; the
    // looper is idled so the work queued by the click runs.
    ok.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(storeIntent.getData(), started.getData());
    assertEquals("com.android.vending", started.getPackage());
    assertTrue(activity.isFinishing());
    // Destroys the activity that this test created.
    controller.destroy();
  }
}
