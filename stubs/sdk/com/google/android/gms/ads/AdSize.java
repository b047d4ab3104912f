/* Stand-in for Google Mobile Ads' AdSize (see AdServer): sizes in dp. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /** Height of the stand-in's anchored banner, in dp. */
    private static final int ANCHORED_BANNER_HEIGHT = 50;

    private final int m_width;
    private final int m_height;

    public AdSize(int width, int height) {
        m_width = width;
        m_height = height;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, ANCHORED_BANNER_HEIGHT);
    }
}
