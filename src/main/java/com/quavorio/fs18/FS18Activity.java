/*
 * Hosts the native game library in a NativeActivity and gives it Java-side platform services. The
 * static initializer and onCreate() load the library, retrying through ReLinker if needed, and
 * post an event describing the retry. onCreate() then builds the service components, sets the
 * JNI-ready flag, and stops startup on incompatible GPUs or missing expansion files. Readiness and
 * failure flags are guarded by one fair lock so other threads can poll them. The remaining public
 * methods answer device queries, keep persistent preferences, run URL checks, manage immersive
 * mode, email savegames and post analytics events, while the lifecycle callbacks forward to the
 * components.
 */
package com.quavorio.fs18;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;

import com.facebook.appevents.AppEventsLogger;
import com.getkeepsafe.relinker.ReLinker;
import com.quavorio.lib.AssetsDownloaderHelper;
import com.quavorio.lib.BluetoothBase;
import com.quavorio.lib.BluetoothClient;
import com.quavorio.lib.BluetoothServer;
import com.quavorio.lib.DeviceUtil;
import com.quavorio.lib.GameService;
import com.quavorio.lib.HttpRequest;
import com.quavorio.lib.IAPDevice;
import com.quavorio.lib.NetworkUtil;
import com.quavorio.lib.RemoteConfig;
import com.quavorio.lib.RewardedAdsProvider;
import com.quavorio.lib.SoftKeyboard;
import com.quavorio.lib.WifiDevice;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Native activity hosting the FS18 game library.
 */
