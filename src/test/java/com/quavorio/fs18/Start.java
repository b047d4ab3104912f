package com.quavorio.fs18;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game's activity with Robolectric as the host: mvn -q test -Dtest=Start
 * It takes the activity through its start and window focus, prints its log and startup state,
 * then pauses, stops and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    Host.startProviders();
    ActivityController<FS18Activity> controller = Robolectric.buildActivity(FS18Activity.class);
    FS18Activity activity = controller.create().start().resume().visible().windowFocusChanged(true).get();
    // immersive mode comes 500 ms after focus
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    ShadowLog.stream = null;

    System.out.println("jniReady=" + activity.jniReady()
        + " activityReady=" + activity.activityReady()
        + " activityFailed=" + activity.activityFailed()
        + " window=" + activity.getWindowWidth() + "x" + activity.getWindowHeight());

    controller.pause().stop().destroy();
  }
}
