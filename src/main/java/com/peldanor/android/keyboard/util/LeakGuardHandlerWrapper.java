package com.peldanor.android.keyboard.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Safe Handler class to avoid memory leak of the hosting activity by detaching the handler from
 * outer activity class and using weak reference to it.
 */
public class LeakGuardHandlerWrapper<T> extends Handler {
    private final WeakReference<T> mOwnerInstanceRef;
    /**
     * Binds to the calling thread's looper, so this constructor only works on a thread that has
     * one.
     */
    public LeakGuardHandlerWrapper(T ownerInstance) {
        this(ownerInstance, Looper.myLooper());
    }

    public LeakGuardHandlerWrapper(T ownerInstance, Looper looper) {
        super(looper);
        mOwnerInstanceRef = new WeakReference<T>(ownerInstance);
    }

    /**
     * Returns null once the owner has been garbage collected. Callers must check for null before
     * each use.
     */
    @Nullable
    public T getOwnerInstance() {
        return mOwnerInstanceRef.get();
    }
}
