/*
 * Gathers a decision's device values on the worker thread and posts them once two install referrer
 * lookups have both answered. start posts gather, which reads the values that are ready at once
 * and starts the rotation sensor. It then arms PendingTaskCounter with a count of two and a
 * completion callback, and starts both referrer providers. When the last referrer counts down,
 * finish runs on the worker again: it reads the values that needed the wait, then calls
 * Draco.reportDecision. Every value passes through collect, which decides whether to skip, store
 * or record a failure.
 */
package com.lansatix.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;

import org.json.JSONArray;

/**
 * Gathers a decision's values on the worker thread once its session is open, then has Draco post
 * them. Each value is stored under one of StringTable's keys, as the key stands, unless
 * ServiceCache.checkDisabled samples it out; a value that fails is reported as an error. A value
 * that can't change while the app runs is collected once, then reported from the cache.
 */
final class DecisionReporter {

    /**
     * A value's getter. Anything it throws is turned into a result code by collect instead of
     * escaping gather.
     */
    private interface Source {
        Object get() throws Exception;
    }

    private DecisionReporter() {
    }

    /**
     * Returns at once; all gathering runs on the worker handler's thread, so the caller never
     * waits on system services.
     */
    static void start() {
        Draco.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                gather();
            }
        });
    }

    private static void gather() {
        final Context context = Draco.getContext();
        // The true flag marks a value as unique: collect reads it only while ServiceCache.touch
        // reports the key as not yet seen.
        collect(StringTable.textA, true, () -> ServiceCache.getAppInfo().targetSdkVersion);
        collect(StringTable.textB, () -> ServiceCache.getActivityManager().isLowRamDevice());
        collect(StringTable.textC, true, () -> ServiceCache.getActivities().size());
        collect(StringTable.textD, () -> ServiceCache.getAudioManager().getRingerMode());
        collect(StringTable.textE, () -> ServiceCache.getBatteryManager()
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        collect(StringTable.textF, true, () -> ServiceCache.getConfigInfo().reqGlEsVersion);
        collect(StringTable.textG, () -> ServiceCache.getKeyguardManager().isKeyguardLocked());
        collect(StringTable.textH, () -> {
            // Only whether a default adapter exists is stored; the adapter itself is not kept.
            NfcAdapter adapter = ServiceCache.getNfcManager().getDefaultAdapter();
            return adapter != null;
        });
        collect(StringTable.textI, true, () -> ServiceCache.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
        collect(StringTable.textJ, true, () -> ServiceCache.getPackageInfo().firstInstallTime);
        collect(StringTable.textK, () -> ServiceCache.getPowerManager().isInteractive());
        collect(StringTable.textL, () -> ServiceCache.getTelephonyManager().getNetworkOperatorName());
        collect(StringTable.textM, () -> ServiceCache.getWifiManager().isWifiEnabled());

        // The listener is made once and reused across decisions. startListening here pairs with
        // stopAndCollect in finish, so its samples span the whole referrer wait.
        if (ServiceCache.rotationListener == null) {
            ServiceCache.rotationListener = new RotationVectorListener(context);
        }
        ServiceCache.rotationListener.startListening();

        // Both referrers count down; the last one in goes on to finish, on the worker thread.
        PendingTaskCounter.pendingCount.set(2);
        // Assigned, like the count above, before either provider starts, so a provider that
        // answers at once still finds the callback.
        PendingTaskCounter.onAllDone = new Callback() {
            @Override
            public void onComplete() {
                Draco.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
        // The returned providers are kept so that finish can read their results through toJson.
        PendingTaskCounter.primaryProvider = new GooglePlayReferrer().start(context, new ReleaseHandlerA());
        PendingTaskCounter.fallbackProvider = new HuaweiReferrer().start(context, new ReleaseHandlerB());
    }

    /**
     * Runs only after both referrers have counted down. The sensor and referrer values depend on
     * that wait, so they are read here, and reportDecision follows the last collect.
     */
    private static void finish() {
        collect(StringTable.textN, () -> ServiceCache.rotationListener.stopAndCollect());
        collect(StringTable.textO, () -> PendingTaskCounter.primaryProvider.toJson());
        collect(StringTable.textP, () -> PendingTaskCounter.fallbackProvider.toJson());
        collect(StringTable.textQ, () -> new JSONArray(Draco.contextChain));
        // Each frame becomes its string form, giving a JSON array of strings in stack order.
        collect(StringTable.textR, () -> {
            JSONArray frames = new JSONArray();
            for (StackTraceElement frame : ServiceCache.stackTrace) {
                frames.put(frame.toString());
            }
            return frames;
        });
        collect(StringTable.textS, Draco::drainBusyCount);
        Draco.reportDecision();
    }

    /**
     * Shorthand for a value that may change, so it is read on every decision.
     */
    private static void collect(@NonNull String key, @NonNull Source source) {
        collect(key, false, source);
    }

    private static void collect(@NonNull String key, boolean unique, @NonNull Source source) {
        // The || short-circuits, so touch is never called for a sampled-out key. A unique key
        // already touched is skipped, and the value stored for it earlier stands.
        if (ServiceCache.checkDisabled(key) || unique && ServiceCache.touch(key)) {
            return;
        }
        try {
            ServiceCache.storeValue(key, source.get(), unique);
        } catch (SecurityException e) {
            ValueStore.putCategory(key, ServiceCache.ResultCode.no_permission.name(), 0);
        } catch (Exception e) {
            ValueStore.putCategory(key, ServiceCache.ResultCode.error.name(), 0);
        }
    }
}
