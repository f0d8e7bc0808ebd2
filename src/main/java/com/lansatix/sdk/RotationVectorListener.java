/*
 * Samples device orientation as quaternions from a rotation-vector sensor and hands back at most
 * two samples as JSON. startListening registers at the fastest rate. onSensorChanged stores the
 * first reading, then a second, and unregisters after the second. stopAndCollect unregisters,
 * returns the stored samples as w/x/y/z objects and shifts the newest into the older slot. The
 * state field only guards against registering twice; it does not track whether registration
 * succeeded.
 */
package com.lansatix.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RotationVectorListener implements SensorEventListener {

    private enum SensorState {
        STOPPED, RUNNING
    }

    private SensorManager sensorManager = null;
    private Sensor rotationSensor = null;

    /**
     * latestQuaternion holds the older sample and pendingQuaternion the newer one; both are four
     * floats in w, x, y, z order as written by getQuaternionFromVector.
     */
    private float[] latestQuaternion = null;
    private float[] pendingQuaternion = null;
    private SensorState state = SensorState.STOPPED;

    /**
     * Returns an empty array when no sample has arrived, one object when only the first sample
     * exists, and two objects (older, then newer) otherwise; null only comes back if building the
     * JSON throws.
     */
    @Nullable
    JSONArray stopAndCollect() {
        JSONArray output = new JSONArray();

        if (sensorManager != null && rotationSensor != null) {
            sensorManager.unregisterListener(this, rotationSensor);
        }
        state = SensorState.STOPPED;
        if (latestQuaternion == null) {
            return output;
        }
        try {
            output.put(new JSONObject()
                    .put("w", latestQuaternion[0])
                    .put("x", latestQuaternion[1])
                    .put("y", latestQuaternion[2])
                    .put("z", latestQuaternion[3]));
            if (pendingQuaternion != null) {

                output.put(new JSONObject()
                        .put("w", pendingQuaternion[0])
                        .put("x", pendingQuaternion[1])
                        .put("y", pendingQuaternion[2])
                        .put("z", pendingQuaternion[3]));
                // After two samples are returned, the newer becomes the older and the newer slot
                // is cleared, so an immediate second call returns just that one sample.
                latestQuaternion = pendingQuaternion;
                pendingQuaternion = null;
            }
            return output;
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A fresh array per event keeps stored samples from being overwritten by later events.
        final float[] q = new float[4];
        SensorManager.getQuaternionFromVector(q, event.values);
        // The first event only fills latestQuaternion and keeps listening; every later event
        // shifts the pair forward.
        if (latestQuaternion == null) {
            latestQuaternion = q;
        } else {
            if (pendingQuaternion != null) {
                latestQuaternion = pendingQuaternion;
            }
            pendingQuaternion = q;

            // Unregisters as soon as a second sample exists. Events already delivered can still
            // arrive and shift the pair, so the stored pair is the last two seen.
            if (sensorManager != null && rotationSensor != null) {
                sensorManager.unregisterListener(this, rotationSensor);
            }
            state = SensorState.STOPPED;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    RotationVectorListener(@NonNull final Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // Prefers the geomagnetic rotation vector when any such sensor is listed, else falls
            // back to the plain rotation vector; either lookup can give null, which every register
            // and unregister call checks.
            if (sensorManager.getSensorList(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR).size() > 0) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            } else {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
        }
    }

    /**
     * Registers the sensor listener if it is currently stopped.
     */
    void startListening() {
        // state becomes RUNNING even when no sensor exists, so later calls do nothing until
        // stopAndCollect or onSensorChanged sets it back to STOPPED.
        if (state == SensorState.STOPPED) {
            state = SensorState.RUNNING;

            if (sensorManager != null && rotationSensor != null) {
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }
}
