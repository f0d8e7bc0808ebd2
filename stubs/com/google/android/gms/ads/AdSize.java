package com.google.android.gms.ads;

import android.content.Context;

/**
 * Part of the stand-in for Google Mobile Ads (see AdView). The adaptive banner takes the width it
 * is given and a height of 15% of it, held between 50 and 90 dp.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Ignores context, which the real method uses to read the screen.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, Math.round(width * 0.15f))));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
