/*
 * Holds no state and does no work: the path lookup returns an empty string and the expansion check
 * always reports true.
 */
package com.quavorio.lib;

import android.app.Activity;

public class AssetsDownloaderHelper {
	public static int GS_PERMISSIONS_REQUEST_ACCESS_READ_EXTERNAL_STORAGE = 9992;
	public static final int REQUEST_CODE = -1;

	public AssetsDownloaderHelper(Activity activity) {
	}

	public String getExpansionFilePath(int urlIdx) {
		return "";
	}

	public boolean checkExpansionFiles() {
		return true;
	}

	public void resetReadPermissionRationaleShown() {
	}
}
