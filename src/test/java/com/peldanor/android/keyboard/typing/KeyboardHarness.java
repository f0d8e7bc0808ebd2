/*
 * Binds a real PeldanorKeyboardService to an EditText in a plain activity, following the steps the
 * system takes: focus the field, take its InputConnection, give the service window a token, start
 * input and show the window. After that, tests drive the keyboard with real touch events. Keys are
 * found by their primary code and hit at their drawn centre, and other views are tapped at their
 * centre within the window. Typed text is read back from the field. Each action idles the main
 * looper, so its effects are visible when it returns.
 */
package com.peldanor.android.keyboard.typing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.SystemShadows;
import com.peldanor.android.keyboard.util.AppKeyboardView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * Binds the keyboard service to a text field as the system does: it gives the service's window a
 * token, starts input on the field's connection and shows the window. Touches go to the window;
 * with SystemShadows.InputMethodManagerShadow, the field's selection updates go to the service.
 */
public final class KeyboardHarness {
    public final Activity activity;
    public final EditText field;
    public final PeldanorKeyboardService service;

    public KeyboardHarness() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        // The field must be focused before it creates its connection, so it is the active editor.
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        // The package name is set by hand so that the service sees the host app's package, for
        // example in its USED_WITH_APP event.
        info.packageName = activity.getPackageName();
        service = Robolectric.setupService(PeldanorKeyboardService.class);
        // Registers the service with the shadow, so that setSelection on the field reaches its
        // onUpdateSelection. A later harness replaces the earlier one.
        SystemShadows.InputMethodManagerShadow.keyboard = service;
        // The service's window is a dialog that needs a window token to be shown. A fresh Binder
        // is set through reflection, because the method is not public.
        Method setToken = service.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(service.getWindow(), new Binder());
        InputMethod inputMethod = (InputMethod) service.onCreateInputMethodInterface();
        // Input starts through the InputMethod interface, so the service gets onStartInput with
        // this connection and EditorInfo before its window is shown.
        inputMethod.startInput(connection, info);
        service.showWindow(true);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public String text() {
        return field.getText().toString();
    }

    public <T extends View> T view(int id) {
        // Looks up ids in the service's window, so toolbar, strip and keyboard views are all
        // reachable. A missing id gives null.
        return service.getWindow().findViewById(id);
    }

    public View viewNamed(String name) {
        // Resolves a resource id by its name at run time, for views whose R constants are not
        // referenced, such as key_0 or map_key_2.
        return view(service.getResources().getIdentifier(name, "id", service.getPackageName()));
    }

    public AppKeyboardView keyboardView() {
        return view(R.id.keyboard);
    }

    /** Presses and releases the key with this code, where it is drawn on the keyboard. */
    public void key(int code) {
        touch(code, 0);
    }

    public void longPress(int code) {
        // Holding for 1000 ms of looper time is expected by the tests to count as a long press. 0
        // ms is a plain tap.
        touch(code, 1000);
    }

    private void touch(int code, long holdMillis) {
        AppKeyboardView keyboardView = keyboardView();
        // Searches only the keyboard layout currently shown, and the first key whose primary code
        // matches wins. A code missing from this layout fails, so callers switch layouts first.
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                // Key coordinates are relative to the view's content area, so padding is added.
                // For example, a key at x 40 with width 80 and left padding 4 is hit at x 84.
                float x = keyboardView.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboardView.getPaddingTop() + key.y + key.height / 2f;
                long down = SystemClock.uptimeMillis();
                keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                // The looper advances between down and up, so timed callbacks such as long-press
                // detection run as they would on a device.
                idleFor(holdMillis);
                keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("No key " + code);
    }

    /** A finger down and up on the middle of the view, sent to its window. */
    public void tap(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Coordinates are window-relative and the event goes to the root view, so normal
        // hit-testing picks the target, including any view lying on top of it.
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event carries a time 50 ms after the down without advancing the looper, so
        // nothing timed fires between the two events.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public void type(String letters) {
        for (int i = 0; i < letters.length(); i++) {
            // Each char is used as a key code, so a string types only characters that are a
            // primary code on the current layout. A Telugu vowel sign needs the Telugu layout
            // shown.
            key(letters.charAt(i));
        }
    }
}
