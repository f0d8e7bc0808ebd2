/*
 * Hosts the keyboard's settings screen. The activity places a preference fragment in its content
 * area, sets Remote Config defaults, starts a fetch, and then runs ForceUpdateChecker with itself
 * as listener, so onUpdateNeeded can show an update dialog. The fragment loads the settings XML
 * and starts the ad-removal purchase through BillingHandler when its link row is tapped. Once
 * AppPreference reports a pro user, it removes the two ad rows, both on each resume and when
 * BillingHandler reports a payment update.
 */
package com.peldanor.android.keyboard.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldanor.android.keyboard.ForceUpdateChecker;
import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.payment.BillingHandler;
import com.peldanor.android.keyboard.payment.preference.AppPreference;
import com.peldanor.android.keyboard.util.AppConstant;
import com.peldanor.android.keyboard.util.AppTracker;
import com.peldanor.android.keyboard.util.MyLg;

import java.util.HashMap;
import java.util.Map;

public class PeldanorKeyboardSettings extends PreferenceActivity implements ForceUpdateChecker.OnUpdateNeededListener{
    private static String TAG = PeldanorKeyboardSettings.class.getSimpleName();

    private AppTracker mTracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();

        mTracker = new AppTracker(applicationContext);

        // Shows the up arrow, whose press is handled in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle args = new Bundle();
        // Pro state is read once at creation and passed to the fragment as an argument.
        args.putBoolean(PeldanorPreferenceFragment.IS_PRO_USER, AppPreference.isProUser(applicationContext));
        PeldanorPreferenceFragment preferenceFragment = new PeldanorPreferenceFragment();
        preferenceFragment.setArguments(args);

        // Replacing android.R.id.content puts the fragment in place of the activity's whole
        // content area.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, preferenceFragment)
                .commit();

        fetchRemoteConfig();

        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
    }

    /**
     * Defaults are set before the fetch, so reads of these keys return them until a fetched set is
     * activated.
     */
    private void fetchRemoteConfig(){
        MyLg.e(TAG, "Remote Config Fetch");
        FirebaseRemoteConfig dynamicProps = FirebaseRemoteConfig.getInstance();
        long remoteConfigRefreshIntervalSeconds = AppConstant.CONFIG_REFRESH;
        MyLg.e(TAG, "Check Config Refresh: "+remoteConfigRefreshIntervalSeconds);

        Map<String, Object> map = new HashMap<>();
        map.put("force_update_required", false);
        map.put("force_update_current_version", AppConstant.DEFAULT_CURRENT_VERSION);
        map.put("force_update_store_url",
                "https://play.google.com/store/apps/details?id=com.peldanor.android.keyboard.telugu");
        map.put("enable_google_speech", false);
        map.put("speech_to_text_version", AppConstant.DEFAULT_SPEECH_TO_TEXT_VERSION);
        map.put("show_mic_option", true);
        map.put("speech_free_usage_limit", AppConstant.DEFAULT_SPEECH_FREE_USAGE_LIMIT);
        dynamicProps.setDefaults(map);

        // The argument is the cache expiration in seconds: a fetch within that time of the last
        // successful one is served from cache. The fetch completes asynchronously and only a
        // successful result is activated; on failure, the defaults or earlier activated values
        // stay in effect.
        dynamicProps.fetch(remoteConfigRefreshIntervalSeconds)
                .addOnCompleteListener(task -> {
                    if(task.isSuccessful()) {
                        dynamicProps.activateFetched();
                    }
                });



    }

    @Override
    public void onUpdateNeeded(final String updateUrl) {
        // Because the dialog is not cancelable, back presses and outside taps cannot dismiss it;
        // the negative button just closes it.
        new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue.")
                .setCancelable(false)
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        })
                .setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK opens the viewer for the update URL in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow sets RESULT_FIRST_USER for a caller that started this activity for a
        // result, then closes the screen; other items go to the superclass.
        if (id == android.R.id.home) {
            Intent resultIntent = new Intent();
            setResult(RESULT_FIRST_USER, resultIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PeldanorPreferenceFragment extends PreferenceFragment {
        private BillingHandler billingHandler;
        public static String IS_PRO_USER = "IS_PRO_USER";
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // Must run before findPreference below, which needs the disable_ads_link key from this
            // XML.
            addPreferencesFromResource(R.xml.settings);

            // The callback refreshes the rows as soon as a payment update arrives, without waiting
            // for the next resume.
            billingHandler = new BillingHandler(getActivity(), new BillingHandler.OnPurchaseUpdate() {
                @Override
                public void onPaymentUpdate() {
                    updateProUserData();
                }
            });

            // The link starts the purchase that removes the ads.
            findPreference("disable_ads_link").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    billingHandler.purchase();
                    // Returning true marks the click as handled.
                    return true;
                }
            });

        }

        public void onResume() {
            super.onResume();
            // Re-checks pro state each time the screen returns to the foreground.
            updateProUserData();
        }

        private void updateProUserData(){
            try {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if(AppPreference.isProUser(getActivity())){
                    CharSequence keyActionBarQuickSettings = "disable_ads_link";
                    CharSequence keyActionBarQuickSettings2 = "disable_ads_view";
                    Preference preference = findPreference(keyActionBarQuickSettings);
                    Preference preference2 = findPreference(keyActionBarQuickSettings2);
                    // removePreference removes only direct children of the root screen. Any
                    // exception during lookup or removal is caught and printed, so it does not
                    // propagate out of onResume or the billing callback.
                    preferenceScreen.removePreference(preference);
                    preferenceScreen.removePreference(preference2);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
