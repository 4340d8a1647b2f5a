/*
 * Forwards the interstitial's open and close callbacks to EventLogger as ad_opened and ad_closed,
 * passing on the context it was built with.
 */
package ru.obberio.shoppinglist;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Logs the interstitial's events.
 */
class AdEventListener extends AdListener {
    /**
     * Kept only to pass to EventLogger, which does not use it.
     */
    final Context context;

    AdEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdOpened() {
        EventLogger.logEvent("ad_opened", context);
    }

    @Override
    public void onAdClosed() {
        EventLogger.logEvent("ad_closed", context);
    }
}
