/*
 * A keyboard view that keeps the stock behavior and also opens the system input-method picker when
 * the space key is long-pressed. The constructors keep the context for that service lookup.
 * onLongPress checks the key code and then always falls through to the default long-press
 * handling.
 */
package com.peldanor.android.keyboard.util;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.RequiresApi;

public class AppKeyboardView extends KeyboardView {
    private static final String TAG = AppKeyboardView.class.getSimpleName();
    Context context;
    public AppKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MyLg.e(TAG,"Context 1");
        this.context = context;
    }
    public AppKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MyLg.e(TAG,"Context 2");
        this.context = context;
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AppKeyboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        MyLg.e(TAG,"Context 3");
        this.context = context;
    }

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        MyLg.e(TAG,"Long Press "+popupKey.codes[0]);
        // 32 is the space character's code point, and reading codes[0] assumes the key has at
        // least one code. The picker opens before super runs, and the default result is still
        // returned.
        if(popupKey.codes[0] == 32){
            onSpaceBarLongPress();
        }
        return super.onLongPress(popupKey);
    }

    private void onSpaceBarLongPress() {
        try {
            InputMethodManager m = (InputMethodManager)
                    this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (m != null) {
                m.showInputMethodPicker();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
