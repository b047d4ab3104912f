package com.quavorio.fs18;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app before its activity starts and Robolectric leaves out: it creates
 * the content providers that the manifest declares (the analytics SDK starts in one).
 */
public final class Host {
  private Host() {
  }

  @SuppressWarnings("unchecked")
  public static void startProviders() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ProviderInfo[] providers = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    for (ProviderInfo info : providers) {
      Robolectric.buildContentProvider((Class) Class.forName(info.name)).create(info);
    }
  }
}
