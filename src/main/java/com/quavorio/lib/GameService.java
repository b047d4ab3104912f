/*
 * Gives the activity's lifecycle callbacks somewhere to forward to; the constructor and every
 * callback, the activity result included, do nothing.
 */
package com.quavorio.lib;

import android.app.Activity;
import android.content.Intent;

/**
 * Game service hooks of the activity's lifecycle.
 */
public class GameService {

	public GameService(Activity activity) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
