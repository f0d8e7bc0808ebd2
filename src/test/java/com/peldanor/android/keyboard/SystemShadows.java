/*
 * Replaces three Android system calls for the tests, through Robolectric shadows. The input-method
 * picker is counted instead of shown. An editor's selection change is forwarded to whichever
 * keyboard the test registered, together with the previous selection. A keyboard's request to hide
 * itself hides its own window directly. The state is held in static fields, which tests set or
 * compare against a value they read first.
 */
package com.peldanor.android.keyboard;

import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * What the system does for the input method manager's calls that leave the app: the picker it
 * shows is counted, an editor's selection changes reach the keyboard, and a keyboard's request to
 * hide itself hides its window.
 */
public final class SystemShadows {

    @Implements(InputMethodManager.class)
    public static class InputMethodManagerShadow extends ShadowInputMethodManager {
        /**
         * Counts upward and is never reset here, so tests record the value before an action and
         * then compare against it plus one.
         */
        public static int pickerShown;
        /**
         * Set by KeyboardHarness when it binds a service. While it is null, selection updates are
         * only remembered.
         */
        public static InputMethodService keyboard;
        /**
         * Holds the last selection seen, because onUpdateSelection needs both the old and the new
         * range. Before the first update both are 0. For example, moving from 8,8 to 5,5 reports
         * old 8,8 and new 5,5.
         */
        private static int selStart;
        private static int selEnd;

        @Implementation
        protected void showInputMethodPicker() {
            pickerShown++;
        }

        @Implementation
        protected void updateSelection(View view, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
            if (keyboard != null) {
                keyboard.onUpdateSelection(selStart, selEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
            }
            selStart = newSelStart;
            selEnd = newSelEnd;
        }
    }

    @Implements(InputMethodService.class)
    public static class HideSelfShadow {
        @RealObject
        private InputMethodService service;

        @Implementation
        protected void requestHideSelf(int flags) {
            // The flags are ignored, and the real service's hideWindow runs, so isInputViewShown
            // becomes false.
            service.hideWindow();
        }
    }
}
