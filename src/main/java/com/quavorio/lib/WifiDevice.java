/*
 * Keeps no state; the constructor takes the activity and ignores it.
 */
package com.quavorio.lib;

import android.app.Activity;

public class WifiDevice {

	public WifiDevice(Activity activity) {
	}
}
