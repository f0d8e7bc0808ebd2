/*
 * Tests the Draco SDK from end to end under Robolectric against a local DecisionService. Before
 * each test, setup resets the SDK's static state and points the app's metadata at the service's
 * URLs. Listener callbacks come from SDK threads and go into a queue that the test thread reads in
 * order. productConfig builds the config the service hands out. data() picks out the part of a
 * postback that holds the collected values.
 */
package com.lansatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.peldanor.android.keyboard.util.IvtTracker;

import decisionservice.DecisionService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK against the decision service's stand-in; the kill test goes last, as a kill is for good. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DracoTest {
    /**
     * Robolectric's application for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds entries such as "load 0", "start", "end" or "error <code>" in the order the callbacks
     * happened, so a test can wait for each one in turn.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private DecisionService server;
    /**
     * Volatile because it is written on a callback thread and read on the test thread.
     */
    private volatile JSONObject errorExtra;

    @Before
    public void pointTheSdkAtTheStandIn() throws Exception {
        // A normal permission, granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // A new service for each test; stopTheStandIn stops it afterwards.
        server = new DecisionService();
        // Must run before productConfig, which reads StringTable's string fields as value keys.
        StringTable.decodeFields();
        // Config version "7" with a null third argument; zzNoStartKillsTheSdkForGood passes 1
        // there to make init report a kill.
        server.setConfig(productConfig(false, "ads", "mkt"), "7", null);
        Bundle metaData = new Bundle();
        // The SDK takes its backend and config URLs from application metadata, so they are set on
        // the package info before any init.
        metaData.putString("BackendURL", server.url("/gs"));
        metaData.putString("SDKConfigURL", server.url("/dcf"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Each test starts the SDK anew, as a new process would.
        setStatic(Draco.class, "state", Draco.SdkState.INACTIVE);
        // Without these resets, the decision, the mode and the value cache would carry over from
        // earlier tests in the same JVM.
        setStatic(RemoteConfig.class, "currentDecision", null);
        setStatic(RemoteConfig.class, "currentMode", null);
        setStatic(ValueStore.class, "cache", new HashMap<>());
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets the test write fields that are not public.
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    /** Every value key sampled in with count 1, or textA and textT out with 0, for these products; ads may be active. */
    private static String productConfig(boolean sampleOut, String... products) throws Exception {
        // Builds {"sl": {key: {product: count}}, "am": "[\"ads\"]"}. With sampleOut true and the
        // product "ads", textA and textT map to {"ads":0} and every other key maps to {"ads":1}.
        JSONObject counts = new JSONObject();
        for (Field field : StringTable.class.getDeclaredFields()) {
            // Only String fields are keys; the JSON key is the field's value, but the sample-out
            // rule matches the field's name.
            if (field.getType() == String.class) {
                JSONObject perProduct = new JSONObject();
                for (String product : products) {
                    perProduct.put(product, sampleOut && field.getName().matches("text[AT]") ? 0 : 1);
                }
                counts.put((String) field.get(null), perProduct);
            }
        }
        return new JSONObject().put("sl", counts).put("am", "[\"ads\"]").toString();
    }

    private InitListener initListener() {
        return new InitListener() {
            @Override
            public void onLoad(DracoInfo info) {
                // Only the code is recorded, so assertions compare short strings such as "load 0".
                calls.add("load " + info.getCode());
            }

            @Override
            public void onError(DracoInfo info) {
                calls.add("error " + info.getCode());
            }
        };
    }

    private DecisionListener decisionListener() {
        return new DecisionListener() {
            @Override
            public void onDecisionStart(JSONObject extra) {
                calls.add("start");
            }

            @Override
            public void onDecisionEnd(JSONObject extra) {
                calls.add("end");
            }

            @Override
            public void onDecisionError(DracoInfo info, JSONObject extra) {
                // Kept so a test can check that the extra given to decision comes back with the
                // error.
                errorExtra = extra;
                calls.add("error " + info.getCode());
            }
        };
    }

    private String next() throws InterruptedException {
        // Returns null after 10 s instead of blocking, so a missing callback fails the assertion
        // rather than hanging the run.
        return calls.poll(10, TimeUnit.SECONDS);
    }

    private void init() throws Exception {
        Draco.init(app, "client", initListener());
        // Each test that calls this continues only after a successful load.
        assertEquals("load 0", next());
    }

    private static JSONObject data(DecisionService.Postback postback) throws Exception {
        // Follows sdk.android.data in the payload; the "values" and "disabled" objects sit under
        // it.
        return postback.payload.getJSONObject("sdk").getJSONObject("android").getJSONObject("data");
    }

    @Test
    public void initLoadsTheConfigOnceAndFailsWithoutAServer() throws Exception {
        assertEquals(DracoInfo.STATUS_CODE_INACTIVE, Draco.getStatus().getCode());
        init();
        assertEquals(DracoInfo.STATUS_CODE_OK, Draco.getStatus().getCode());
        assertEquals("1.2.2", Draco.getVersion());
        Draco.init(app, "client", initListener());
        // A second init while the SDK is active reports an error and leaves the status as it is.
        assertEquals("error " + DracoInfo.ERROR_CODE_SDK_ALREADY_INIT, next());

        // Resets the statics and replaces server; stopping it makes the config fetch fail, and the
        // status falls back to inactive.
        pointTheSdkAtTheStandIn();
        server.stop();
        Draco.init(app, "client", initListener());
        assertEquals("error " + DracoInfo.ERROR_CODE_CONNECTION_FAIL, next());
        assertEquals(DracoInfo.STATUS_CODE_INACTIVE, Draco.getStatus().getCode());
    }

    /** Waits for IvtTracker's listener under this tag to log the decision's end. */
    private static void awaitEndLogged(String tag) throws InterruptedException {
        // Checks the log every 20 ms for up to 10 s; the loop's update step does the sleeping.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.equals("onDecisionEnd")) {
                    return;
                }
            }
        }
        throw new AssertionError("No end logged for " + tag);
    }

    @Test
    public void ivtTrackersDecisionsPostSignedValuesWithItsCt() throws Exception {
        // initializeIVT runs a Mkt decision on its own, and dracoAdsDecision then runs an Ads one,
        // so the postbacks arrive as mkt, then ads.
        IvtTracker.initializeIVT(app);
        awaitEndLogged("LansaTix Mkt");
        IvtTracker.dracoAdsDecision();
        awaitEndLogged("LansaTix Ads");
        List<String> products = new ArrayList<>();
        for (DecisionService.Postback postback : server.getPostbacks()) {
            assertTrue(postback.signed);
            assertTrue(postback.ct.has("ap") && postback.ct.has("pp") && postback.ct.has("ui"));
            assertTrue(data(postback).getJSONObject("values").has(StringTable.textK));
            assertTrue(data(postback).getJSONObject("values").has(StringTable.textO));
            products.add(postback.payload.getJSONObject("sdk").getJSONObject("android").getString("product"));
        }
        assertEquals("[mkt, ads]", products.toString());
    }

    @Test
    public void decisionsNeedTheSdkTheProductAndNoDecisionRunning() throws Exception {
        // Before init, a decision reports inactive and never starts.
        Draco.Ads.decision(decisionListener());
        assertEquals("error " + DracoInfo.STATUS_CODE_INACTIVE, next());

        // This config lists only ads, so Mkt has no product.
        server.setConfig(productConfig(false, "ads"), "8", null);
        init();
        Draco.Mkt.decision(decisionListener());
        assertEquals("error " + DracoInfo.ERROR_CODE_NO_PRODUCT, next());

        Draco.Ads.decision(new JSONObject().put("n", 1), decisionListener());
        // This one starts while the first is still running, so it is rejected as busy before the
        // first ends, and only n=1 reaches the server as ct.
        Draco.Ads.decision(new JSONObject().put("n", 2), decisionListener());
        assertEquals("start", next());
        assertEquals("error " + DracoInfo.STATUS_CODE_BUSY, next());
        assertEquals("end", next());
        assertEquals(1, server.getPostbacks().get(0).ct.getInt("n"));
        assertEquals(1, data(server.getPostbacks().get(0)).getJSONObject("values").getInt(StringTable.textS));

        server.stop();
        // The service is stopped here, so the decision starts and then fails to connect; the error
        // carries the extra given here, n=3.
        Draco.Ads.decision(new JSONObject().put("n", 3), decisionListener());
        assertEquals("start", next());
        assertEquals("error " + DracoInfo.ERROR_CODE_CONNECTION_FAIL, next());
        assertEquals(3, errorExtra.getInt("n"));
    }

    @Test
    public void aConfigWithAMalformedCountIsNeitherAppliedNorSaved() throws Exception {
        init();
        JSONObject config = new JSONObject(productConfig(false, "ads"));
        // Replaces textA's per-product object with a bare number, which makes that count
        // malformed.
        config.getJSONObject("sl").put(StringTable.textA, 1);
        // The config is sent Base64 encoded under "pc", with version "11" under "pcv".
        RemoteConfig.loadConfig(new JSONObject()
                .put("pc", Base64.encodeToString(config.toString().getBytes(), Base64.NO_WRAP))
                .put("pcv", "11").toString());
        assertEquals(1, RemoteConfig.getNoStart());
        // The saved version is still "7" from init, and the next decision still runs to its end.
        assertEquals("7", app.getSharedPreferences("WODraco", Context.MODE_PRIVATE).getString("pcv", null));
        Draco.Ads.decision(decisionListener());
        assertEquals("start", next());
        assertEquals("end", next());
    }

    @Test
    public void anActiveDecisionHandsOverItsPayload() throws Exception {
        init();
        Draco.Ads.activeDecision(new JSONObject().put("n", 3), new ActiveDecisionListener() {
            @Override
            public void onActiveDecision(String sessionId, String dataToken, String payload, JSONObject extra) {
                // The server's session id and data token arrive separately, along with a payload
                // that starts with the data object.
                calls.add(sessionId + " " + dataToken + " " + payload.startsWith("{\"data\""));
            }

            @Override
            public void onDecisionEnd(JSONObject extra) {
                calls.add("end");
            }
        });
        assertEquals("s1 token1 true", next());
        assertEquals("end", next());
        // The one-argument form gets everything as one string; only its first 12 characters are
        // checked, and the query of this postback ends with "&mo=2".
        Draco.Ads.activeDecision(new ActiveDecisionListener() {
            @Override
            public void onActiveDecision(String data, JSONObject extra) {
                calls.add(data.substring(0, 12));
            }
        });
        assertEquals("001s26|token", next());
        assertTrue(server.getPostbacks().get(0).query.endsWith("&mo=2"));
    }

    @Test
    public void attachedViewsStartADecisionOnATapUntilDetached() throws Exception {
        View view = new View(app);
        final List<Integer> ownTouches = new ArrayList<>();
        // Returns false and records each action, to show that attachDecision keeps the view's own
        // listener running: 1 call before init, 2 after it, 3 after detach.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ownTouches.add(event.getAction());
                return false;
            }
        });
        Draco.Ads.attachDecision(view, decisionListener());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A tap before init reports inactive.
        assertEquals("error " + DracoInfo.STATUS_CODE_INACTIVE, next());

        init();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("start", next());
        assertEquals("end", next());
        assertEquals(2, ownTouches.size());
        // A decision started by a tap collects textT.
        assertTrue(data(server.getPostbacks().get(0)).getJSONObject("values").has(StringTable.textT));

        Draco.Ads.detachDecision(view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(3, ownTouches.size());
        // After detach, the tap still reaches the view's own listener, but no SDK callback comes
        // within 500 ms.
        assertEquals(null, calls.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void keysSampledOutAreDisabledAndOthersKept() throws Exception {
        // textA and textT are sampled out with count 0.
        server.setConfig(productConfig(true, "ads"), "9", null);
        init();
        View view = new View(app);
        Draco.Ads.attachDecision(view, decisionListener());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("start", next());
        assertEquals("end", next());
        JSONObject data = data(server.getPostbacks().get(0));
        // A sampled-out key is listed as "disabled" and left out of values, while the other keys
        // such as textB and textQ are still collected.
        assertEquals("disabled", data.getJSONObject("disabled").getString(StringTable.textA));
        assertFalse(data.getJSONObject("values").has(StringTable.textA));
        assertFalse(data.getJSONObject("values").has(StringTable.textT));
        assertTrue(data.getJSONObject("values").has(StringTable.textB));
        assertTrue(data.getJSONObject("values").get(StringTable.textQ) instanceof JSONArray);
    }

    @Test
    public void valuesThatCantChangeAreCollectedOnceAndOthersAnew() throws Exception {
        init();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // firstInstallTime and the ringer mode both change between the two decisions.
        info.firstInstallTime = 1000;
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Draco.Ads.decision(decisionListener());
        assertEquals("start", next());
        assertEquals("end", next());
        info.firstInstallTime = 2000;
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Draco.Ads.decision(decisionListener());
        assertEquals("start", next());
        assertEquals("end", next());
        JSONObject second = data(server.getPostbacks().get(1)).getJSONObject("values");
        // The install time keeps its first value, 1000, while the ringer mode is read again and
        // shows silent.
        assertEquals(1000, second.getLong(StringTable.textJ));
        assertEquals(AudioManager.RINGER_MODE_SILENT, second.getInt(StringTable.textD));
    }

    @Test
    public void zzNoStartKillsTheSdkForGood() throws Exception {
        // The view is attached before init, so a later tap tests the attachment after the kill.
        View view = new View(app);
        Draco.Ads.attachDecision(view, decisionListener());
        server.setConfig(productConfig(false, "ads"), "10", 1);
        Draco.init(app, "client", initListener());
        // The kill arrives as a load code, not as an error.
        assertEquals("load " + DracoInfo.STATUS_CODE_KILL, next());
        assertEquals(DracoInfo.STATUS_CODE_KILL, Draco.getStatus().getCode());
        Draco.Ads.decision(decisionListener());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Draco.init(app, "client", initListener());
        // After the kill, the decision, the tap and a new init all give no callback within 500 ms.
        assertEquals(null, calls.poll(500, TimeUnit.MILLISECONDS));
    }
}
