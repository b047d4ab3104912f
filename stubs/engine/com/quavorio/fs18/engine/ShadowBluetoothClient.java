/*
 * Stand-in for the native engine libfs18 (not built here): its callback from BluetoothClient, as
 * a Robolectric shadow. The engine would explain why the Bluetooth permissions are needed; here
 * the calls are counted, so that a run can read them.
 */
package com.quavorio.fs18.engine;

import com.quavorio.lib.BluetoothClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BluetoothClient.class)
public class ShadowBluetoothClient extends ShadowBroadcastReceiver {
    public int permissionExplanationsShown = 0;

    @Implementation
    protected void showCoarseLocationAndroidPermissionExplanation() {
        permissionExplanationsShown++;
    }
}
