/*
 * Stand-in for the native engine libfs18 (not built here), as a Robolectric shadow of
 * NativeActivity. NativeActivity.onCreate() loads the engine's library and hands it the window;
 * this shadow does only its Java side: a content view that takes focus, then Activity.onCreate().
 * NativeActivity's calls into native code do nothing under Robolectric.
 */
package com.quavorio.fs18.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity m_realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // The engine draws into this view's window.
        View engineView = new View(m_realActivity);
        engineView.setFocusable(true);
        m_realActivity.setContentView(engineView);
        engineView.requestFocus();

        reflector(ActivityReflector.class, m_realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
