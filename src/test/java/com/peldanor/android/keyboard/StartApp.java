/*
 * Takes screenshots of three screens by running the app in-process under Robolectric with native
 * graphics. It points the app's backend meta-data at a local DecisionService, then opens the setup
 * wizard, a keyboard bound to a text field after typing "he", and the settings screen. For each
 * screen, save idles the main looper, draws the window's decor view into a bitmap, writes it as a
 * PNG and prints every visible non-empty text. The DecisionService must be configured and the
 * meta-data set before any activity is built, and it is stopped after the last screenshot.
 */
package com.peldanor.android.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldanor.android.keyboard.settings.PeldanorKeyboardSettings;
import com.peldanor.android.keyboard.tutorial.KeyboardSetupActivity;
import com.peldanor.android.keyboard.typing.KeyboardHarness;

import decisionservice.DecisionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the launcher activity, the keyboard bound to a
 * text field, and the settings screen. Each is saved as target/screens/NAME.png, its visible texts
 * printed. The SDK talks to the decision service's stand-in on loopback.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app is granted network access here so that its calls reach the local service.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        DecisionService decisionService = new DecisionService();
        // Gives the local service the config it returns before any client connects.
        decisionService.setConfig("{\"sl\":{},\"am\":\"[]\"}", "1", null);
        Bundle metaData = new Bundle();
        // The local service's URLs are put into the package's own ApplicationInfo meta-data, so
        // code in the app that reads its meta-data gets these addresses. This is done before any
        // activity is built.
        metaData.putString("BackendURL", decisionService.url("/gs"));
        metaData.putString("SDKConfigURL", decisionService.url("/dcf"));
        // Replaces the whole meta-data Bundle, so any other meta-data keys from the manifest are
        // gone for the rest of this run.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        Activity launcher = Robolectric.buildActivity(KeyboardSetupActivity.class).setup().get();
        save("launcher", launcher.getWindow().getDecorView());

        KeyboardHarness keyboard = new KeyboardHarness();
        // The harness binds the keyboard service to an EditText, so typed keys show up in
        // keyboard.text() below.
        keyboard.type("he");
        // The service's window is a dialog, and its inner Window holds the decor view of the whole
        // keyboard.
        save("keyboard", keyboard.service.getWindow().getWindow().getDecorView());
        System.out.println("text field: " + keyboard.text());

        Activity settings = Robolectric.buildActivity(PeldanorKeyboardSettings.class).setup().get();
        // Lets posted work run, such as the fragment transaction and any responses, before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        save("settings", settings.getWindow().getDecorView());
        decisionService.stop();
    }

    private static void save(String name, View root) throws Exception {
        // Idling runs pending layout and posted callbacks first, so the view has its final size
        // and content. Bitmap.createBitmap throws if either dimension is zero, for example on a
        // root that was never laid out.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first call and does nothing once the directory
        // exists. An existing file with the same name is overwritten.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(file + ": " + texts);
    }

    /**
     * Walks the tree depth-first in pre-order, so a parent's text comes before its children's and
     * siblings follow child-index order. An EditText is a TextView, so the field's typed text is
     * also collected.
     */
    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks the ancestors, so a hidden or gone subtree is skipped as a whole,
        // including any text inside it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
