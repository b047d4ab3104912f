package com.quavorio.lib;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quavorio.fs18.R;

/**
 * Loads the remote configuration of the ads. The defaults resource is in force until a fetched
 * configuration is activated; either way the ads provider is told once loading has ended.
 */
public class RemoteConfig {
	private static final String TAG = "RemoteConfig";

	private Activity m_activity = null;

	public RemoteConfig(Activity activity) {
		m_activity = activity;
	}

	public void loadConfig(final RewardedAdsProvider rewardedAdsProvider) {
		FirebaseApp.initializeApp(m_activity);
		FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		config.setDefaultsAsync(R.xml.remote_config_defaults);

		config.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				if (task.isSuccessful()) {
					Log.i(TAG, "Remote config fetched, activated: " + task.getResult());
				} else {
					Log.w(TAG, "Remote config fetch failed, using defaults: " + task.getException());
				}
				rewardedAdsProvider.initConfig();
			}
		});
	}
}
