package com.quavorio.lib;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Listens to the layout of the activity's window and logs the space that the soft keyboard takes.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {
	private static final String TAG = "SoftKeyboard";

	private Activity m_activity = null;

	/** Height in pixels that the soft keyboard took at the last layout. */
	private int m_keyboardHeight = 0;

	public SoftKeyboard(Activity activity) {
		m_activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		View rootView = m_activity.getWindow().getDecorView().getRootView();
		Rect visibleFrame = new Rect();
		rootView.getWindowVisibleDisplayFrame(visibleFrame);

		// What the visible display frame leaves of the root view is covered by the keyboard.
		int keyboardHeight = rootView.getHeight() - visibleFrame.height();
		if (keyboardHeight != m_keyboardHeight) {
			Log.v(TAG, "Soft keyboard height: " + m_keyboardHeight + " -> " + keyboardHeight);
			m_keyboardHeight = keyboardHeight;
		}
	}
}
