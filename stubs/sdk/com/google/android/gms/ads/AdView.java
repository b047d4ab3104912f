/* Stand-in for Google Mobile Ads' banner AdView (see AdServer): a view that loads from the stand-in ad server. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize m_adSize = null;
    private String m_adUnitId = null;
    private AdListener m_adListener = null;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        m_adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        m_adListener = adListener;
    }

    /** The banner takes the size it was asked for. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(m_adSize.getWidth() * density), Math.round(m_adSize.getHeight() * density));
    }

    /** A destroyed banner reports nothing more. */
    public void destroy() {
        m_adListener = null;
    }

    public void loadAd(AdRequest adRequest) {
        AdServer.requestAd(m_adUnitId,
                () -> { if (m_adListener != null) m_adListener.onAdLoaded(); },
                error -> { if (m_adListener != null) m_adListener.onAdFailedToLoad(error); });
    }
}