public class FS18Activity 
  extends NativeActivity {
  
  private static final String TAG = "FS18Activity";

  /**
   * Static, so one process-wide result is shared by every instance; the static block sets it at
   * class load, and onCreate() retries through ReLinker only while it is still false.
   */
  private static boolean s_nativeLibLoaded = false;
  
  /** Flag to synchronize startup. Set once the Java-side components have been
   *  created in onCreate() and native code may safely call into them. */
  private volatile boolean m_jniReady = false;
  
  /** Flag to synchronize startup. Set once the expansion files are available
   *  and startup may continue. */
  private boolean m_activityReady = false;
  
  /** Mark that a fatal failure has occured. */
  private boolean m_activityFailed = false;
  
  /** Synchronization of access to both m_activityReady and m_activityFailed. */
  private Lock m_activityStateMutex = new ReentrantLock(true);

  /** Width of the display window. */
  private int m_windowWidth = 0;
  
  /** Height of the display window. */
  private int m_windowHeight = 0;
  
  /**
   * Last rotation polled from Display.getRotation(); it is -1 until the first poll, and in that
   * state getDisplayRotation() returns 1 and posts an event once.
   */
  private int m_displayRotation = -1;
  
  /**
   * Wall-clock time of the last rotation poll, or -1 before any poll. getDisplayRotation() uses it
   * to limit polls to one per 500 ms and, while an IAP fetch is pending, to space its error log 5
   * seconds apart.
   */
  private long m_lastDisplayRotationPollMillis = -1;
  
  /**
   * Keeps DISPLAY_ROTATION_POLL_ERROR to at most one post per activity instance.
   */
  private boolean m_displayRotationPollErrorPosted = false;
  
  /**
   * Set in onCreate() to the creating thread's ID, but only after the device-version check passes;
   * on the incompatible path it stays 0.
   */
  private long m_mainThreadId = 0;
  
  /**
   * Read only by updateStatusBar(); while it is false that method zeroes the decor view's padding.
   */
  private boolean m_showStatusBar = false;
    
  // Platform service components.
  IAPDevice m_iapDevice = null;
  /**
   * These stay null until onCreate() assigns them. All of them are built before the
   * incompatible-device check returns early, so the lifecycle callbacks and getters can reach them
   * on either path.
   */
  NetworkUtil m_networkUtil = null;
  WifiDevice m_wifiDevice = null;
  RemoteConfig m_remoteConfig = null;
  RewardedAdsProvider m_rewardedAdsProvider = null;
  BluetoothBase m_bluetoothBase = null;
  BluetoothClient m_bluetoothClient = null;
  BluetoothServer m_bluetoothServer = null;
  SoftKeyboard m_softKeyboard = null;
  
  // HTTP requests for URL check
  private static final int NUM_HTTP_REQUEST_TYPES = 2;
  /**
   * One slot per request type, indexed 0..NUM_HTTP_REQUEST_TYPES-1. startURLCheck() fills a slot
   * once and nothing clears it, so each type runs at most one request per activity instance.
   */
  HttpRequest[] m_httpRequest = new HttpRequest[NUM_HTTP_REQUEST_TYPES];

  private GameService m_gameService = null;

  // Flags reflecting the current status of the app.
  private boolean m_isPaused = false;
  /**
   * Starts true and changes only through setWindowHasFocus(), which onRequestPermissionsResult()
   * also calls.
   */
  private boolean m_windowHasFocus = true;
  
  /**
   * The order is a preference order: sendSavegameToSupport() targets the first entry that
   * resolves, while supportsSavegameUpload() accepts any entry.
   */
  private String[] m_knownEmailPackageNames = {
      "com.google.android.gm",
      "com.android.email",
      "com.samsung.android.email.provider"
  };
  
  // AssetsDownloaderHelper
  private final static int ANDROID_TV_SDK_VERSION = 21;
  /**
   * isSamsungDeviceWithAndroidM() requires SDK_INT to be at least this value.
   */
  private final static int ANDROID_M_SDK_VERSION = 23;
  private final static int KITKAT_SDK_VERSION = 19;
  /**
   * Created in onCreate(). It checks for the expansion files, supplies their paths to
   * getExpansionFilePath(), and defines the request codes matched in the permission and
   * activity-result callbacks.
   */
  private AssetsDownloaderHelper m_assetsDownloaderHelper;
  
  // threshold number of occurrences to determine a device as low-mem
  private static int LOW_MEM_THRESHOLD = 3;
  
  private static final String PERSISTENT_PREF_FILE = "persistentPref";
  private static final String MEM_PREF_FILE = "memPref";
  /**
   * Key of the low-memory counter, an int that changeLowMemCounter() clamps to
   * [-LOW_MEM_THRESHOLD, LOW_MEM_THRESHOLD]; the device counts as low-memory once the counter
   * reaches LOW_MEM_THRESHOLD.
   */
  private static final String LOW_MEM_PREF_KEY = "lowMemDev";
  
  /**
   * Opened in onCreate(), so the persistent get/set methods need onCreate() to have run first.
   */
  private SharedPreferences m_persistentPref;
  
  /**
   * Package that openStoreEntry() restricts its market intent to, so the link opens in the store
   * app rather than in any other handler.
   */
  private final String GOOGLE_STORE_PACKAGE = "com.android.vending";
  private final String NATIVE_AMAZON_STORE_PACKAGE = "com.amazon.kindle";
  private final String AMAZON_UNDERGROUND_STORE_PACKAGE = "com.amazon.mShop.android";
  
  private FS18Activity m_self = null;

  /////////////////////////////////////////////////////////////////////////////
  // Enums
  enum DEVICE_MEMORY_TYPE {
    /**
     * getMemoryDeviceType() returns getValue() of these constants: 0, 1 or 2, ordered from least
     * to most memory.
     */
    LOW_MEMORY_DEVICE(0),
    MED_MEMORY_DEVICE(1),
    HIGH_MEMORY_DEVICE(2);

    private final int value;
    private DEVICE_MEMORY_TYPE(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  static {
    // Runs once when the class loads. A failure is logged and not rethrown, so the class still
    // initializes and onCreate() can retry.
    try {
      System.loadLibrary("fs18");
      s_nativeLibLoaded = true;
    }
    catch (UnsatisfiedLinkError e) {
      Log.e(TAG, "UnsatisfiedLinkError while loading native library!");
    }
  }
    
  /////////////////////////////////////////////////////////////////////////////
  public FS18Activity() {
    super();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  @Override protected void onCreate(Bundle savedInstanceState) {
    if (!s_nativeLibLoaded) {
      // NativeActivity uses System.loadLibrary() which may fail.
      String event = "LOAD_LIBRARY_FAILED,";
      // The event string records which route worked: "0" for a plain ReLinker load, "1" for the
      // recursive load, "2" when both failed. The manifest's library name follows when present, so
      // a recursive success with name N gives "LOAD_LIBRARY_FAILED,1,N".
      try {
        ReLinker.loadLibrary(this, "fs18");

        s_nativeLibLoaded = true;
        Log.v(TAG, "ReLinker.loadLibrary() succeeded");
        event += "0";
      }
      catch (Exception e) {
        Log.e(TAG, "Exception while ReLinker.loadLibrary(): " + e.getMessage());
      }
      // The recursive load is tried only when the plain ReLinker call threw.
      if (!s_nativeLibLoaded) {
        try {
          ReLinker.recursively().loadLibrary(this, "fs18");

          s_nativeLibLoaded = true;
          Log.v(TAG, "ReLinker.recursively().loadLibrary() succeeded");
          event += "1";
        }
        catch (Exception e) {
          Log.e(TAG, "Exception while ReLinker.recursively().loadLibrary(): " + e.getMessage());
          event += "2";
        }
      }
      // Reads the library name configured for NativeActivity in this activity's manifest
      // meta-data. It only adds detail to the event, so a failed lookup is logged and skipped.
      try {
          ActivityInfo activityInfo = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
          if (activityInfo.metaData != null) {
              String nativeLibName = activityInfo.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
              if (nativeLibName != null) {
                event += "," + nativeLibName;
              }
          }
      } catch (PackageManager.NameNotFoundException e) {
          Log.w(TAG, "NameNotFoundException while reading native library name!");
      }
      catch (Exception e) {
        Log.w(TAG, "Exception while reading native library name!");
      }
      
      // post event describing the result of the fallback library loading
      postEvent(event, -1);
    }

    // The retries above run before super.onCreate(), so NativeActivity's own setup starts only
    // after the fallback has had its chance.
    super.onCreate(savedInstanceState);
    SplashScreen.installSplashScreen(this);
    // The window size must be known before the rewarded ads provider is built, because its
    // constructor receives the width and height.
    updateWindowSize();
    Log.i(TAG, "onCreate(), window size: " + m_windowWidth + "x" + m_windowHeight);
    
    // Initialize some provider/components and register receivers.
    m_bluetoothBase = new BluetoothBase();
    m_bluetoothClient = new BluetoothClient(this, m_bluetoothBase);
    m_networkUtil = new NetworkUtil();
    m_bluetoothServer = new BluetoothServer(this, m_bluetoothBase, m_networkUtil);
    m_gameService = new GameService(this);
    m_iapDevice = new IAPDevice(this);
    m_iapDevice.onCreate();
    m_softKeyboard = new SoftKeyboard(this);
    m_wifiDevice = new WifiDevice(this);
    m_rewardedAdsProvider = new RewardedAdsProvider(this, m_windowWidth, m_windowHeight);
    
    m_persistentPref = getSharedPreferences(PERSISTENT_PREF_FILE, Context.MODE_PRIVATE);
    m_remoteConfig = new RemoteConfig(this);
    // The rewarded ads provider is created before this call because loadConfig() is handed it.
    m_remoteConfig.loadConfig(m_rewardedAdsProvider);

    // The write is synchronized like jniReady(), and every component above is assigned before the
    // flag turns true.
    synchronized (this) {
        m_jniReady = true;
    }
    m_assetsDownloaderHelper = new AssetsDownloaderHelper(this);
    // Hardware volume keys control the music stream while this window is shown; onStart() sets
    // this again.
    getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // A device reporting major version 2 can't run this build. The dialog's button opens the store
    // entry and finishes the activity, and the early return skips the listener, receiver and
    // thread-ID steps below.
    if ( getDeviceOesVersion() == 2 )
    {
      // On an OES 2 device the user is prompted to open the store entry,
      // then the application is closed.
      Log.w(TAG, "OES3 version on OES2!");
      AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.device_incompatible).setCancelable(false).setNeutralButton(R.string.ok_button_string, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
              Log.v(TAG, "Open store dialog button tapped");
              openStoreEntry();
              FS18Activity.this.finish();
          }
      }).create();
      dialog.show();
      // The activity is marked failed before returning, so activityFailed() reports the failure
      // while the dialog is still up.
      setActivityFailed(true);
      return;
    }

    // Register SoftKeyboard as listener for GlobalLayout events.
    View decorView = getWindow().getDecorView();
    // The first child of the content frame is the root view; its global layout passes drive the
    // soft keyboard listener.
    ViewGroup contentView = decorView.findViewById(android.R.id.content);
    View rootView = contentView.getChildAt(0);
    ViewTreeObserver vto = rootView.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(m_softKeyboard);

    // The client receives device-found broadcasts and the server receives scan-mode changes;
    // onDestroy() unregisters both.
    IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    registerReceiver(m_bluetoothClient, intentFilter);
    IntentFilter intentFilter2 = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    registerReceiver(m_bluetoothServer, intentFilter2);
    
    m_mainThreadId = Thread.currentThread().getId();
    Log.d(TAG, "onCreate thread ID: " + m_mainThreadId);

    // If the expansion files are not yet present, readiness is set later from onActivityResult()
    // with the assets downloader's request code.
    if (m_assetsDownloaderHelper.checkExpansionFiles())
      setActivityReady(true);
  }
  
  /**
   * While startup is not yet ready, the focus flag is forced back to true before the expansion
   * files are checked again.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (!m_activityReady)
      setWindowHasFocus(true);

    // A denial resets the rationale flag so it is shown again; the expansion check runs again
    // either way, and the activity is ready once the files are present.
    if (requestCode == AssetsDownloaderHelper.GS_PERMISSIONS_REQUEST_ACCESS_READ_EXTERNAL_STORAGE){
      boolean wasGranted = false;
      // permissions and grantResults are parallel arrays. An empty pair, as Android delivers for
      // an interrupted request, counts as not granted.
      for (int i = 0; i < permissions.length; i++) {
        if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          wasGranted = true;
          break;
        }
      }
      if (!wasGranted)
        m_assetsDownloaderHelper.resetReadPermissionRationaleShown();
      if (m_assetsDownloaderHelper.checkExpansionFiles())
        setActivityReady(true);
    } else
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override protected void onDestroy() {
    Log.v(TAG, "onDestroy");
    super.onDestroy();
    // Unregister the broadcast receivers. onCreate() did not register them on an incompatible
    // device, which is finished from its dialog.
    try {
      unregisterReceiver(m_bluetoothServer);
      unregisterReceiver(m_bluetoothClient);
    } catch (IllegalArgumentException e) {
      Log.w(TAG, "onDestroy(): receivers were not registered");
    }
    // Cleanup the IAP helper object resources on exit.
    m_iapDevice.onDestroy();
    // These components exist even on the incompatible-device path, because onCreate() builds them
    // before its early return.
    m_bluetoothServer.onDestroy();
    m_gameService.onDestroy();
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override protected void onStart() {
    super.onStart();
    getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    m_iapDevice.onStart();
    m_gameService.onStart();
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override protected void onStop() {
    super.onStop();
    m_gameService.onStop();
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override protected void onPause() {
    super.onPause();
    m_gameService.onPause();
    // Exposed through isPaused(); it is set after the game service pauses and before the ads
    // provider is told.
    m_isPaused = true;
    m_rewardedAdsProvider.onPause();
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override protected void onResume() {
    super.onResume();
    m_iapDevice.onResume();
    m_gameService.onResume();
    m_isPaused = false;
    m_rewardedAdsProvider.onResume();
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The IAP device's purchase request code goes to the IAP device. The assets downloader's
    // result RESULT_OK means success; any other result fails the activity and finishes it.
    if (requestCode == IAPDevice.PURCHASE_INTENT_REQUEST_CODE) {
      m_iapDevice.onActivityResult(requestCode, resultCode, data);
    }
    else if (requestCode == AssetsDownloaderHelper.REQUEST_CODE) {
      // AssetsDownloaderHelper
      if (resultCode == RESULT_OK) {
        Log.v(TAG, "onActivityResult, AssetsDownloaderHelper reply ok");
        setActivityReady(true);
      }
      else {
        Log.w(TAG, "onActivityResult, AssetsDownloaderHelper reply negative!");
        setActivityFailed(true);
        finish();
      }
    }
    else {
      // Any other request code goes to the base class first and is then passed to the game service
      // as well.
      super.onActivityResult(requestCode, resultCode, data);
      m_gameService.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  /////////////////////////////////////////////////////////////////////////////
  private int getDeviceOesVersion() {
    // Stays 1 when no GL ES entry is found or the entry's version is 0.
    int majorVersion = 1;
    FeatureInfo[] infos = getPackageManager().getSystemAvailableFeatures();
    if (infos != null && infos.length > 0) {
      for (FeatureInfo featureInfo : infos) {
        // In the system feature list, the OpenGL ES version is the entry with a null name; only
        // that entry is examined, and the loop stops there.
        if (featureInfo.name == null) {
          if (featureInfo.reqGlEsVersion != 0) {
            // The major version sits in the upper 16 bits: 0x00030002 masks to 0x00030000 and
            // shifts down to 3.
            majorVersion = (featureInfo.reqGlEsVersion & 0xffff0000) >> 16;
          }
          break;
        }
      }
    }
    return majorVersion;
  }
    
  /////////////////////////////////////////////////////////////////////////////
  private void openStoreEntry() {
    boolean openedStoreEntry = false;
    try {
      Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quavorio.fs18.google"));
      storeIntent.setPackage(GOOGLE_STORE_PACKAGE);
      // resolveActivity() returns null when no store app handles the intent, and the code then
      // falls back to the web link.
      if (storeIntent.resolveActivity(getPackageManager()) != null) {
        startActivity(storeIntent);
        openedStoreEntry = true;
      }
    }
    catch (ActivityNotFoundException e) {}
    
    // Reached when the store app is missing or starting it threw. openURL() passes the web page to
    // any viewer, and its false result is ignored here.
    if (!openedStoreEntry)
      openURL("https://play.google.com/store/apps/details?id=com.quavorio.fs18.google");
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean isPaused() {
    return m_isPaused;
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean setWindowHasFocus(boolean hasFocus) {
    // Logs only on an actual change, and always returns true.
    if (m_windowHasFocus != hasFocus)
    {
      Log.v(TAG, "setWindowHasFocus: " + m_windowHasFocus + " -> " + hasFocus);
      m_windowHasFocus = hasFocus;
    }
    return true;
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean getWindowHasFocus() {
    return m_windowHasFocus;
  }

  /////////////////////////////////////////////////////////////////////////////
  public String getInternalPath() {
    return getFilesDir().getAbsolutePath();
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean openURL(String urlStr) {
    // Returns false instead of throwing when no installed app can view the URI.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
      startActivity(intent);
      return true;
    } catch (ActivityNotFoundException anfe) {
      return false;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  public synchronized boolean jniReady() {
    // Synchronized on the activity like the write in onCreate(), and the field is volatile, so a
    // reader on another thread sees true only after all components are assigned.
    return m_jniReady;
  }

  /////////////////////////////////////////////////////////////////////////////
  private void setActivityReady(boolean ready) {
    Log.v(TAG, "setActivityReady(), ready=" + ready + "\n");
    // One fair ReentrantLock guards both startup flags, so a reader that takes it sees the latest
    // completed update.
    m_activityStateMutex.lock();
    m_activityReady = ready;
    m_activityStateMutex.unlock();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  private void setActivityFailed(boolean failed) {
    Log.v(TAG, "setActivityFailed(), failed=" + failed + "\n");
    m_activityStateMutex.lock();
    m_activityFailed = failed;
    m_activityStateMutex.unlock();
  }

  //////////////////////////////////////////////////////////////////////////////
  public boolean activityReady() {
    // Readers take the lock too, so a caller on another thread sees the value from the last
    // setActivityReady() call.
    m_activityStateMutex.lock();
    boolean value = m_activityReady;
    m_activityStateMutex.unlock();
    return value;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean activityFailed() {
    m_activityStateMutex.lock();
    boolean failed = m_activityFailed;
    m_activityStateMutex.unlock();
    return failed;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public BluetoothBase getBluetoothBase() {
    // Like the getters below, returns null until onCreate() has assigned the component; jniReady()
    // reports when that has happened.
    return m_bluetoothBase;
  }
  
  public BluetoothClient getBluetoothClient() {
    return m_bluetoothClient;
  }
  
  public BluetoothServer getBluetoothServer() {
    return m_bluetoothServer;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public GameService getGameService() {
    return m_gameService;
  }

  /////////////////////////////////////////////////////////////////////////////
  public IAPDevice getIAPDevice() {
    return m_iapDevice;
  }

  /////////////////////////////////////////////////////////////////////////////
  public NetworkUtil getNetworkUtil() {
    return m_networkUtil;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public SoftKeyboard getSoftKeyboard() {
    return m_softKeyboard;
  }
  
  public WifiDevice getWifiDevice() {
    return m_wifiDevice;
  }
  
  public RewardedAdsProvider getRewardedAdsProvider() {
    return m_rewardedAdsProvider;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean startURLCheck(String url, int httpRequestType) {
    // Only an upper bound is checked, so types 0 and 1 pass.
    if (httpRequestType >= NUM_HTTP_REQUEST_TYPES) {
      Log.w(TAG, "startURLCheck(): invalid http request type " + httpRequestType + "!");
      return false;
    }

    // A slot that is already used, whether running or finished, is not restarted, so a second call
    // for the same type returns false.
    if (m_httpRequest[httpRequestType] == null) {
      try {
        m_httpRequest[httpRequestType] = new HttpRequest(url);
      } catch (Exception e) {
        // A failed construction leaves the slot empty, so a later call can try again.
        m_httpRequest[httpRequestType] = null;
        Log.w(TAG, "Exception while creating thread to get product details");
      }
      
      if (m_httpRequest[httpRequestType] != null) {
        m_httpRequest[httpRequestType].start();
        return true;
      }
    }
    return false;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean performURLCheck(String ref, int httpRequestType) {
    boolean equals = false;

    if (httpRequestType >= NUM_HTTP_REQUEST_TYPES) {
      Log.w(TAG, "performURLCheck(): invalid http request type " + httpRequestType + "!");
      return false;
    }

    // Returns false while no request exists or its thread is still alive.
    if (m_httpRequest[httpRequestType] == null) {
      Log.i(TAG, "newVersionAvailable(): HTTP request null!");
    }
    else if (m_httpRequest[httpRequestType].isAlive()) {
      Log.i(TAG, "newVersionAvailable(): HTTP request still running!");
    }
    else {
      String response = m_httpRequest[httpRequestType].getHttpResponse();
      // Only an exact, case-sensitive match of the whole response gives true; a response of "1.2"
      // against ref "1.2\n" gives false.
      if (response != null && response.equals(ref))
        equals = true;
    }
    return equals;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  public boolean setPersistentFloat(String key, float value) {
    SharedPreferences.Editor editor = m_persistentPref.edit();
    editor.putFloat(key, value);
    // apply() writes to disk asynchronously, but later gets see the value at once. The method
    // always returns true.
    editor.apply();
    return true;
  }

  /////////////////////////////////////////////////////////////////////////////
  public float getPersistentFloat(String key, float deflt) {
    try {
      // A key stored under another type throws ClassCastException. The entry is then removed and
      // the default returned, so the next set starts clean.
      deflt = m_persistentPref.getFloat(key, deflt);
    } catch (ClassCastException e) {
      Log.w(TAG, "getPersistentFloat(): ClassCastException");
      SharedPreferences.Editor editor = m_persistentPref.edit();
      editor.remove(key);
      editor.apply();
    }
    return deflt;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  public boolean setPersistentUInt(String key, int value) {
    SharedPreferences.Editor editor = m_persistentPref.edit();
    editor.putInt(key, value);
    editor.apply();
    return true;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  public int getPersistentUInt(String key, int deflt) {
    try {
      deflt = m_persistentPref.getInt(key, deflt);
    } catch (ClassCastException e) {
      Log.w(TAG, "getPersistentUInt(): ClassCastException");
      SharedPreferences.Editor editor = m_persistentPref.edit();
      editor.remove(key);
      editor.apply();
    }
    return deflt;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public void showMemoryStats() {
    // Measures the native heap only, in bytes; integer division reports it in whole KB.
    long memsize = Debug.getNativeHeapAllocatedSize();
    Log.i(TAG, "Allocated heap memory: " + (memsize / 1024) + " KB");
  }
  
  private int getLowMemCounter() {
    SharedPreferences memPref = getSharedPreferences(MEM_PREF_FILE, Context.MODE_PRIVATE);
    // A missing key reads as 0, which is below the threshold.
    return memPref.getInt(LOW_MEM_PREF_KEY, 0);
  }
  
  public boolean isMarkedAsLowMemDevice() {
    // With LOW_MEM_THRESHOLD at 3, only a counter of exactly 3 marks the device, because clamping
    // stops it at 3.
    return getLowMemCounter() >= LOW_MEM_THRESHOLD;
  }
  
  public boolean changeLowMemCounter(int deltaCount) {
    int oldCount = getLowMemCounter();
    int newCount = oldCount;
    // A zero delta changes nothing. Traces: count 1 with delta +5 gives 6, clamped to 3, so the
    // device becomes marked; count 3 with delta -1 gives 2, so it is unmarked; count -3 with delta
    // -2 gives -5, clamped back to -3, so nothing is written.
    if ((deltaCount > 0 || (deltaCount < 0 && oldCount < LOW_MEM_THRESHOLD + 1))) {
      newCount += deltaCount;
      // clamp the counter to [-LOW_MEM_THRESHOLD, LOW_MEM_THRESHOLD]
      if (newCount > LOW_MEM_THRESHOLD) {
        newCount = LOW_MEM_THRESHOLD;
      } else if (newCount < -LOW_MEM_THRESHOLD) {
        newCount = -LOW_MEM_THRESHOLD;
      }
    }
    if (newCount != oldCount) {
      SharedPreferences.Editor editor = getSharedPreferences(MEM_PREF_FILE, Context.MODE_PRIVATE).edit();
      editor.putInt(LOW_MEM_PREF_KEY, newCount);
      // commit() writes synchronously, so the counter is on disk when the method returns true.
      editor.commit();
    }
    return true;
  }

  /////////////////////////////////////////////////////////////////////////////
  public int getMemoryDeviceType() {
    String totalLine = null;
    String freeLine = null;

    DEVICE_MEMORY_TYPE deviceType = DEVICE_MEMORY_TYPE.LOW_MEMORY_DEVICE;

    // devices marked as low-mem are always treated as low spec
    if (isMarkedAsLowMemDevice()) {
      Log.d(TAG, "device memory: forced to low spec");
      return DEVICE_MEMORY_TYPE.LOW_MEMORY_DEVICE.getValue();
    }

    // first line of /proc/meminfo holds the total, second line the free memory
    try {
      RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
      totalLine = reader.readLine();
      freeLine = reader.readLine();
      reader.close();
    }
    catch(IOException e) {
        e.printStackTrace();
    }

    // All non-digits are stripped, so a line such as "MemTotal:   1914556 kB" becomes "1914556",
    // read as KB.
    String totalRamStr = totalLine.replaceAll("[^0-9]", "").trim();
    Log.d(TAG, "Device memory: " + totalRamStr + " KB total, " + freeLine.replaceAll("[^0-9]", "").trim() + " KB free");
    int totalRam = Integer.parseInt(totalRamStr);

    // Boundaries are in KB: up to 786432 (768 MB) is low, up to 1048576 (1 GB) is medium, and
    // anything above is high, so 1914556 gives high.
    if (totalRam <= 768 * 1024) {
      Log.d(TAG, "device memory: low spec");
      deviceType = DEVICE_MEMORY_TYPE.LOW_MEMORY_DEVICE;
    } else if (totalRam <= 1024 * 1024) {
      Log.d(TAG, "device memory: med spec");
      deviceType = DEVICE_MEMORY_TYPE.MED_MEMORY_DEVICE;
    } else {
      Log.d(TAG, "device memory: high spec");
      deviceType = DEVICE_MEMORY_TYPE.HIGH_MEMORY_DEVICE;
    }

    return deviceType.getValue();
  }

  /////////////////////////////////////////////////////////////////////////////
  public int getNumberOfCores() {
      int numCores = 1;

      try {
          class CpuFilter implements FileFilter {

              @Override
              public boolean accept(File pathname) {

              // Check if filename is "cpu", followed by one or more digits.
              if(pathname.getName().matches("cpu[0-9]+")) {
                  return true;
              }

              return false;
            }
          }

          // Get directory containing CPU info and list entries.
          File dir = new File("/sys/devices/system/cpu/");
          // listFiles() returns null when the directory can't be listed; the resulting exception
          // is caught and the default of 1 is kept.
          File[] files = dir.listFiles(new CpuFilter());

          Log.d(TAG, "CPU Count: " + files.length);
          // Counts the CPU entries present in sysfs, so cpu0 through cpu7 gives 8.
          numCores = files.length;
      }
      catch(Exception e) {
          Log.d(TAG, "CPU Count: Failed.");
          e.printStackTrace();
      }

      return numCores;
  }

  /////////////////////////////////////////////////////////////////////////////
  public int getWindowWidth() {
    return m_windowWidth;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public int getWindowHeight() {
    return m_windowHeight;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public int getMaxWindowDimension() {
    // updateWindowSize() stores the larger side as the width, so once it has run this equals the
    // width.
    return m_windowWidth > m_windowHeight ? m_windowWidth : m_windowHeight;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public int getDisplayRotation() {
    long currentTimeMillis = System.currentTimeMillis();
    // While an IAP product fetch is pending, the display is not queried and the cached value is
    // used.
    if (m_iapDevice.getFetchProductsState() == IAPDevice.FETCH_STATE.PENDING.ordinal()) {
       if (m_displayRotation == -1) {
         // No display rotation could be polled yet; report this once.
         if (supportsPostEvent() && !m_displayRotationPollErrorPosted) {
           postEvent("DISPLAY_ROTATION_POLL_ERROR,", -1);
           m_displayRotationPollErrorPosted = true;
         }
         // Returns 1 rather than -1 while no rotation has been polled yet.
         return 1;
       }
       // Moving the timestamp forward limits this log to once per 5 seconds; m_displayRotation
       // keeps its previous value.
       if (m_lastDisplayRotationPollMillis != -1
           && currentTimeMillis - m_lastDisplayRotationPollMillis > 5000) {
        Log.e(TAG, "Couldn't poll display rotation due to overly long IAP fetch operation: "
                + (currentTimeMillis - m_lastDisplayRotationPollMillis) + "ms");
        m_lastDisplayRotationPollMillis = currentTimeMillis;
      }
    }
    else if (currentTimeMillis - m_lastDisplayRotationPollMillis > 500) {
      // Outside a pending fetch, the display is polled at most every 500 ms. The first call always
      // polls because the timestamp starts at -1. Calls at t=1000 and t=1300 poll once, and the
      // second returns the cached value.
      Display display = getWindowManager().getDefaultDisplay();
      m_displayRotation = display.getRotation();
      m_lastDisplayRotationPollMillis = currentTimeMillis;
    }
    return m_displayRotation;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public int getDisplayXDpi() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // xdpi is a float, and the cast truncates, so 403.9 gives 403.
    return (int) metrics.xdpi;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public int getDisplayYDpi() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return (int) metrics.ydpi;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean hasTouchscreen() {
    boolean hasTouchscreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    
    if (hasTouchscreen)
      Log.d(TAG, "Touchscreen detected");
    else
      Log.d(TAG, "No touchscreen found!");
      
    return hasTouchscreen;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public int getScreenRotation() {
    // Surface.ROTATION_0 and any other value fall through to 0 degrees.
    int screenRotation = 0;
    Display display = getWindowManager().getDefaultDisplay();
    switch (display.getRotation()) {
      case Surface.ROTATION_90:
        screenRotation = 90;
        break;
      case Surface.ROTATION_180:
        screenRotation = 180;
        break;
      case Surface.ROTATION_270:
        screenRotation = 270;
        break;
    }
    return screenRotation;
  }
    
  /////////////////////////////////////////////////////////////////////////////
  public boolean isAndroidTvDevice() {
    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    int uiMode = uiModeManager.getCurrentModeType();
    return uiMode == Configuration.UI_MODE_TYPE_TELEVISION;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean isTvDevice() {
    // The DeviceUtil check runs first, then the generic UI-mode check.
    if (isAmazonFireTV()) {
      Log.d(TAG, "Amazon Fire TV detected");
      return true;
    }
    if (isAndroidTvDevice()) {
      Log.d(TAG, "Generic TV device detected");
      return true;
    }
    return false;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean isAmazonFireTV() {
    return DeviceUtil.isAmazonFireTV();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean isAmazonFirePhone() {
    // Needs both the manufacturer and one specific model string to match.
    return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("SD4930UR");
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean isAmazonKitKatDevice() {
    // Any Amazon device is treated as a KitKat device.
    return Build.MANUFACTURER.equals("Amazon");
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean isHuaweiDevice() {
    // Case-insensitive, unlike the other manufacturer checks in this class.
    return Build.MANUFACTURER.equalsIgnoreCase("Huawei");
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean isSamsungDeviceWithAndroidM() {
    // The manufacturer match is case-sensitive, and the SDK level must be at least
    // ANDROID_M_SDK_VERSION.
    return Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT >= ANDROID_M_SDK_VERSION;
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean hasBluetooth() {
    // TV devices report no Bluetooth whatever their hardware. The checks short-circuit, so the
    // adapter is looked up only after the feature check passes.
    boolean hasBluetooth = !isTvDevice() &&
      getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
      BluetoothAdapter.getDefaultAdapter() != null;
    return hasBluetooth;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean onlineBackupSupported() {
    // Online backup is not supported on Amazon devices.
    return !isAmazonFirePhone() && !isAmazonKitKatDevice();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean enableExitCrashWorkaround() {
    // The exit crash workaround is enabled on Huawei devices
    return isHuaweiDevice();
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public String getExpansionFilePath(int expansionIndex) {
    // Delegates to the helper created in onCreate(), so it can only be called after onCreate() has
    // run.
    return m_assetsDownloaderHelper.getExpansionFilePath(expansionIndex);
  }

  /////////////////////////////////////////////////////////////////////////////
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Each time focus returns, immersive mode is scheduled again; losing focus does nothing here.
    if (hasFocus) {
      enableImmersiveMode();
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  public void updateWindowSize() {
    final Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      checkStatusBar();
    }
    // getRealSize() reports the full display, including the areas of the system bars.
    display.getRealSize(size);
    // store the size in landscape orientation
    m_windowWidth = size.x > size.y ? size.x : size.y;
    m_windowHeight = size.x > size.y ? size.y : size.x;
    
    Log.v(TAG, "Window size: " + m_windowWidth + "x" + m_windowHeight);
  }

  /////////////////////////////////////////////////////////////////////////////
  /** Resets the window padding if the status bar is hidden. */
  private void updateStatusBar() {
    Log.v(TAG, "updateStatusBar(): m_showStatusBar=" + m_showStatusBar +
        ", window dimensions " + m_windowWidth + "x" + m_windowHeight);
    if (!m_showStatusBar) {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  public void enableImmersiveMode() 
  {
    // The flags are applied on mHandler's thread 500 ms later. Each call posts another run, and
    // repeated runs set the same flags again.
    mHandler.postDelayed(m_immersiveModeThread, 500);
  }
  
  private Runnable m_immersiveModeThread = new Runnable() {
    @Override public void run() 
    {
      // With the sticky immersive flag, both bars stay hidden; bars revealed by a swipe hide again
      // on their own.
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hides bottom navigation bar
          | View.SYSTEM_UI_FLAG_FULLSCREEN // hides top status bar
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      Log.v(TAG, "Immersive fullscreen mode enabled");
    }
  };

  /**
   * Field initializers run before the constructor body, so this Handler exists before any
   * callback. Its no-argument constructor binds it to the looper of the thread constructing the
   * activity.
   */
  private Handler mHandler = new Handler();

  /////////////////////////////////////////////////////////////////////////////
  public String getBuildDeviceModel() {
    // Joined with ";", for example "DEVICE;MODEL".
    String deviceModel = Build.DEVICE + ";";
    deviceModel += Build.MODEL;
    return deviceModel;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public String getBuildManufacturerModel() {
    String manufacturerModel = Build.MANUFACTURER + ";";
    manufacturerModel += Build.MODEL;
    return manufacturerModel;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public String getBuildBrandDeviceModel() {
    // Three fields joined with ";", for example "BRAND;DEVICE;MODEL".
    String brandDeviceModel = Build.BRAND + ";";
    brandDeviceModel += Build.DEVICE + ";";
    brandDeviceModel += Build.MODEL;
    return brandDeviceModel;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  public boolean supportsSavegameUpload() {
    boolean supportsUpload = false;
    Intent supportEmailIntent = new Intent();
    // The loop doesn't stop at the first match; the result is true if any listed package resolves
    // an intent aimed at it.
    for (int i = 0; i < m_knownEmailPackageNames.length; i++) {
      supportEmailIntent.setPackage(m_knownEmailPackageNames[i]);
      if (supportEmailIntent.resolveActivity(getPackageManager()) != null) {
        supportsUpload = true;
        Log.v(TAG, "Email app found: " + m_knownEmailPackageNames[i]);
      }
    }
    return supportsUpload;
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean sendSavegameToSupport(String fileName, String backupFileName) {
    final String gameVersionStr = "Game version: 1.5.0.0 - Google - OES3";
    String bodyText = gameVersionStr + "\n";
    bodyText += "Brand: " + Build.BRAND + "\n";
    bodyText += "Model: " + Build.MODEL + "\n";
    bodyText += "Android version: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";

    // Both file names are relative to the internal files directory.
    String sgFileName = getFilesDir().getAbsolutePath() + "/" + fileName;
    String bksgFileName = getFilesDir().getAbsolutePath() + "/" + backupFileName;

    File savegameFile = new File(sgFileName);
    Uri uri = null;
    try {
      // The authority must match a FileProvider declared in the manifest. A file outside that
      // provider's configured paths throws IllegalArgumentException, which leaves the URI null.
      uri = FileProvider.getUriForFile(this, "com.quavorio.fs18.google", savegameFile);
    }
    catch (IllegalArgumentException e) {
      Log.w(TAG, "IllegalArgumentException while creating URI for: " +
          savegameFile.getAbsolutePath());
    }
    File backupSavegameFile = new File(bksgFileName);
    Uri uriBackup = null;
    try {
      uriBackup = FileProvider.getUriForFile(this, "com.quavorio.fs18.google", backupSavegameFile);
    }
    catch (IllegalArgumentException e) {
      Log.w(TAG, "IllegalArgumentException while creating URI for: " +
          backupSavegameFile.getAbsolutePath());
    }
    
    // Both files are attached, and the read-URI grant lets the receiving mail app open them.
    Intent shareIntent = ShareCompat.IntentBuilder.from(this)
        .addStream(uri)
        .addStream(uriBackup)
        .setType("message/rfc822")
        .addEmailTo("savegames@support-mail.example")
        .setSubject("FS18 v24301501 savegame")
        .setText(bodyText)
        .getIntent()
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    shareIntent.setPackage(m_knownEmailPackageNames[0]);
    int packageIndex = 0;
    // Tries the known packages in order, stopping at the first that resolves or at the last entry.
    while (shareIntent.resolveActivity(getPackageManager()) == null && packageIndex < m_knownEmailPackageNames.length-1) {
      shareIntent.setPackage(m_knownEmailPackageNames[++packageIndex]);
    }
    // The check runs again so the last candidate is verified too.
    if (shareIntent.resolveActivity(getPackageManager()) != null) {
      try {
       startActivity(shareIntent);
      } catch (Exception e) {
       Log.w(TAG, "Error while sending email intent: " + e.getMessage());
       // runOnUiThread() shows the toast on the UI thread whatever thread the caller is on. The
       // method still returns true after this failure; it returns false only when no mail app
       // resolves.
       runOnUiThread(new Runnable() {
         public void run() {
           Toast.makeText(getBaseContext(), "Error while sending savegame!", Toast.LENGTH_LONG).show();
         }
       });
      }
    } else {
      runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(getBaseContext(), "Cannot send savegame, no suitable email app installed (resp. enabled)!", Toast.LENGTH_LONG).show();
        }
      });
      return false;
    }
    return true;
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean supportsPostEvent() {
    // True whenever the logger factory returns an object.
    return (AppEventsLogger.newLogger(this) != null);
  }

  /////////////////////////////////////////////////////////////////////////////
  public boolean postEvent(String eventInfo, int eventValue) {
    // "LOAD_LIBRARY_FAILED,1,N" splits into the event name and two parts. split() drops trailing
    // empty strings, so "DISPLAY_ROTATION_POLL_ERROR," yields only the name.
    String [] strings = eventInfo.split(",");
    // A string made only of commas splits to an empty array and is rejected as well.
    if (eventInfo.isEmpty() || strings == null || strings.length == 0) {
      Log.i(TAG, "Couldn't post Google Analytics event, event infos empty!");
      return false;
    }
    
    Bundle strBundle = new Bundle();
    // The first part is the event name, the remaining parts become "partN" entries.
    final int OES3_MAX_EVENT_DETAIL_LEVELS = 24;
    int length = strings.length;
    // The cap includes the name, so at most 23 partN entries follow it; 30 parts keep the name
    // plus part1 through part23.
    if (length > OES3_MAX_EVENT_DETAIL_LEVELS) {
      Log.i(TAG, "Received excessive number of event parts: " + length +
            " -> restricting to " + OES3_MAX_EVENT_DETAIL_LEVELS);
      length = OES3_MAX_EVENT_DETAIL_LEVELS;
    }
    
    for (int i=0; i<length; i++) {
      // Spaces become underscores in the name and in each part.
      strings[i] = strings[i].replace(' ', '_');
    }
    for (int i=1; i<length; i++) {
      strBundle.putString("part" + i, strings[i]);
    }

    // A negative value, such as the -1 passed elsewhere in this class, adds no "value" entry.
    if (eventValue >=0)
      strBundle.putInt("value", eventValue);
    AppEventsLogger logger = AppEventsLogger.newLogger(this);
    if (logger != null) {
      // The method returns true even when the logger was null and nothing was logged.
      logger.logEvent(strings[0], strBundle);
    } else {
      Log.w(TAG, "FB logger null!");
    }
    return true;
  }

  private void checkStatusBar() {
  }
}
