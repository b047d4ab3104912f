package com.quavorio.lib;

import android.os.Build;

// Utility methods to check device characteristics
public class DeviceUtil
{

    private static final String TAG = "DeviceUtil";

    public static boolean isAmazonFireTV()
    {
        // Fire TV models report manufacturer "Amazon" and models starting with "AFT". Bluetooth
        // hosting is skipped on them.
        return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");
    }

}
