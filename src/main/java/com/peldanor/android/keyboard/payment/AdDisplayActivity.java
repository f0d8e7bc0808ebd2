/*
 * Shows a vertical layout with a close button above an adaptive banner ad. The view is handed to
 * the ad tracker before the ad is requested. getCallIntent builds the intent that starts it from
 * outside an activity.
 */
package com.peldanor.android.keyboard.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.util.IvtTracker;

/**
 * The popup ad that voice typing shows once the free uses are spent: a banner and a close button.
 */
public class AdDisplayActivity extends Activity {

    public static Intent getCallIntent(Context context) {
        Intent intent = new Intent(context, AdDisplayActivity.class);
        // Started from the keyboard service, which is no activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Button close = new Button(this);
        // The close button only finishes the activity; it sits above the banner.
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);

        AdView adView = new AdView(this);
        // The ad unit id comes from string resources.
        adView.setAdUnitId(getString(R.string.google_ad_id));
        // A width of 300 dp; the library chooses the banner height for the current orientation.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 300));
        layout.addView(adView);
        setContentView(layout);

        // The tracker receives the view before loadAd sends the first request.
        IvtTracker.dracoBannerAdsDecision(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
