/*
 * Robolectric tests of voice typing in the keyboard, driven through KeyboardHarness: a mic tap
 * hides the keys behind an ad strip with a banner, and the remote-config speech version decides
 * whether Android's SpeechRecognizer or SpeechClient listens. Heard text is typed followed by a
 * space, while an error, hideWindow, the free-use limit or a missing microphone permission each
 * end or block capture. Each test first calls keyboard(), which writes the defaults and grants
 * permissions before it builds the harness. Results are read back from views, Robolectric shadows
 * and the events the FirebaseAnalytics stub keeps.
 */
package com.peldanor.android.keyboard.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gnani.speech.SpeechClient;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.payment.AdDisplayActivity;
import com.peldanor.android.keyboard.util.AppConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VoiceTypingTest {
    /**
     * The Robolectric application, whose shadow grants the permissions and records the activities
     * the keyboard starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The remote config as the settings screen leaves it, with this speech version and free limit. */
    private KeyboardHarness keyboard(long speechVersion, long freeLimit, boolean microphone) throws Exception {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(AppConstant.KEY_SPEECH_TO_TEXT_VERSION, speechVersion);
        defaults.put(AppConstant.KEY_SHOW_MIC_OPTION, true);
        defaults.put(AppConstant.KEY_SPEECH_FREE_USAGE_LIMIT, freeLimit);
        // The stub stores these as defaults in shared preferences and drops the previous defaults.
        // No test here fetches or activates, so the getters answer from these defaults, and a
        // later keyboard() call in the same test switches the speech version.
        FirebaseRemoteConfig.getInstance().setDefaults(defaults);
        if (microphone) {
            // Without this grant the permission stays denied, which the last test depends on.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return new KeyboardHarness();
    }

    /**
     * Closed means the ad strip is gone and the main view and keys are visible again; this must
     * hold after a result, an error and hideWindow alike.
     */
    private static void assertVoiceBarClosed(KeyboardHarness keyboard) {
        assertEquals(View.GONE, keyboard.view(R.id.ad_strip).getVisibility());
        assertEquals(View.VISIBLE, keyboard.view(R.id.mainView).getVisibility());
        assertEquals(View.VISIBLE, keyboard.keyboardView().getVisibility());
    }

    /**
     * Expects the banner as the first child of native_ad_container, cast to AdView; its ad unit id
     * tells which banner the voice bar loaded.
     */
    private static String adUnit(KeyboardHarness keyboard) {
        ViewGroup container = keyboard.view(R.id.native_ad_container);
        return ((AdView) container.getChildAt(0)).getAdUnitId();
    }

    /**
     * Reads the stub's kept events in order and writes one with an ERROR parameter as name:value,
     * e.g. VOICE_TYPING_ERRORS:ERROR_NO_MATCH; tests check with contains, not by position.
     */
    private static List<String> events() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getInstance(null).getLoggedEvents()) {
            names.add(event.name + (event.params.containsKey("ERROR") ? ":" + event.params.getString("ERROR") : ""));
        }
        return names;
    }

    @Test
    public void versionOneTypesWhatTheRecogniserHeardAndAnErrorClosesTheBar() throws Exception {
        KeyboardHarness keyboard = keyboard(1, 12, true);
        keyboard.view(R.id.s2t_launchbutton).performClick();
        assertEquals(View.VISIBLE, keyboard.view(R.id.ad_strip).getVisibility());
        assertEquals(View.GONE, keyboard.keyboardView().getVisibility());
        assertEquals(app.getString(R.string.google_s2t_ad_id), adUnit(keyboard));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("en", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));

        Bundle results = new Bundle();
        // One candidate, "hello there", is given; the keyboard types it with a trailing space, so
        // the text becomes "hello there ".
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello there")));
        shadowOf(recognizer).triggerOnResults(results);
        KeyboardHarness.idle();
        assertEquals("hello there ", keyboard.text());
        assertVoiceBarClosed(keyboard);

        keyboard.view(R.id.s2t_launchbutton).performClick();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        KeyboardHarness.idle();
        assertVoiceBarClosed(keyboard);
        assertTrue(events().contains("VOICE_TYPING_ERRORS:ERROR_NO_MATCH"));
        assertTrue(events().contains("VOICE_TYPING_SUCCESS"));
    }

    @Test
    public void versionThreeTypesTheTranscriptAfterWorkingOnIt() throws Exception {
        KeyboardHarness keyboard = keyboard(3, 12, true);
        keyboard.tap(keyboard.view(R.id.lang_selected));
        keyboard.view(R.id.s2t_launchbutton).performClick();
        assertEquals(AppConstant.SPEECH_LANG_GNANI, SpeechClient.getListening().getLanguage());
        assertEquals(app.getString(R.string.google_gnani_ad_id), adUnit(keyboard));

        // Stop only marks the client stopped and shows the processing status and progress; the
        // transcript still arrives afterwards, since the stub delivers after stop().
        keyboard.view(R.id.voiceAdStopButton).performClick();
        assertEquals(AppConstant.LANG_PROCESSING_BUTTON, ((TextView) keyboard.view(R.id.voiceAdStatus)).getText().toString());
        assertEquals(View.VISIBLE, keyboard.view(R.id.voiceAdProgress).getVisibility());
        assertTrue(SpeechClient.getListening().isStopped());

        // This is true only because a client is listening; hear hands the transcript over once and
        // clears that client, so the later fail needs the new mic tap first.
        assertTrue(SpeechClient.hear("నమస్కారం"));
        KeyboardHarness.idle();
        assertEquals("నమస్కారం ", keyboard.text());
        assertVoiceBarClosed(keyboard);

        keyboard.view(R.id.s2t_launchbutton).performClick();
        assertTrue(SpeechClient.fail("ERROR_NETWORK"));
        KeyboardHarness.idle();
        assertVoiceBarClosed(keyboard);
        assertTrue(events().contains("VOICE_TYPING_ERRORS:ERROR_NETWORK"));
    }

    @Test
    public void hidingTheKeyboardStopsEitherCapture() throws Exception {
        KeyboardHarness keyboard = keyboard(1, 12, true);
        keyboard.view(R.id.s2t_launchbutton).performClick();
        // Hiding the window must end capture whichever engine listens: the platform recogniser is
        // destroyed for version one, and SpeechClient is stopped for version three.
        keyboard.service.hideWindow();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertVoiceBarClosed(keyboard);

        keyboard = keyboard(3, 12, true);
        keyboard.view(R.id.s2t_launchbutton).performClick();
        keyboard.service.hideWindow();
        assertTrue(SpeechClient.getListening().isStopped());
        assertVoiceBarClosed(keyboard);
    }

    @Test
    public void afterTheFreeLimitTheMicOpensThePopupAdThenCountsAgain() throws Exception {
        // With a free limit of 1 the first session uses up the free use, so the second tap opens
        // the popup ad instead of the voice bar.
        KeyboardHarness keyboard = keyboard(3, 1, true);
        keyboard.view(R.id.s2t_launchbutton).performClick();
        SpeechClient.hear("one");
        KeyboardHarness.idle();

        keyboard.view(R.id.s2t_launchbutton).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the final
        // assertNull proves the third tap started nothing.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(AdDisplayActivity.class.getName(), popup.getComponent().getClassName());
        // NEW_TASK is required because the start comes from the keyboard service, not from an
        // activity.
        assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.GONE, keyboard.view(R.id.ad_strip).getVisibility());

        // The popup is built from the captured intent; its content root's first child holds a
        // close control at index 0 and the banner at index 1.
        AdDisplayActivity ad = Robolectric.buildActivity(AdDisplayActivity.class, popup).setup().get();
        assertEquals(app.getString(R.string.google_ad_id), ((AdView) ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getAdUnitId());
        ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(ad.isFinishing());

        keyboard.view(R.id.s2t_launchbutton).performClick();
        assertEquals(View.VISIBLE, keyboard.view(R.id.ad_strip).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutTheMicrophonePermissionTheMicOnlyToasts() throws Exception {
        KeyboardHarness keyboard = keyboard(3, 12, false);
        // The static listening client left from any earlier session, possibly null; the equality
        // below shows that the tap started no new SpeechClient session.
        SpeechClient before = SpeechClient.getListening();
        keyboard.view(R.id.s2t_launchbutton).performClick();
        KeyboardHarness.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Record Audio Permission not provided"));
        assertEquals(before, SpeechClient.getListening());
        assertEquals(View.GONE, keyboard.view(R.id.ad_strip).getVisibility());
        assertFalse(keyboard.view(R.id.langVoiceBar).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
