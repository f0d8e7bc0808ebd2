/*
 * Tests the settings activity against static test doubles for the billing client and Firebase
 * Remote Config. The server values and recorded purchases persist across openings until @After
 * clears them. open builds and fully starts an activity and idles the looper. Several tests open
 * twice, because fetched values only take effect on a later opening. Tests check the menu entries
 * and the Up result, the remote values that reach the keyboard through AppPreference, the
 * required-update dialog, pro status from purchases, the purchase flow, and when the banner ad is
 * shown.
 */
package com.peldanor.android.keyboard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldanor.android.keyboard.payment.preference.AppPreference;
import com.peldanor.android.keyboard.typing.KeyboardHarness;
import com.peldanor.android.keyboard.util.AppConstant;
import com.peldanor.android.keyboard.util.IvtTracker;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PeldanorKeyboardSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void storeForgetsPurchases() {
        // Both stores are static and outlive the activity, so each test clears them to start from
        // empty.
        BillingClient.clearPurchases();
        FirebaseRemoteConfig.setServerValues(new HashMap<String, Object>());
    }

    private static PeldanorKeyboardSettings open() {
        // setup() drives create, start, resume and visible. The idle then runs work posted during
        // those steps, such as purchase queries and config fetches.
        PeldanorKeyboardSettings settings = Robolectric.buildActivity(PeldanorKeyboardSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static PreferenceFragment fragment(Activity settings) {
        // The preference fragment is added as the content of android.R.id.content, so it is looked
        // up there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value. The call replaces all server values rather than merging into them.
     */
    private static void serverHolds(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebaseRemoteConfig.setServerValues(values);
    }

    @Test
    public void opensWithItsEntriesAndUpFinishesWithFirstUser() {
        PeldanorKeyboardSettings settings = open();
        PreferenceFragment fragment = fragment(settings);
        for (String key : new String[]{"light_theme", "mapping_bar", "disable_ads_link", "disable_ads_view"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // The Up arrow goes through onOptionsItemSelected with android.R.id.home, and the activity
        // finishes with RESULT_FIRST_USER.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());
    }

    @Test
    public void fetchedRemoteConfigReachesTheKeyboard() throws Exception {
        open();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Checks the values in effect before anything is fetched: version 3 and the mic shown.
        assertEquals(3, remoteConfig.getLong(AppConstant.KEY_SPEECH_TO_TEXT_VERSION));
        assertTrue(remoteConfig.getBoolean(AppConstant.KEY_SHOW_MIC_OPTION));

        serverHolds(AppConstant.KEY_SPEECH_TO_TEXT_VERSION, 1, AppConstant.KEY_SHOW_MIC_OPTION, false,
                AppConstant.KEY_SPEECH_FREE_USAGE_LIMIT, 5);
        // The second opening is the one expected to apply the values the server now holds.
        open();
        // Starts a keyboard once, and the AppPreference values are checked only after that.
        new KeyboardHarness();
        assertEquals(1, AppPreference.getSpeechVersion(app));
        assertEquals(5, AppPreference.getS2TFreeUsageLimit(app));
        assertFalse(AppPreference.canShowMic(app));
        // The keyboard stores the flag as it draws its toolbar, and shows it from the next one on.
        assertEquals(View.INVISIBLE, new KeyboardHarness().viewNamed("s2t_launchbutton").getVisibility());
    }

    @Test
    public void aNewerRequiredVersionAsksForTheUpdate() {
        serverHolds(AppConstant.KEY_UPDATE_REQUIRED, true, AppConstant.KEY_CURRENT_VERSION, 9999,
                AppConstant.KEY_UPDATE_URL, "https://store.example/telugu");
        // The first opening shows no dialog, even though the server already asks for an update.
        // The prompt is expected only on the opening after that.
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the positive button is expected to start an ACTION_VIEW intent whose data is
        // exactly the URL from the server.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/telugu", store.getDataString());
    }

    @Test
    public void anOlderOrOptionalVersionAsksNothing() {
        // Each case is opened twice, as in the required-update test, so a dialog would have had
        // its chance to appear. The second serverHolds call replaces the map, so that case also
        // has no update URL.
        serverHolds(AppConstant.KEY_UPDATE_REQUIRED, true, AppConstant.KEY_CURRENT_VERSION, 606);
        open();
        open();
        serverHolds(AppConstant.KEY_UPDATE_REQUIRED, false, AppConstant.KEY_CURRENT_VERSION, 9999);
        open();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRecordedPurchaseMakesTheUserProAndRemovesTheAds() {
        // The purchase is recorded before the activity opens, so the activity's query finds it
        // during setup.
        BillingClient.recordPurchase(AppConstant.SKU_PELDANOR_y199);
        PreferenceFragment fragment = fragment(open());
        assertTrue(AppPreference.isProUser(app));
        assertNull(fragment.findPreference("disable_ads_link"));
        assertNull(fragment.findPreference("disable_ads_view"));

        BillingClient.clearPurchases();
        open();
        // Pro status is recomputed on each opening, so once the purchase is gone, the user is no
        // longer pro.
        assertFalse(AppPreference.isProUser(app));
    }

    private static void tap(PreferenceFragment fragment, String key) {
        Preference link = fragment.findPreference(key);
        // Calls the listener directly rather than clicking a view. A missing key or a missing
        // listener throws NullPointerException.
        link.getOnPreferenceClickListener().onPreferenceClick(link);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLinkBuysThroughTheStoreAndEndsUnpaid() {
        PreferenceFragment fragment = fragment(open());
        // With no purchase held, the flow leaves the user unpaid and the banner preference in
        // place.
        tap(fragment, "disable_ads_link");
        assertFalse(AppPreference.isProUser(app));
        assertNotNull(fragment.findPreference("disable_ads_view"));

        // A purchase the store now holds arrives with the flow's update.
        BillingClient.recordPurchase(AppConstant.SKU_PELDANOR_y199);
        tap(fragment, "disable_ads_link");
        assertTrue(AppPreference.isProUser(app));
        assertNull(fragment.findPreference("disable_ads_view"));
    }

    private static boolean showsBanner(Activity settings) {
        Preference banner = fragment(settings).findPreference("disable_ads_view");
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        // Builds the preference's row view with the list as parent and no view to reuse. Only the
        // row's direct children are checked for an AdView.
        ViewGroup view = (ViewGroup) banner.getView(null, list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theBannerShowsForFreeUsersOnly() throws Exception {
        assertTrue(showsBanner(open()));

        // GAID is a private static field on IvtTracker, set through reflection. With a non-empty
        // value set, the banner is expected to show no ad.
        Field gaid = IvtTracker.class.getDeclaredField("GAID");
        gaid.setAccessible(true);
        gaid.set(null, "a1b2c3d4-0000-4000-8000-00000000b1ac");
        try {
            assertFalse(showsBanner(open()));
        } finally {
            // The finally block resets the field even when the assertion fails, so later tests do
            // not inherit the value set here.
            gaid.set(null, "");
        }

        BillingClient.recordPurchase(AppConstant.SKU_PELDANOR_y199);
        Activity settings = open();
        assertNull(fragment(settings).findPreference("disable_ads_view"));
        // Adding a BannerAdPreference with the same key again, after it was removed for the pro
        // user, checks that the preference itself holds back the ad, not only its removal from the
        // screen.
        BannerAdPreference banner = new BannerAdPreference(settings);
        banner.setKey("disable_ads_view");
        fragment(settings).getPreferenceScreen().addPreference(banner);
        assertFalse(showsBanner(settings));
    }
}
