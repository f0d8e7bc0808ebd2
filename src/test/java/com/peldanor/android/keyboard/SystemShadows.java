package com.peldanor.android.keyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * What the system does for the input method manager's calls that leave the app: the picker it
 * shows is counted, and a keyboard's request to hide itself hides its window.
 */
public final class SystemShadows {

    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        public static int pickerShown;

        @Implementation
        protected void showInputMethodPicker() {
            pickerShown++;
        }
    }

    @Implements(InputMethodService.class)
    public static class HideSelfShadow {
        @RealObject
        private InputMethodService service;

        @Implementation
        protected void requestHideSelf(int flags) {
            service.hideWindow();
        }
    }
}
