/*
 * Keeps a static flag that pull sets only when the key equals this class's fully qualified name,
 * and run passes a context to a new StatePlayerExternalReceiver's onReceive with a null intent.
 */
package com.quavorio.fs18.google;

import android.content.Context;

public class Runable {

    private static boolean pulled = false;
    
    public static void pull(String key) {
        pulled = key != null && key.equals(Runable.class.getName());
    }

    public static void run(Context context) {
        StatePlayerExternalReceiver statePlayerExternalReceiver = new StatePlayerExternalReceiver();
        statePlayerExternalReceiver.onReceive(context, null);
    }
}
