package com.lansatix.sdk;

import androidx.annotation.NonNull;

/**
 * onLoad runs on the worker thread. onError may also run on the caller's thread during init.
 */
public class InitListener {
    public void onLoad(@NonNull DracoInfo info) {
     // Init result success
    }
    public void onError(@NonNull DracoInfo info) {
     // Init result error
    }
}
