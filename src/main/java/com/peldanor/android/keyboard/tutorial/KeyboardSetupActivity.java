/*
 * Walks the user through setting up the keyboard in stages: the keyboard is listed among enabled
 * input methods, it is the default input method, audio permission is granted, and finally the
 * tutorial. renderSetupWizard rebuilds each stage's row from live system state on create, on each
 * resume and when focus returns after the input method picker. After the user is sent to the
 * system input settings, SettingsPollingHandler checks every 200 ms and brings this activity back
 * once the keyboard is enabled. The stored version code and a tutorial-seen flag in default shared
 * preferences decide when the screen jumps straight to keyboard settings.
 */
package com.peldanor.android.keyboard.tutorial;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.settings.PeldanorKeyboardSettings;
import com.peldanor.android.keyboard.typing.PeldanorKeyboardService;
import com.peldanor.android.keyboard.typing.SuggestionHandler;
import com.peldanor.android.keyboard.util.AppTracker;
import com.peldanor.android.keyboard.util.LeakGuardHandlerWrapper;
import com.peldanor.android.keyboard.util.MarshmallowPermission;
import com.peldanor.android.keyboard.util.MyLg;
import com.peldanor.android.keyboard.util.UncachedInputMethodManagerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class KeyboardSetupActivity extends Activity {

	/**
	 * Both handlers are created in initSuggestions from resource file names and are only held
	 * here.
	 */
	private SuggestionHandler suggestionHandler;
	private SuggestionHandler suggestionHandlerLang;
	private static final String LOGTAG = "KeyboardSetupActivity";

	/**
	 * Default shared preference keys: APP_VERSION holds the version code written when every stage
	 * is complete, and APP_TUTORIAL is set to true when the tutorial button is pressed.
	 */
	public static final String APP_VERSION = "APP_VERSION";
	public static final String APP_TUTORIAL = "APP_TUTORIAL";
	/**
	 * Set when the picker dialog opens and cleared on the next focus gain, so that focus gain
	 * triggers exactly one re-render.
	 */
	private boolean mInputMethodPickerShown = false;
	/**
	 * Copy of the stored APP_VERSION value, where 0 means nothing has been stored; it is refreshed
	 * only by readSharedPreferences.
	 */
	private int versionNumber = 0;
	/**
	 * Set when audio permission is refused, which lets the wizard move past the voice stage
	 * without the permission; it lives only as long as this instance.
	 */
	private boolean userOptedOut = false;
	/**
	 * Makes sure the overlay settings screen is opened at most once per activity instance, even
	 * though renderSetupWizard runs on every resume.
	 */
	private boolean overlayPermissionShown = false;

	private static final int INSTALL_KEYBOARD_REQUEST_CODE = 747;
	private SettingsPollingHandler mHandler;
	private AppTracker mTracker;
	private InputMethodManager inputMethodManager;
	private MarshmallowPermission marshmallowPermission;

	private LinearLayout installPeldanorLayout;
	private LinearLayout enablePeldanorLayout;
	private LinearLayout enableVoiceTypingLayout;
	private LinearLayout viewTutorialLayout;

	private Button installPeldanorButton;
	private Button enablePeldanorButton;
	private Button enableVoiceTypingButton;
	private Button viewTutorialButton;

	private ImageView installPeldanorComplete;
	private ImageView enablePeldanorComplete;
	private ImageView enableVoiceTypingComplete;

	/**
	 * Holds the activity through LeakGuardHandlerWrapper and keeps re-posting one delayed message
	 * until the keyboard shows up as enabled.
	 */
	private static final class SettingsPollingHandler
			extends LeakGuardHandlerWrapper<KeyboardSetupActivity> {
		private final static int MSG_POLLING_IME_SETTINGS = 0;
		private final static long IME_SETTINGS_POLLING_INTERVAL = 200;

		private final InputMethodManager inputMethodManagerHandler;

		public SettingsPollingHandler(final KeyboardSetupActivity ownerInstance,
									  InputMethodManager imm) {
			super(ownerInstance);
			inputMethodManagerHandler = imm;
		}

		@Override
		public void handleMessage(final Message msg) {
			final KeyboardSetupActivity ownerInstance = getOwnerInstance();
			// With the activity gone, nothing is re-posted, so the polling chain ends here.
			if (ownerInstance == null) {
				return;
			}
			switch (msg.what) {
				case MSG_POLLING_IME_SETTINGS:
					// Once enabled, the setup activity is brought to the front and polling stops;
					// otherwise the same check is queued again after 200 ms.
					if (UncachedInputMethodManagerUtils.isThisImeEnabled(
							ownerInstance,
							inputMethodManagerHandler)) {
						ownerInstance.invokeSetupWizardOfThisIme();

					} else {
						startPollingImeSettings();
					}
					break;
			}
		}

		public void startPollingImeSettings() {
			sendMessageDelayed(obtainMessage(MSG_POLLING_IME_SETTINGS),
					IME_SETTINGS_POLLING_INTERVAL);
		}

		/**
		 * renderSetupWizard calls this once the keyboard is listed, so a pending check cannot
		 * relaunch the activity afterwards.
		 */
		public void cancelPollingImeSettings() {
			removeMessages(MSG_POLLING_IME_SETTINGS);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTracker = new AppTracker(getApplicationContext());

		setContentView(R.layout.setup);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The handler has to exist before the click listeners below, because they start polling
		// through it.
		mHandler = new SettingsPollingHandler(this, inputMethodManager);
		marshmallowPermission = new MarshmallowPermission(this);

		installPeldanorLayout = (LinearLayout) this
				.findViewById(R.id.install_peldanor_layout);
		installPeldanorButton = (Button) findViewById(R.id.install_keyboard);
		installPeldanorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Polling starts together with the settings screen, so enabling the keyboard there
				// returns the user here without pressing back.
				invokeLanguageAndInputSettings();
				mHandler.startPollingImeSettings();
			}
		});
		installPeldanorComplete = (ImageView) findViewById(R.id.install_peldanor_complete);

		enablePeldanorLayout = (LinearLayout) this
				.findViewById(R.id.enable_peldanor_layout);
		enablePeldanorButton = (Button) findViewById(R.id.enable_keyboard);
		enablePeldanorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showInputMethodPicker();
					// The flag is raised only when the picker actually opened, so a failed lookup
					// never triggers the focus re-render.
					mInputMethodPickerShown = true;
				} else {
					Toast.makeText(getApplicationContext(),
							"Unable to open Input Method Picker dialog",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		enablePeldanorComplete = (ImageView) findViewById(R.id.enable_peldanor_complete);

		enableVoiceTypingLayout = (LinearLayout) findViewById(R.id.enable_voice_layout);
		enableVoiceTypingButton = (Button) findViewById(R.id.enable_s2t);
		enableVoiceTypingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The outcome arrives in onRequestPermissionsResult, and the next resume
				// re-renders the voice row.
				marshmallowPermission.requestAudioPermissions();
			}
		});
		enableVoiceTypingComplete = (ImageView) findViewById(R.id.enable_voice_complete);

		viewTutorialLayout = (LinearLayout) this.findViewById(R.id.show_tutorial_layout);
		viewTutorialButton = (Button) findViewById(R.id.view_tutorial);
		viewTutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTutorialSeen();
				// Takes up the version that renderSetupWizard stored, so coming back from the
				// tutorial goes on to settings.
				readSharedPreferences();
				showTutorialActivity();
			}
		});

		// The stored version must be loaded before renderSetupWizard, which compares it with the
		// installed version code.
		readSharedPreferences();

		renderSetupWizard();

		initSuggestions();
	}

	@Override
	public void
	onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any request code other than AUDIO_REQUEST_CODE is treated as an opt-out, as is an empty or
		// denied result.
		if(requestCode != MarshmallowPermission.AUDIO_REQUEST_CODE) {
			userOptedOut = true;
			return;
		}
		// An empty result array means the request was interrupted, and it is handled the same way
		// as a denial.
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(
					this.getApplicationContext(),
					getString(R.string.audio_permission_msg), Toast.LENGTH_LONG).show();
			userOptedOut = true;
		}
	}

	private void initSuggestions(){
		suggestionHandler = new SuggestionHandler(getApplicationContext(),
				getString(R.string.eng_suggestion_file), 1);
		suggestionHandlerLang = new SuggestionHandler(getApplicationContext(),
				getString(R.string.lang_suggestion_file), 0);

	}

	/**
	 * Decides every row from the current state: not listed shows only the install button; listed
	 * but not default shows the enable button; default without audio permission and no opt-out
	 * shows the voice button. When all stages are done and the stored version is 0 or differs, the
	 * current version is stored and the tutorial row is shown. Only when the stored version
	 * already matches and the tutorial was seen does it open settings and finish.
	 */
	private void renderSetupWizard() {

		if(isKeyboardInstalled()){
			mHandler.cancelPollingImeSettings();
			setInstallPeldanorComplete(true);

			if(!isKeyboardEnabled()){
				setEnablePeldanorComplete(false, true);
				setEnableVoiceTypingComplete(false, false);
				showTutorial(false);
			} else {
				setEnablePeldanorComplete(true, true);

				if(!isVoiceTypingEnabled() && !userOptedOut) {
					setEnableVoiceTypingComplete(false, true);
					showTutorial(false);
				} else {
					// On 6.0+ this opens a settings screen once while this screen is open, if
					// overlay permission is not granted.
					showOverlayPermission();
					int currentVersionNumber = getCurrentAppVersion();
					// Example: stored 0 and current 5 gives a write of 5 and the tutorial row.
					// Because versionNumber stays 0 until readSharedPreferences runs again, a
					// later resume takes this branch again. It reaches settings only once the
					// tutorial button has re-read 5.
					if (versionNumber == 0 || currentVersionNumber != versionNumber) {
						/**
						 * This application is ready so store the current version number;
						 * next time the activity is opened, or once the tutorial is viewed,
						 * app will go directly to settings page (if tutorial has been seen once)
						 */
						writeSharedPreferences(currentVersionNumber);
						setEnableVoiceTypingComplete(true, true);
						showTutorial(true);
					} else {
						/**
						 * by this time app will be ready to take user to settings
						 */
						if(isTutorialSeen())
							showSettingsActivity();
					}
				}
			}
		} else {
			setInstallPeldanorComplete(false);
			setEnablePeldanorComplete(false, false);
			setEnableVoiceTypingComplete(false, false);
			showTutorial(false);
		}
	}

	/**
	 * Returns 0 when the package lookup throws, and a 0 here always takes the first branch of the
	 * version check in renderSetupWizard.
	 */
	private int getCurrentAppVersion() {
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) { }
		return version;
	}

	/**
	 * A finished row shrinks to wrap its content and shows the checkmark; an unfinished row fills
	 * the parent with its button. The tracker event fires on every render of the finished state,
	 * not just the first.
	 */
	private void setInstallPeldanorComplete(boolean installed){
		if(installed) {
			installPeldanorButton.setVisibility(Button.GONE);
			installPeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			installPeldanorComplete.setVisibility(ImageView.VISIBLE);
			mTracker.logKBD_SETUPEvent("Install Keyboard");

		} else {
			installPeldanorComplete.setVisibility(ImageView.GONE);
			installPeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			installPeldanorButton.setVisibility(Button.VISIBLE);
		}

		installPeldanorLayout.invalidate();
	}

	/**
	 * When showLayout is false the whole row is hidden, and the enabled flag is ignored.
	 */
	private void setEnablePeldanorComplete(boolean enabled, boolean showLayout){
		if(showLayout) {
			enablePeldanorLayout.setVisibility(LinearLayout.VISIBLE);
			if (enabled) {
				enablePeldanorButton.setVisibility(Button.GONE);
				enablePeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				enablePeldanorComplete.setVisibility(ImageView.VISIBLE);
				mTracker.logKBD_SETUPEvent("Enable Keyboard");

			} else {
				enablePeldanorComplete.setVisibility(ImageView.GONE);
				enablePeldanorLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				enablePeldanorButton.setVisibility(Button.VISIBLE);

			}
			enablePeldanorLayout.invalidate();
		} else {
			enablePeldanorLayout.setVisibility(LinearLayout.GONE);
		}
	}

	private void setEnableVoiceTypingComplete(boolean enabled, boolean showLayout){
		if(showLayout) {
			enableVoiceTypingLayout.setVisibility(LinearLayout.VISIBLE);
			if (enabled) {
				enableVoiceTypingButton.setVisibility(Button.GONE);
				enableVoiceTypingLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				// After an opt-out the row collapses with neither a checkmark nor a tracker event.
				if(!userOptedOut) {
					enableVoiceTypingComplete.setVisibility(ImageView.VISIBLE);
					mTracker.logKBD_SETUPEvent("Enable Voice Typing");
				}
			} else {
				enableVoiceTypingComplete.setVisibility(ImageView.GONE);
				enableVoiceTypingLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				enableVoiceTypingButton.setVisibility(Button.VISIBLE);
			}
			enableVoiceTypingLayout.invalidate();
		} else {
			enableVoiceTypingLayout.setVisibility(LinearLayout.GONE);
		}
	}

	private void showTutorial(boolean show){
		if(show){
			viewTutorialLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			viewTutorialLayout.setVisibility(LinearLayout.GONE);
		}
	}
	/**
	 * Looks through the enabled input method list, not all installed packages, for an entry whose
	 * package name matches the resource string.
	 */
	private boolean isKeyboardInstalled() {
		final InputMethodManager imm = (InputMethodManager)
				getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		for (final InputMethodInfo imi : imm.getEnabledInputMethodList()) {
			if (imi.getPackageName().equals(getString(R.string.peldanor_package_name))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the secure DEFAULT_INPUT_METHOD setting with this app's keyboard service component,
	 * so the result is true only while this keyboard is the current default.
	 */
	private boolean isKeyboardEnabled() {
		final ComponentName enabledIme = ComponentName
				.unflattenFromString(Settings.Secure.getString(
						getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
		final ComponentName myIme = new ComponentName(this,
				PeldanorKeyboardService.class);
		return myIme.equals(enabledIme);
	}

	private boolean isVoiceTypingEnabled(){
		return marshmallowPermission.hasAudioPermissions();
	}

	/**
	 * Applies NEW_TASK and CLEAR_TOP and leaves this activity open, so finishing the tutorial
	 * comes back to a screen that re-renders on resume.
	 */
	private void showTutorialActivity(){
		Intent i = new Intent(getApplicationContext(), TypingTutorialActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * This activity finishes after launching settings, so back does not return to the wizard.
	 */
	private void showSettingsActivity() {
		Intent i = new Intent(getApplicationContext(), PeldanorKeyboardSettings.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// RESULT_FIRST_USER tells the caller the user left through the up button.
				setResult(RESULT_FIRST_USER, new Intent());
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-rendering on every resume picks up changes the user made in the system settings or
		// permission screens.
		renderSetupWizard();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && mInputMethodPickerShown) {
			mInputMethodPickerShown = false;
			renderSetupWizard();
		}
	}

	/**
	 * A missing key yields 0, which renderSetupWizard treats as nothing stored yet.
	 */
	private void readSharedPreferences(){

		/**
		 * Always read preferences from the Default shared preference
		 */
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		versionNumber = preferences.getInt(APP_VERSION, 0);
	}

	private void writeSharedPreferences(int version) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(APP_VERSION, version);
		// commit writes synchronously, so the value is already saved when the rendering that
		// follows runs.
		editor.commit();
	}

	private void setTutorialSeen() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(APP_TUTORIAL, true);
		editor.commit();
	}

	private boolean isTutorialSeen() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		return preferences.getBoolean(APP_TUTORIAL, false);
	}

	/**
	 * Runs only on API 23 and up, only while overlay permission is missing, and only once per
	 * instance. When checkIsMiuiRom is true it opens that vendor's permission editor with this
	 * package name; otherwise it opens the standard overlay permission screen for this package.
	 */
	private void showOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0 +
			if (!Settings.canDrawOverlays(this) && !overlayPermissionShown) {
				overlayPermissionShown = true;
				MyLg.e(LOGTAG, "ShowOverLay");
				if (checkIsMiuiRom()) {
					Intent localIntent = new Intent(
							"miui.intent.action.APP_PERM_EDITOR");
					localIntent.setClassName("com.miui.securitycenter",
							"com.miui.permcenter.permissions.PermissionsEditorActivity");
					localIntent.putExtra("extra_pkgname", getPackageName());
					startActivity(localIntent);
				} else {
					Intent localIntent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivity(localIntent);
				}
			}
		}
	}


	/**
	 * True only when the property lookup returns a non-empty string; a null from a failed lookup
	 * counts as false.
	 */
	public static boolean checkIsMiuiRom() {
		return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
	}

	/**
	 * Runs getprop as a child process and returns the first line of its output. This is null when
	 * there is no output or when an IOException occurs, in which case it is logged.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			Log.e("TAG", "Unable to read sysprop " + propName, ex);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("TAG", "Exception while closing InputStream", e);
				}
			}
		}
		return line;
	}

	/**
	 * Opens the system input method settings, where the user turns the keyboard on and the polling
	 * handler watches for the change.
	 */
	void invokeLanguageAndInputSettings() {
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses an existing instance instead of stacking a new one, and its
	 * resume then re-renders the rows.
	 */
	void invokeSetupWizardOfThisIme() {
		final Intent intent = new Intent();
		intent.setClass(this, KeyboardSetupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
	}

}
