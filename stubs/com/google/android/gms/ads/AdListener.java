package com.google.android.gms.ads;

/**
 * Part of the stand-in for Google Mobile Ads (see AdView).
 */
public abstract class AdListener {
    /**
     * The only callback here; the real AdListener also has onAdFailedToLoad, onAdOpened,
     * onAdClosed and onAdClicked.
     */
    public void onAdLoaded() {
    }
}
