package com.google.android.gms.ads;

/**
 * Part of the stand-in for Google Mobile Ads (see AdView): a request carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
