/* Stand-in for Google Mobile Ads' RewardItem (see AdServer). */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
