/*
 * Checks and requests the runtime permissions for audio recording, which also cover
 * external-storage writes. The constructor used decides which methods work: the Activity one backs
 * hasAudioPermissions and requestAudioPermissions, and the Context one backs
 * hasAudioPermissionService.
 */
package com.peldanor.android.keyboard.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MarshmallowPermission {

    public static final String HAS_S2T_PERMISSION = "HAS_S2T_PERMISSION";
    /**
     * Both permissions must be granted for either check method to return true.
     */
    private String[] AUDIO_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * This code is passed with the request, and the result arrives in the activity's permission
     * callback under the same code.
     */
    public static final int AUDIO_REQUEST_CODE = 3;

    Activity mActivity;
    Context mContext;

    public MarshmallowPermission(Activity activity) {
        mActivity = activity;
    }

    public MarshmallowPermission(Context context) {
        mContext = context;
    }

    public boolean hasAudioPermissions() {
        return hasPermissions(AUDIO_PERMISSIONS);
    }

    public boolean hasAudioPermissionService() {
        return hasPermissionService(AUDIO_PERMISSIONS);
    }

    public void requestAudioPermissions() {
        requestPermissions(AUDIO_PERMISSIONS);
    }

    private boolean hasPermissions(String... permissions) {
        // Stops at the first permission that is not granted. A null array counts as all granted.
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasPermissionService(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void requestPermissions(String... permissions) {
        // Asks for every listed permission in one system dialog. The answer comes back later, not
        // from this call.
        ActivityCompat.requestPermissions(mActivity, permissions, AUDIO_REQUEST_CODE);
    }
}
