/*
 * Sets up the Draco SDK for invalid-traffic checks and feeds it a small context object built from
 * shared static state. initializeIVT starts a background advertising-ID lookup and Draco
 * initialization, then reads the package name and publisher ID from resources. getCTJSON packs
 * those three values into the JSON sent with each decision. A marketing decision runs once Draco
 * reports success, and the ad-decision methods act only after that. isDeviceBlackListed compares
 * the stored advertising ID against the lines of a bundled asset.
 */
package com.peldanor.android.keyboard.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.peldanor.android.keyboard.R;
import com.lansatix.sdk.DecisionListener;
import com.lansatix.sdk.Draco;
import com.lansatix.sdk.DracoInfo;
import com.lansatix.sdk.InitListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class IvtTracker {

    /**
     * These static fields are shared across all calls and threads. They stay empty until
     * initializeIVT and the advertising-ID lookup fill them.
     */
    private static String PACKAGE_NAME = "";
    private static String PUBLISHER_ID = "";

    private static String lansaTixClientId = "YOUR_LANSATIX_CLIENT_ID";
    private static String GAID = "";

    /**
     * Set to true only in the init callback on a status-OK result. Nothing here sets it back to
     * false.
     */
    public static boolean isDracoInitialized = false;

    public static void initializeIVT(Context context){
        // The lookup runs on its own thread, so GAID may still be empty when Draco's callback
        // builds the first context JSON.
        fetchGoogleAdSetting(context);
        Draco.init(context, lansaTixClientId, new InitListener() {
            @Override
            public void onLoad(@NonNull DracoInfo dracoInfo) {
                Log.d("LansaTix","Initialized Draco :" + dracoInfo.getCode());
                // Only STATUS_CODE_OK marks Draco as initialized. The ad decision methods do nothing
                // until this flag is set.
                if (dracoInfo.getCode() == DracoInfo.STATUS_CODE_OK) {
                    isDracoInitialized = true;
                    // The marketing decision takes getCTJSON at this moment, so it sends whatever
                    // values the static fields hold when the callback runs.
                    Draco.Mkt.decision(getCTJSON(), new DecisionListener() {
                        @Override
                        public void onDecisionEnd(@Nullable JSONObject vaJSON) {
                            super.onDecisionEnd(vaJSON);
                            Log.d("LansaTix Mkt","onDecisionEnd");

                        }
                        @Override
                        public void onDecisionStart(@Nullable JSONObject vaJSON) {
                            super.onDecisionStart(vaJSON);
                            Log.d("LansaTix Mkt","onDecisionStart");

                        }
                        @Override
                        public void onDecisionError(@NonNull DracoInfo dracoInfo, @Nullable JSONObject vaJSON) {
                            super.onDecisionError(dracoInfo, vaJSON);
                            Log.e("LansaTix Mkt","onDecisionError: " + dracoInfo.getMessage());
                        }

                    });
                }
            }
            @Override
            public void onError(@NonNull DracoInfo dracoInfo) {

                // After an init failure the flag stays false, so later ad-decision calls return
                // without doing anything.
                Log.e("LansaTix","Could not initialize Draco : " + dracoInfo.getMessage() + " error code : " + dracoInfo.getCode());
            }
        });

        // These are read after Draco.init is called, so a callback that runs before this point
        // sees the empty defaults.
        PACKAGE_NAME  = context.getResources().getString(R.string.peldanor_package_name);
        PUBLISHER_ID = context.getResources().getString(R.string.google_admob_publisher_id);
    }

    public static JSONObject getCTJSON(){

        // The keys ap, pp and ui carry the package name, the publisher ID and the advertising ID.
        // If a put fails, the error is logged and the object is returned with whatever keys were
        // already added.
        JSONObject ctJson = new JSONObject();
        try {
            ctJson.put("ap", PACKAGE_NAME);
            ctJson.put("pp", PUBLISHER_ID);
            ctJson.put("ui", GAID);
        } catch (JSONException e) {
            Log.e("LansaTix","Could not add ct");
        }
        return ctJson;
    }

    /* Fetch GAID and store it for the LansaTix uid. */
    public static void fetchGoogleAdSetting(final Context context) {
        // A new single-thread executor is made on each call. The advertising-ID call blocks, so it
        // has to run off the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo != null ){
                        // With limited ad tracking the ID is cleared to empty rather than kept. A
                        // null info leaves GAID unchanged.
                        if ( adInfo.isLimitAdTrackingEnabled() ) {
                            GAID = "";
                        } else {
                            GAID = adInfo.getId();
                        }
                    }
                    Log.d("LansaTix", "GAID : " + GAID);

                } catch (Throwable t) {
                    Log.e("LansaTix","Could not get GAID : " + t);
                }
            }
        });
        // The lookup already submitted still runs; the thread ends after it.
        executor.shutdown();
    }

    public static void dracoBannerAdsDecision(View bannerView) {
        Log.d("LansaTix Banner Ads","dracoBannerAdsDecision called ");
        // Does nothing until Draco has initialized. The decision is attached to the given view
        // together with the current context JSON.
        if (isDracoInitialized) {
            Draco.Ads.attachDecision(bannerView, getCTJSON(), new DecisionListener() {
                @Override
                public void onDecisionEnd(@Nullable JSONObject vaJSON) {
                    super.onDecisionEnd(vaJSON);
                    Log.d("LansaTix Ads","onDecisionEnd");
                }

                @Override
                public void onDecisionStart(@Nullable JSONObject vaJSON) {
                    super.onDecisionStart(vaJSON);
                    Log.d("LansaTix Ads","onDecisionStart");
                }

                @Override
                public void onDecisionError(@NonNull DracoInfo dracoInfo, @Nullable JSONObject vaJSON) {
                    super.onDecisionError(dracoInfo, vaJSON);
                    Log.e("LansaTix Ads","onDecisionError: " + dracoInfo.getMessage());
                }
            });
        }
    }

    public static void dracoAdsDecision(){

        if (isDracoInitialized){
            Draco.Ads.decision(getCTJSON(), new DecisionListener() {
                @Override
                public void onDecisionEnd(@Nullable JSONObject vaJSON) {
                    super.onDecisionEnd(vaJSON);
                    Log.d("LansaTix Ads","onDecisionEnd");

                }

                @Override
                public void onDecisionStart(@Nullable JSONObject vaJSON) {
                    super.onDecisionStart(vaJSON);
                    Log.d("LansaTix Ads","onDecisionStart");

                }

                @Override
                public void onDecisionError(@NonNull DracoInfo dracoInfo, @Nullable JSONObject vaJSON) {
                    super.onDecisionError(dracoInfo, vaJSON);
                    Log.e("LansaTix Ads","onDecisionError: " + dracoInfo.getMessage());
                }

            });
        }

    }

    /**
     * Takes a class-level lock. The asset is reopened and reread on every call, with no caching.
     */
    public synchronized static boolean isDeviceBlackListed(Context mContext) {
        List<String> filteredTraffic = new LinkedList<>();

        try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(mContext.getAssets().open(
                            "blacklist.txt")))) {
            String str;
            while ((str = in.readLine()) != null) {
                // Blank lines are skipped, and the length check adds nothing beyond isEmpty. Lines
                // are compared whole, including any surrounding spaces.
                if (!TextUtils.isEmpty(str) && str.length() > 0)
                    filteredTraffic.add(str);
            }
        } catch (Throwable t) {
            // A missing or unreadable asset leaves the list empty or partial, so the check returns
            // false instead of failing.
            Log.e("LansaTix","Could not filter blacklist : " + t);
        }

        // This is an exact match on the current GAID: if any line equals it, the result is true.
        // An empty GAID never matches, because blank lines were dropped.
        if (filteredTraffic.contains(GAID)) {
            Log.d("PeldanorIVT", "Device is blacklisted: " + GAID);

            return true;
        }
        return false;
    }

}
