/*
 * Adds a banner ad to a settings row. When the row's view is built, and the user is neither pro
 * nor flagged by IvtTracker.isDeviceBlackListed, an AdView with the app's ad unit is appended to
 * the row's layout and loaded. Its size is an anchored adaptive banner computed from the screen
 * width in dp. Each successful load calls IvtTracker.dracoAdsDecision.
 */
package com.peldanor.android.keyboard.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.payment.preference.AppPreference;
import com.peldanor.android.keyboard.util.IvtTracker;
import com.peldanor.android.keyboard.util.MyLg;

public class BannerAdPreference extends Preference {
    private AdView adView;

    public BannerAdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BannerAdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        View layout = super.onCreateView(parent);

        // The cast requires the preference to be shown in an Activity; any other context throws
        // ClassCastException.
        Activity activity = (Activity) getContext();

        if (!AppPreference.isProUser(activity) && !IvtTracker.isDeviceBlackListed(getContext())) {
            // Each onCreateView call builds a new AdView and replaces the one held in adView.
            adView = new AdView(activity);
            adView.setAdUnitId(activity.getString(R.string.google_ad_id));
            // Relies on the superclass's row layout having a LinearLayout root.
            LinearLayout parentLayout = (LinearLayout) layout;
            parentLayout.addView(adView);
            loadBanner();
        }
        return layout;
    }

    /**
     * The Mobile Ads SDK needs the ad unit ID and the size set before loadAd, so this runs after
     * the ID is set in onCreateView.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the adaptive banner size
        AdSize adSize = getAdSize();

        // Set the adSize (width and height).
        adView.setAdSize(adSize);
        // Set an AdListener for the AdView

        adView.setAdListener(new AdListener() {
            @SuppressWarnings("unused")
            @Override
            public void onAdLoaded() {
                IvtTracker.dracoAdsDecision();
            }
        });


        // Start loading the ad in the background.
        adView.loadAd(adRequest);

    }

    /**
     * Converts the full screen width from pixels to dp: 1080 px at density 3.0 gives 360 dp. If
     * reading the metrics throws, 360 dp is kept.
     */
    private AdSize getAdSize(){
        int width = 360;
        try {
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            float widthPixels = displayMetrics.widthPixels;
            float density = displayMetrics.density;
            MyLg.e("ADBannerPref", "width " + widthPixels+" density "+density);
            width =  (int) (widthPixels / density);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Get adaptive ad size for the screen width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                getContext(), width);
    }
}
