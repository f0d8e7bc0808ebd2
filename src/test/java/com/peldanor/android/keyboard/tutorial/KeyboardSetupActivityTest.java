/*
 * Walks the keyboard setup wizard through the system states it reads: whether the keyboard is
 * listed, whether it is the default input method, and whether audio permission is granted. The
 * test changes that state directly and then runs pause and resume, a window-focus change or the
 * looper. It then checks which step views are visible and which intents or pickers were started.
 * The started-activity queue is read destructively, so each helper consumes the intents it passes
 * over.
 */
package com.peldanor.android.keyboard.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.SystemShadows;
import com.peldanor.android.keyboard.settings.PeldanorKeyboardSettings;
import com.peldanor.android.keyboard.typing.PeldanorKeyboardService;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow is needed because the enable step calls showInputMethodPicker, which this class
 * counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemShadows.InputMethodManagerShadow.class)
public class KeyboardSetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void systemKeyboardIsTheDefault() {
        // Each test starts with a different keyboard as the default, so the wizard does not see
        // its own keyboard as chosen.
        Settings.Secure.putString(app.getContentResolver(), "default_input_method",
                "com.android.inputmethod.latin/.LatinIME");
    }

    private void listKeyboard() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The list is replaced by a single entry for this package's service, which is what the
        // wizard checks for an installed keyboard.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                app.getPackageName(), PeldanorKeyboardService.class.getName(), "Telugu", null)));
    }

    private void makeDefault() {
        // flattenToString gives the package/class form that the default_input_method setting
        // holds.
        Settings.Secure.putString(app.getContentResolver(), "default_input_method",
                new ComponentName(app, PeldanorKeyboardService.class).flattenToString());
    }

    private void grantAudio() {
        // Grants both permissions; the wizard's voice step is expected to count as complete only
        // once they are held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static int visibility(KeyboardSetupActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Intent startedActivity(String className) {
        Intent intent;
        // Pops intents until one targets className. The intents it skips are lost, action-only
        // intents with no component are skipped, and an empty queue fails the test.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className)) {
                return intent;
            }
        }
        throw new AssertionError("Not started: " + className);
    }

    private int overlayScreensStarted() {
        int count = 0;
        Intent intent;
        // Drains the whole queue and counts only overlay-permission intents, so any other started
        // intent is discarded.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void eachStepFollowsTheSystemsState() {
        ActivityController<KeyboardSetupActivity> controller = Robolectric.buildActivity(KeyboardSetupActivity.class).setup();
        KeyboardSetupActivity activity = controller.get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.install_keyboard));
        assertEquals(View.GONE, visibility(activity, R.id.install_peldanor_complete));
        assertEquals(View.GONE, visibility(activity, R.id.enable_peldanor_layout));
        assertEquals(View.GONE, visibility(activity, R.id.show_tutorial_layout));

        listKeyboard();
        // pause().resume() runs onResume again, where the wizard re-reads the system state. The
        // views change only after this call.
        controller.pause().resume();
        assertEquals(View.GONE, visibility(activity, R.id.install_keyboard));
        assertEquals(View.VISIBLE, visibility(activity, R.id.install_peldanor_complete));
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_keyboard));
        assertEquals(View.GONE, visibility(activity, R.id.enable_voice_layout));

        makeDefault();
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_peldanor_complete));
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_s2t));
        assertEquals(View.GONE, visibility(activity, R.id.show_tutorial_layout));

        grantAudio();
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_voice_complete));
        assertEquals(View.VISIBLE, visibility(activity, R.id.show_tutorial_layout));
        // Overlay permission isn't granted: its screen opens once, not again on each return.
        assertEquals(1, overlayScreensStarted());
        // A later resume, with the permission still missing, opens no second overlay screen.
        controller.pause().resume();
        assertEquals(0, overlayScreensStarted());
    }

    @Test
    public void installOpensTheSettingsAndPollingBringsTheWizardBack() {
        KeyboardSetupActivity activity = Robolectric.buildActivity(KeyboardSetupActivity.class).setup().get();
        activity.findViewById(R.id.install_keyboard).performClick();
        // getNextStartedActivity pops the settings intent, so the wizard's return to the front is
        // the next intent in the queue.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A full second passes without the keyboard listed, and the wizard does not bring itself
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        listKeyboard();
        // After listing, the wizard is expected to start itself again within 250 ms, so it must be
        // polling the listed keyboards on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        startedActivity(KeyboardSetupActivity.class.getName());
    }

    @Test
    public void enableOpensThePickerAndVoiceAsksForTheMicrophone() {
        listKeyboard();
        KeyboardSetupActivity activity = Robolectric.buildActivity(KeyboardSetupActivity.class).setup().get();
        // The counter is static and not reset, so the test compares against its value before the
        // click.
        int pickers = SystemShadows.InputMethodManagerShadow.pickerShown;
        activity.findViewById(R.id.enable_keyboard).performClick();
        assertEquals(pickers + 1, SystemShadows.InputMethodManagerShadow.pickerShown);

        makeDefault();
        // A focus change stands in for returning from the picker, and it makes the wizard re-read
        // the default keyboard so that the voice step is shown.
        activity.onWindowFocusChanged(true);
        activity.findViewById(R.id.enable_s2t).performClick();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied RECORD_AUDIO result for request 3 is expected to show the audio_permission_msg
        // toast.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.audio_permission_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialOpensAndOnceSeenTheWizardGoesToTheSettings() {
        listKeyboard();
        makeDefault();
        grantAudio();
        KeyboardSetupActivity activity = Robolectric.buildActivity(KeyboardSetupActivity.class).setup().get();
        // Clicking the tutorial is what lets the next wizard see the tutorial as seen.
        activity.findViewById(R.id.view_tutorial).performClick();
        startedActivity(TypingTutorialActivity.class.getName());

        KeyboardSetupActivity again = Robolectric.buildActivity(KeyboardSetupActivity.class).setup().get();
        // With every step done and the tutorial seen, a new wizard opens the settings and finishes
        // itself.
        startedActivity(PeldanorKeyboardSettings.class.getName());
        assertTrue(again.isFinishing());
    }
}
