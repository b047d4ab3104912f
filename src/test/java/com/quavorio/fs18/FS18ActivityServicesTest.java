/*
 * Robolectric tests of the activity's services, each on an activity that setUp builds fresh once
 * the manifest's providers exist. The analytics SDK is put into debug logging of app events, so
 * appEvents can read every posted event back out of ShadowLog. Tests steer the activity through
 * shadows of the display, package manager, build values and UI mode, and set some private fields
 * by reflection. The URL check test starts a local HTTP server, which tearDown stops.
 */
package com.quavorio.fs18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.quavorio.lib.AssetsDownloaderHelper;
import com.quavorio.lib.IAPDevice;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The activity's services for the engine, called on the activity as the start creates it. */
@RunWith(RobolectricTestRunner.class)
public class FS18ActivityServicesTest {
  /**
   * Built anew for each test by setUp.
   */
  private FS18Activity m_activity;
  /**
   * Set only by the URL check test, so tearDown checks it for null first.
   */
  private HttpServer m_server;

  @Before
  public void setUp() throws Exception {
    // Providers have to exist before the activity is built.
    Host.startProviders();
    // Debug mode together with the APP_EVENTS logging behavior makes the SDK log each event it
    // creates.
    FacebookSdk.setIsDebugEnabled(true);
    FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    // setup() runs create, start, postCreate, resume and visible, so each test starts from a
    // resumed, visible activity.
    m_activity = Robolectric.buildActivity(FS18Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the server at once, without waiting for open exchanges.
    if (m_server != null)
      m_server.stop(0);
  }

  /**
   * Keeps log order, so the last element is the newest event.
   */
  private static List<String> appEvents() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.msg.contains("Created app event"))
        events.add(item.msg);
    }
    return events;
  }

  private ShadowPackageManager packageManager() {
    return shadowOf(m_activity.getPackageManager());
  }

  /**
   * The DEFAULT category is added because implicit intents passed to startActivity resolve only to
   * filters that carry it; the filter passed in is changed.
   */
  private void installActivity(String packageName, IntentFilter filter) {
    ComponentName component = new ComponentName(packageName, packageName + ".Main");
    packageManager().addActivityIfNotPresent(component);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    packageManager().addIntentFilterForActivity(component, filter);
  }

  // --- 3 device and display info ---

  @Test
  public void windowSizeIsStoredInLandscapeOrder() {
    // The display is set up portrait, 1080 by 1920; the expected width is the larger side, 1920,
    // and the height 1080.
    ShadowDisplay display = shadowOf(m_activity.getWindowManager().getDefaultDisplay());
    display.setRealWidth(1080);
    display.setRealHeight(1920);
    m_activity.updateWindowSize();
    assertEquals(1920, m_activity.getWindowWidth());
    assertEquals(1080, m_activity.getWindowHeight());
    assertEquals(1920, m_activity.getMaxWindowDimension());

    // Landscape input gives the same values, so the stored order does not depend on how the
    // display is turned.
    display.setRealWidth(1920);
    display.setRealHeight(1080);
    m_activity.updateWindowSize();
    assertEquals(1920, m_activity.getWindowWidth());
    assertEquals(1080, m_activity.getWindowHeight());
  }

  @Test
  public void displayRotationIsPolledUnlessAnIapFetchIsPending() {
    ShadowDisplay display = shadowOf(m_activity.getWindowManager().getDefaultDisplay());
    IAPDevice iapDevice = m_activity.getIAPDevice();

    // Pending before any poll: 1, and one event however often it is asked.
    ReflectionHelpers.setField(iapDevice, "m_fetchState", IAPDevice.FETCH_STATE.PENDING);
    // With a fetch pending and no poll yet, the expected answer is 1 whatever the display reports.
    display.setRotation(Surface.ROTATION_270);
    assertEquals(1, m_activity.getDisplayRotation());
    // Asking twice must still log a single poll error, as counted below.
    assertEquals(1, m_activity.getDisplayRotation());
    // Counts only the poll error events among all logged app events.
    int pollErrors = 0;
    for (String event : appEvents()) {
      if (event.contains("\"_eventName\":\"DISPLAY_ROTATION_POLL_ERROR\""))
        pollErrors++;
    }
    assertEquals(1, pollErrors);

    // Not pending: the display is polled, at most every 500 ms.
    ReflectionHelpers.setField(iapDevice, "m_fetchState", IAPDevice.FETCH_STATE.NONE);
    // Nothing pending now, so the display is read and ROTATION_270 comes back.
    assertEquals(Surface.ROTATION_270, m_activity.getDisplayRotation());
    display.setRotation(Surface.ROTATION_90);
    // The rotation changed, yet 270 is still returned, because this call comes within 500 ms of
    // the last poll.
    assertEquals(Surface.ROTATION_270, m_activity.getDisplayRotation());

    // Pending after a poll: the last polled value.
    ReflectionHelpers.setField(iapDevice, "m_fetchState", IAPDevice.FETCH_STATE.PENDING);
    // Pending again: the cached 270 from the last poll is returned, not 1.
    assertEquals(Surface.ROTATION_270, m_activity.getDisplayRotation());
  }

  @Test
  public void screenRotationIsGivenInDegrees() {
    ShadowDisplay display = shadowOf(m_activity.getWindowManager().getDefaultDisplay());
    // The Surface constants ROTATION_0 to ROTATION_270 are 0 to 3, so each indexes its degrees
    // here; for example ROTATION_180, which is 2, gives 180.
    int[] degrees = {0, 90, 180, 270};
    for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
      display.setRotation(rotation);
      assertEquals(degrees[rotation], m_activity.getScreenRotation());
    }
  }

  @Test
  public void deviceChecksFollowTheBuildValues() {
    // The feature is declared so that only the device checks below decide what hasBluetooth
    // returns.
    packageManager().setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
    // A phone build: not a TV, Bluetooth present, online backup allowed and no exit workaround.
    ShadowBuild.setManufacturer("Google");
    ShadowBuild.setModel("Pixel");
    assertFalse(m_activity.isTvDevice());
    assertTrue(m_activity.hasBluetooth());
    assertTrue(m_activity.onlineBackupSupported());
    assertFalse(m_activity.enableExitCrashWorkaround());
    assertFalse(m_activity.isSamsungDeviceWithAndroidM());

    // This manufacturer with a TV model counts as a TV, which hides Bluetooth although the feature
    // is declared and turns online backup off.
    ShadowBuild.setManufacturer("Amazon");
    ShadowBuild.setModel("AFTMM");
    assertTrue(m_activity.isAmazonFireTV());
    assertTrue(m_activity.isTvDevice());
    assertFalse(m_activity.hasBluetooth());
    assertFalse(m_activity.isAmazonFirePhone());
    assertTrue(m_activity.isAmazonKitKatDevice());
    assertFalse(m_activity.onlineBackupSupported());

    // Changing only the model moves the device from the TV checks to the phone checks.
    ShadowBuild.setModel("SD4930UR");
    assertTrue(m_activity.isAmazonFirePhone());
    assertFalse(m_activity.isTvDevice());

    // Keeping the model, the manufacturer alone turns the exit crash workaround on and online
    // backup back on.
    ShadowBuild.setManufacturer("HUAWEI");
    assertTrue(m_activity.isHuaweiDevice());
    assertTrue(m_activity.enableExitCrashWorkaround());
    assertTrue(m_activity.onlineBackupSupported());

    ShadowBuild.setManufacturer("samsung");
    assertTrue(m_activity.isSamsungDeviceWithAndroidM());
    // Manufacturer and model are joined with a semicolon, manufacturer first.
    assertEquals("samsung;SD4930UR", m_activity.getBuildManufacturerModel());

    // An Android TV reports no Bluetooth either.
    UiModeManager uiModeManager = (UiModeManager) m_activity.getSystemService(Context.UI_MODE_SERVICE);
    // A television UI mode makes the device a TV whatever the build values say, and so again
    // without Bluetooth.
    shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    assertTrue(m_activity.isAndroidTvDevice());
    assertTrue(m_activity.isTvDevice());
    assertFalse(m_activity.hasBluetooth());
  }

  @Test
  public void memoryTypeComesFromMeminfoUnlessTheDeviceIsMarked() throws Exception {
    // The first line of /proc/meminfo on the machine running the test gives total memory in kB;
    // only its digits are kept.
    String totalLine = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0);
    int totalKb = Integer.parseInt(totalLine.replaceAll("[^0-9]", ""));
    // The limits are 768 MB and 1024 MB in kB: 800,000 kB is above 786,432 and not above
    // 1,048,576, so the expected type is 1; 2,000,000 kB gives 2.
    int expected = totalKb <= 768 * 1024 ? 0 : (totalKb <= 1024 * 1024 ? 1 : 2);
    assertEquals(expected, m_activity.getMemoryDeviceType());

    // Raising the counter to 3 marks the device, and a marked device gets type 0 whatever meminfo
    // says.
    m_activity.changeLowMemCounter(3);
    assertEquals(0, m_activity.getMemoryDeviceType());
  }

  @Test
  public void numberOfCoresCountsTheCpuEntries() {
    // matches() must fit the whole name, so cpu0 counts but entries such as cpufreq or cpuidle do
    // not.
    File[] cpus = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]+"));
    assertEquals(cpus.length, m_activity.getNumberOfCores());
    assertTrue(m_activity.getNumberOfCores() >= 1);
  }

  // --- 4 persistent values ---

  @Test
  public void persistentValuesRoundTripAndAMistypedEntryIsDropped() {
    // Both types are stored in the preferences file named persistentPref, which is read directly
    // below.
    assertTrue(m_activity.setPersistentFloat("volume", 0.75f));
    assertEquals(0.75f, m_activity.getPersistentFloat("volume", 1.0f), 0.0f);
    assertTrue(m_activity.setPersistentUInt("level", 42));
    assertEquals(42, m_activity.getPersistentUInt("level", 0));
    // A key that was never stored returns the default passed in, here 7.
    assertEquals(7, m_activity.getPersistentUInt("missing", 7));

    // A value of the other type: the default comes back and the entry is gone.
    assertEquals(5, m_activity.getPersistentUInt("volume", 5));
    // Reading the float "volume" as an int returns the default 5 and also deletes the entry from
    // the file.
    assertFalse(m_activity.getSharedPreferences("persistentPref", Context.MODE_PRIVATE).contains("volume"));
    // The same happens the other way round for the int stored under "level".
    assertEquals(2.5f, m_activity.getPersistentFloat("level", 2.5f), 0.0f);
    assertFalse(m_activity.getSharedPreferences("persistentPref", Context.MODE_PRIVATE).contains("level"));
  }

  // --- 5 low-memory counter ---

  @Test
  public void lowMemCounterIsClampedAndMarksAtThree() {
    // The counter starts unmarked, and 2 is still below the mark at 3.
    assertFalse(m_activity.isMarkedAsLowMemDevice());
    m_activity.changeLowMemCounter(2);
    assertFalse(m_activity.isMarkedAsLowMemDevice());
    // 2 + 5 = 7 is held at 3, which marks the device.
    m_activity.changeLowMemCounter(5);
    assertTrue(m_activity.isMarkedAsLowMemDevice());
    // clamped at 3: one step down leaves the mark
    m_activity.changeLowMemCounter(-1);
    // 3 - 1 = 2 drops the mark, which shows the counter was held at 3 rather than 7.
    assertFalse(m_activity.isMarkedAsLowMemDevice());
    // clamped at -3: three steps up reach 0, not the mark
    m_activity.changeLowMemCounter(-20);
    // After 2 - 20 is held at -3, adding 3 reaches only 0, so no mark.
    m_activity.changeLowMemCounter(3);
    assertFalse(m_activity.isMarkedAsLowMemDevice());
    // 0 + 3 = 3 marks the device again.
    m_activity.changeLowMemCounter(3);
    assertTrue(m_activity.isMarkedAsLowMemDevice());
  }

  // --- 6 URL check ---

  @Test
  public void urlCheckComparesTheResponseWithTheReference() throws Exception {
    // Keeps the /slow handler from answering until the test counts down, so the check can be seen
    // while its request is still open.
    final CountDownLatch release = new CountDownLatch(1);
    // Port 0 lets the system choose a free port, read back below to build the base URL.
    m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    m_server.createContext("/version", exchange -> {
      byte[] body = "1.5.0.1".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    m_server.createContext("/slow", exchange -> {
      try {
        // The wait is limited to 10 seconds, so a failing test cannot hold the server thread
        // forever.
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Sets the interrupt flag again, since catching the exception cleared it.
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(200, 1);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write('x');
      }
    });
    m_server.start();
    String base = "http://127.0.0.1:" + m_server.getAddress().getPort();

    // Slot 2 is refused by both calls, while slots 0 and 1 work below.
    assertFalse(m_activity.startURLCheck(base + "/version", 2));
    assertFalse(m_activity.performURLCheck("1.5.0.1", 2));

    // A second start on the same slot is refused.
    assertTrue(m_activity.startURLCheck(base + "/version", 0));
    assertFalse(m_activity.startURLCheck(base + "/version", 0));
    // m_httpRequest holds one request thread per slot; joining waits up to 10 s for the response
    // to be read.
    m_activity.m_httpRequest[0].join(10000);
    assertTrue(m_activity.performURLCheck("1.5.0.1", 0));
    assertFalse(m_activity.performURLCheck("1.5.0.0", 0));

    assertTrue(m_activity.startURLCheck(base + "/slow", 1));
    // While the /slow response is held back the check is false, even though the reference matches
    // what will arrive.
    assertFalse(m_activity.performURLCheck("x", 1));
    release.countDown();
    // Once the handler is released and the thread joined, the body x has arrived and the same
    // check passes.
    m_activity.m_httpRequest[1].join(10000);
    assertTrue(m_activity.performURLCheck("x", 1));
  }

  // --- 7 savegame to support ---

  private void installMailApp(String packageName) throws Exception {
    // Here a mail app is a package that takes SEND_MULTIPLE of message/rfc822 and also has a MAIN
    // activity.
    IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
    send.addDataType("message/rfc822");
    installActivity(packageName, send);
    installActivity(packageName, new IntentFilter(Intent.ACTION_MAIN));
  }

  @Test
  public void savegameGoesToTheFirstMailAppThatResolves() throws Exception {
    // Two mail apps are installed and the sent intent must name the second one, so installing
    // first is not what picks the app.
    installMailApp("com.samsung.android.email.provider");
    installMailApp("com.android.email");

    assertTrue(m_activity.supportsSavegameUpload());
    assertTrue(m_activity.sendSavegameToSupport("savegame.dat", "savegame.bak"));

    Intent sent = shadowOf(m_activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
    assertEquals("com.android.email", sent.getPackage());
    assertEquals("message/rfc822", sent.getType());
    // Both files go as content URIs under the authority checked below, in the order their names
    // were passed.
    ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, streams.size());
    assertEquals("content", streams.get(0).getScheme());
    assertEquals("com.quavorio.fs18.google", streams.get(0).getAuthority());
    assertTrue(streams.get(0).getPath().endsWith("/savegame.dat"));
    assertTrue(streams.get(1).getPath().endsWith("/savegame.bak"));
    assertEquals("savegames@support-mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("FS18 v24301501 savegame", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Game version: 1.5.0.0 - Google - OES3\n"));
    // The read grant lets the mail app open the content URIs.
    assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void savegameWithoutMailAppGivesAToastAndFalse() {
    // With no mail app installed, savegame upload is reported as unsupported.
    assertFalse(m_activity.supportsSavegameUpload());
    assertFalse(m_activity.sendSavegameToSupport("savegame.dat", "savegame.bak"));
    // The latest toast is read only after the main looper has run its pending tasks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Cannot send savegame, no suitable email app installed (resp. enabled)!", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(m_activity).getNextStartedActivity());
  }

  // --- 8 analytics ---

  @Test
  public void postEventSplitsTheEventIntoNameAndParts() {
    assertTrue(m_activity.supportsPostEvent());
    // An empty event string is refused.
    assertFalse(m_activity.postEvent("", 3));

    // The first comma field becomes the event name and the others part1, part2; spaces become
    // underscores, and the value 12 is logged as the string "12".
    assertTrue(m_activity.postEvent("SHOP VISIT,tractor shop,day 3", 12));
    // The newest logged app event is the one just posted.
    String event = appEvents().get(appEvents().size() - 1);
    assertTrue(event, event.contains("\"_eventName\":\"SHOP_VISIT\""));
    assertTrue(event, event.contains("\"part1\":\"tractor_shop\""));
    assertTrue(event, event.contains("\"part2\":\"day_3\""));
    assertTrue(event, event.contains("\"value\":\"12\""));

    // 30 parts: the name and part1..part23 are kept; a negative value is left out.
    StringBuilder many = new StringBuilder("MANY");
    // MANY followed by p1 to p29 makes 30 fields in all.
    for (int i = 1; i < 30; i++)
      many.append(",p").append(i);
    assertTrue(m_activity.postEvent(many.toString(), -1));
    event = appEvents().get(appEvents().size() - 1);
    assertTrue(event, event.contains("\"part23\":\"p23\""));
    assertFalse(event, event.contains("\"part24\""));
    assertFalse(event, event.contains("\"value\""));
  }

  // --- 9 open a URL ---

  @Test
  public void openUrlTellsWhetherAnActivityHandlesIt() {
    // Makes a start that no activity resolves throw ActivityNotFoundException as on a device, so
    // openURL has a case that gives false.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // No browser is installed yet.
    assertFalse(m_activity.openURL("https://example.com/news"));

    IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
    browser.addDataScheme("https");
    // An https VIEW filter now resolves the URL, and the started intent carries it as its data.
    installActivity("com.example.browser", browser);
    assertTrue(m_activity.openURL("https://example.com/news"));
    assertEquals(Uri.parse("https://example.com/news"), shadowOf(m_activity).getNextStartedActivity().getData());
  }

  // --- 10 permission result ---

  /** Counts what the activity asks of the expansion files. */
  private static class CountingAssetsHelper extends AssetsDownloaderHelper {
    /**
     * Counts calls to resetReadPermissionRationaleShown.
     */
    int m_rationaleResets = 0;
    /**
     * Counts calls to checkExpansionFiles.
     */
    int m_checks = 0;
    /**
     * The answer checkExpansionFiles gives; the test switches it between missing and found files.
     */
    boolean m_present = true;

    CountingAssetsHelper(FS18Activity activity) {
      super(activity);
    }

    @Override
    public boolean checkExpansionFiles() {
      m_checks++;
      return m_present;
    }

    @Override
    public void resetReadPermissionRationaleShown() {
      m_rationaleResets++;
    }
  }

  @Test
  public void readStoragePermissionResultRechecksTheExpansionFiles() {
    CountingAssetsHelper helper = new CountingAssetsHelper(m_activity);
    // Replaces the activity's private helper so that the calls it gets can be counted.
    ReflectionHelpers.setField(m_activity, "m_assetsDownloaderHelper", helper);
    int code = AssetsDownloaderHelper.GS_PERMISSIONS_REQUEST_ACCESS_READ_EXTERNAL_STORAGE;
    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    // Startup waits while the expansion files cannot be read.
    ReflectionHelpers.setField(m_activity, "m_activityReady", false);
    // With the files missing, no result can make the activity ready.
    helper.m_present = false;

    // A denial resets the rationale flag once and checks the files once; with no files found the
    // activity stays unready.
    m_activity.onRequestPermissionsResult(code, permissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(1, helper.m_rationaleResets);
    assertEquals(1, helper.m_checks);
    assertFalse(m_activity.activityReady());

    // Granted, the files are found and the activity is ready.
    helper.m_present = true;
    // A grant checks the files again, making 2 checks, without another rationale reset, and once
    // the files are found the activity is ready.
    m_activity.onRequestPermissionsResult(code, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(1, helper.m_rationaleResets);
    assertEquals(2, helper.m_checks);
    assertTrue(m_activity.activityReady());

    // Other request codes go to the base class.
    m_activity.onRequestPermissionsResult(9991, permissions, new int[] {PackageManager.PERMISSION_DENIED});
    // The counts are unchanged, so code 9991 never reached the helper.
    assertEquals(1, helper.m_rationaleResets);
    assertEquals(2, helper.m_checks);

    // The window keeps the focus it has once the activity is ready.
    m_activity.setWindowHasFocus(false);
    // After focus was cleared, an unrelated result is passed to the ready activity; the assert
    // shows nothing set the focus back.
    m_activity.onRequestPermissionsResult(9991, permissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertFalse(m_activity.getWindowHasFocus());
  }
}
