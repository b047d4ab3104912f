/* Stand-in for Google Mobile Ads' InitializationStatus (see AdServer): no mediation adapters report here. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
