/*
 * Runs the strip that sits above the keyboard keys and switches it between word suggestions, a
 * per-key character mapping bar, a number bar, an English/language tab strip, an emoji category
 * strip with a swipeable pager, and a voice input bar with a banner ad. reloadLayout inflates the
 * light or dark layout, binds the views, wires their listeners and copies Firebase Remote Config
 * speech settings into AppPreference. renderToolbar decides which strips are visible, and
 * onTouchEvent hit-tests the visible strips in a fixed order and forwards taps to
 * PeldanorKeyboardService. Voice capture starts from the mic button and is torn down by
 * renderToolbar with s2tToShow false, which also removes the ad. Word suggestions are shared
 * through the static suggestionsList, which a layout listener trims until the strip fits.
 */
package com.peldanor.android.keyboard.typing;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.payment.AdDisplayActivity;
import com.peldanor.android.keyboard.payment.BillingHandler;
import com.peldanor.android.keyboard.payment.preference.AppPreference;
import com.peldanor.android.keyboard.settings.PeldanorKeyboardSettings;
import com.peldanor.android.keyboard.util.AppConstant;
import com.peldanor.android.keyboard.util.IvtTracker;
import com.peldanor.android.keyboard.util.MarshmallowPermission;
import com.peldanor.android.keyboard.util.MyLg;
import com.peldanor.android.keyboard.util.RepeatListener;
import com.peldanor.android.keyboard.view.emoji.EmojiPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageButton;

public class TooltipView extends LinearLayout {
    private static final String TAG = "TooltipView";
    /**
     * Static, so it is shared by every instance. populateWordSuggestions stores the caller's own
     * list object here, so when resetLayout removes items it also shrinks the list that the caller
     * passed in.
     */
    static ArrayList<String> suggestionsList = new ArrayList<String>();
    /**
     * Set at the start of each reloadLayout and used by every getIdentifier lookup of ids such as
     * "key_0" or "map_key_3_bar". It must be set before any strip is populated.
     */
    public static String PACKAGE_NAME;
    private LinearLayout mainView;
    private RelativeLayout emojiStrip, adStrip;
    private LinearLayout gnaniLogoHolder;
    private TextView englishTab, languageTab;
    CharSequence currentKeyLabel;
    private Context mContext;
    private View wordSuggestionStrip;
    private View lanuageMappingBar;
    private LinearLayout languageNumberBar;
    private LinearLayout languageSelectionStrip;
    private LinearLayout langVoiceBar;
    private PeldanorKeyboardService peldanorKeyboardService;
    /**
     * Word slots are key_0 to key_4, with one fewer separator bar (key_0_bar to key_3_bar) because
     * bars sit between slots.
     */
    private static final int NUM_WORD_SUGGESTIONS = 5;
    /**
     * Mapping slots are map_key_0 to map_key_7, with separator bars map_key_0_bar to
     * map_key_6_bar.
     */
    private static final int NUM_MAP_SUGGESTIONS = 8;
    ImageButton action_del;
    ImageButton emo_people, emo_nature, emo_food, emo_places, emo_activity, emo_object, emo_symbol, emo_flag;
    /**
     * True while the voice bar and its ad are showing. renderToolbar with s2tToShow false clears
     * it and hides the ad only when it was set.
     */
    boolean adDisplay = false;
    ViewPager emoji_container;
    EmojiPagerAdapter emojiPagerAdapter;
    List<Integer> emojiList;

    /**
     * Fires after the word strip is laid out. The loop walks from key_4 down to key_0 and stops at
     * the last visible slot, so textView ends up as the right-most suggestion shown, or as key_0
     * when none is visible. If that slot's layout reports ellipsized text on line index 1,
     * resetLayout is posted to drop a suggestion. Posting rather than calling directly keeps the
     * view changes out of the running layout pass.
     */
    View.OnLayoutChangeListener onWordStripLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int oldLeft, int oldTop, int oldRight, int oldBottom,
                                   int left, int top, int right, int bottom) {
            TextView textView = null;
            for (int i = NUM_WORD_SUGGESTIONS - 1; i >= 0; i--) {
                int keyIdentifier = getResources().getIdentifier("key_" + i, "id", PACKAGE_NAME);
                textView = (TextView) findViewById(keyIdentifier);
                if (textView != null && textView.getVisibility() == View.VISIBLE) {
                    break;
                }
            }
            if (textView != null) {
                if (textView.getLayout() != null && textView.getLayout().getEllipsisCount(1) > 0) {
                    wordSuggestionStrip.post(resetLayout);
                }
            }
        }
    };

    /**
     * Removes the last suggestion and redraws the strip. The redraw causes another layout pass, so
     * the listener above repeats this until the last slot no longer ellipsizes or the list is
     * empty. For example, five suggestions whose fifth is cut off become four, then the check runs
     * again.
     */
    Runnable resetLayout = new Runnable() {
        @Override
        public void run() {
            if (suggestionsList.size() > 0) {
                suggestionsList.remove(suggestionsList.size() - 1);
                resetWordSuggestionStrip();
                populateWordSuggestions(suggestionsList);
            }
        }
    };
    private TextView voiceAdStatus;
    private TextView voiceStatus;
    private DynamicSineWaveView voiceAdSineWave;
    private DynamicSineWaveView voiceSineWave;
    private TextView voiceAdSelectedLanguage;
    private TextView voiceSelectedLanguage;
    private ImageButton voiceButton;
    private ImageButton voiceAdButton;
    private Button voiceAdStopButton;
    private ProgressBar voiceAdProgress;
    private LinearLayout nativeAdContainer;
    private AdView adView;
    private ImageButton hideKeyboardButton;
    private ImageButton showTutorialButton;
    private GifImageButton launchS2TButton;

    /**
     * Maps the tapped category button to its R.integer category id, falling back to the people
     * category for any other id. The id's index in emojiList is the pager page, so emo_food gives
     * index 2 and scrolls to the third page before its icon is highlighted.
     */
    private View.OnClickListener emoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int emojiStrip = R.integer.keyboard_emo_people;
            switch (v.getId()) {
                case R.id.emo_people:
                    emojiStrip = R.integer.keyboard_emo_people;
                    break;
                case R.id.emo_nature:
                    emojiStrip = R.integer.keyboard_emo_nature;
                    break;
                case R.id.emo_food:
                    emojiStrip = R.integer.keyboard_emo_food;
                    break;
                case R.id.emo_places:
                    emojiStrip = R.integer.keyboard_emo_places;
                    break;
                case R.id.emo_activity:
                    emojiStrip = R.integer.keyboard_emo_activity;
                    break;
                case R.id.emo_object:
                    emojiStrip = R.integer.keyboard_emo_object;
                    break;
                case R.id.emo_symbol:
                    emojiStrip = R.integer.keyboard_emo_symbol;
                    break;
                case R.id.emo_flag:
                    emojiStrip = R.integer.keyboard_emo_flag;
                    break;
                default:
                    break;
            }
            int position = emojiList.indexOf(emojiStrip);
            scrollToEmoji(position);
            updateEmojiStrip(emojiStrip);
        }
    };
    private MarshmallowPermission marshmallowPermission;
    private SpeechCapture speechCapture;
    /**
     * Set only while SpeechCapture is running, so renderToolbar stops SpeechCapture only when it
     * was actually started.
     */
    boolean voiceSearchBegin = false;
    /**
     * Set while the startGnani path is active, so renderToolbar calls stopGnani only for that
     * path.
     */
    boolean voiceGnaniBegin = false;

    /**
     * SpeechCapture and MarshmallowPermission are created before reloadLayout because the mic
     * button listener it installs uses both.
     */
    public TooltipView(Context context, PeldanorKeyboardService peldanorKeyboardService) {
        super(context);
        mContext = context;
        this.peldanorKeyboardService = peldanorKeyboardService;
        speechCapture = new SpeechCapture(context,peldanorKeyboardService);
        marshmallowPermission = new MarshmallowPermission(mContext);
        reloadLayout(context);
    }

    /**
     * Builds the whole strip. The layout is inflated straight into this LinearLayout, every view
     * is looked up, the listeners are attached, and the Remote Config values are copied to
     * preferences at the end.
     */
    public void reloadLayout(Context context) {
        PACKAGE_NAME = context.getPackageName();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The theme is read once here. The icon and colour choices later in this class ask the
        // service again each time.
        if (peldanorKeyboardService.isLightTheme()) {
            inflater.inflate(R.layout.tooltip_light, this);
        } else {
            inflater.inflate(R.layout.tooltip_dark, this);
        }


        wordSuggestionStrip = findViewById(R.id.word_suggestion_strip);
        lanuageMappingBar = findViewById(R.id.lang_suggestion_strip);
        languageNumberBar = (LinearLayout) findViewById(R.id.langNumberBar);
        languageSelectionStrip = (LinearLayout) findViewById(R.id.language_strip);
        langVoiceBar = (LinearLayout) findViewById(R.id.langVoiceBar);
        emojiStrip = (RelativeLayout) findViewById(R.id.emoji_strip);
        // The emoji and ad strips start hidden and mainView starts visible, so a fresh layout
        // always shows the normal toolbar first.
        emojiStrip.setVisibility(GONE);

        adStrip = (RelativeLayout) findViewById(R.id.ad_strip);
        adStrip.setVisibility(GONE);

        mainView = (LinearLayout) findViewById(R.id.mainView);
        mainView.setVisibility(VISIBLE);

        //people,nature,food,places,activity,object,symbol,flag
        emo_people = (ImageButton) findViewById(R.id.emo_people);
        emo_nature = (ImageButton) findViewById(R.id.emo_nature);
        emo_food = (ImageButton) findViewById(R.id.emo_food);
        emo_places = (ImageButton) findViewById(R.id.emo_places);
        emo_activity = (ImageButton) findViewById(R.id.emo_activity);
        emo_object = (ImageButton) findViewById(R.id.emo_object);
        emo_symbol = (ImageButton) findViewById(R.id.emo_symbol);
        emo_flag = (ImageButton) findViewById(R.id.emo_flag);
        action_del = (ImageButton) findViewById(R.id.action_del);

        emo_people.setOnClickListener(emoClicked);
        emo_nature.setOnClickListener(emoClicked);
        emo_food.setOnClickListener(emoClicked);
        emo_places.setOnClickListener(emoClicked);
        emo_activity.setOnClickListener(emoClicked);
        emo_object.setOnClickListener(emoClicked);
        emo_symbol.setOnClickListener(emoClicked);
        emo_flag.setOnClickListener(emoClicked);


        //emoji_container
        emoji_container = (ViewPager) findViewById(R.id.emoji_container_pager);
        // populateEmojiList replaces this list with a new one. Its order fixes both the pager's
        // page order and the index that scrollToEmoji uses.
        emojiList = new ArrayList<>();
        populateEmojiList();
        emojiPagerAdapter = new EmojiPagerAdapter(mContext, emojiList);
        // A tapped emoji arrives as one or more hex code points joined by "_". Each part is parsed
        // in base 16 and turned into characters, so "263A" becomes the single character U+263A,
        // and two parts become both sequences joined together. Any exception, such as a part that
        // is not hex, is caught before commitText, so nothing is committed at all. The 1 passed to
        // commitText places the cursor after the inserted text.
        emojiPagerAdapter.setClickListener(new EmojiPagerAdapter.ClickListener() {
            @Override
            public void onItemClickListener(String emoji) {
                try {
                    String[] arrOfStr = emoji.split("_");
                    String res = "";
                    for (int i = 0; i < arrOfStr.length; i++) {
                        res += getEmijoByUnicode(Integer.parseInt(arrOfStr[i], 16));
                    }
                    peldanorKeyboardService.getCurrentInputConnection().commitText(
                            res,
                            1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        emoji_container.setAdapter(emojiPagerAdapter);
        // Keeps the highlighted category icon in step when the user swipes between pages instead
        // of tapping a category.
        emoji_container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateEmojiStrip(emojiList.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Delete is driven through RepeatListener on touch, not a plain click listener. Any
        // exception from deleteCharacter is printed and ignored, so a failed delete leaves the
        // strip usable.
        action_del.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    peldanorKeyboardService.deleteCharacter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

        hideKeyboardButton = (ImageButton) findViewById(R.id.keyboard_close);
        hideKeyboardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                peldanorKeyboardService.closeKeyboard();
            }
        });

        // Opens the settings screen. Starting an activity from a context that is not an Activity
        // requires FLAG_ACTIVITY_NEW_TASK, and CLEAR_TOP clears any activities above an existing
        // settings activity in that task.
        showTutorialButton = (ImageButton) findViewById(R.id.tutorial_button);
        showTutorialButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Context context = getContext();

                Intent intent = new Intent(context, PeldanorKeyboardSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        launchS2TButton = (GifImageButton) findViewById(R.id.s2t_launchbutton);
        // INVISIBLE rather than GONE keeps the button's space, so the strip layout does not shift
        // when the mic is hidden. This check reads the preference stored before the Remote Config
        // copy further down in this method.
        if (checkIfMicShow()) {
            launchS2TButton.setVisibility(VISIBLE);
        } else {
            launchS2TButton.setVisibility(INVISIBLE);
        }

        // This listener uses voiceAdStatus, gnaniLogoHolder and the other voice views, which are
        // assigned further down in reloadLayout. That works because a click can only arrive after
        // reloadLayout has returned.
        launchS2TButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Without audio permission, a toast is posted to the main looper and nothing else
                // changes: no flags, no ad and no voice bar.
                if (!marshmallowPermission.hasAudioPermissionService()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Record Audio Permission not provided. Please enable them from app settings", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // The Google path starts SpeechCapture in this view. The LIV_AI and GNANI_AI paths
                // ask the service to start via startGnani. Any other version value does nothing.
                int speechVersion = AppPreference.getSpeechVersion(mContext);
                switch (speechVersion) {
                    case AppPreference.SPEECH_VERSION_GOOGLE:
                        // Start Google Speech
                        MyLg.e(TAG, "Start Speech Google");
                        gnaniLogoHolder.setVisibility(INVISIBLE);
                        voiceAdProgress.setVisibility(INVISIBLE);
                        voiceAdStatus.setVisibility(VISIBLE);
                        // adDisplay is set before renderToolbar so that the later call with
                        // s2tToShow false knows to hide the ad again.
                        adDisplay = true;
                        peldanorKeyboardService.switchAd(adDisplay);
                        renderToolbar(false, false, true);
                        voiceSearchBegin = true;
                        if (peldanorKeyboardService.isEnglishOn()) {
                            voiceAdSelectedLanguage.setText(R.string.eng_str);
                            voiceSelectedLanguage.setText(R.string.eng_str);
                            voiceAdStopButton.setText("Done");
                            voiceAdStatus.setText("Listening...");
                            // English mode starts capture with SPEECH_ENG and English labels;
                            // otherwise the language constants from AppConstant supply both the
                            // labels and the SPEECH_LANG mode.
                            speechCapture.start(AppConstant.SPEECH_ENG);
                        } else {
                            voiceAdSelectedLanguage.setText(R.string.lang_str);
                            voiceSelectedLanguage.setText(R.string.lang_str);
                            voiceAdStopButton.setText(AppConstant.LANG_DONE_BUTTON);
                            voiceAdStatus.setText(AppConstant.LANG_LISTENING_BUTTON);
                            speechCapture.start(AppConstant.SPEECH_LANG);
                        }
                        voiceAdSineWave.startAnimation();
                        voiceSineWave.startAnimation();
                        break;
                    case AppPreference.SPEECH_VERSION_LIV_AI:
                    case AppPreference.SPEECH_VERSION_GNANI_AI:
                        // Start Speech Gnani
                        MyLg.e(TAG, "Start Speech Gnani");
                        // When a popup ad is due, AdDisplayActivity is opened instead and the
                        // method returns before any flag or visibility changes, so the toolbar
                        // stays as it was.
                        boolean showPopupAd = AppPreference.shouldWeShowPopupAd(mContext);
                        if (showPopupAd) {
                            mContext.startActivity(AdDisplayActivity.getCallIntent(mContext));
                            return;
                        }
                        // Unlike the Google path, this path shows the logo holder and makes the
                        // mic and stop buttons visible again, because stopGnaniCapture hides them
                        // while processing.
                        gnaniLogoHolder.setVisibility(VISIBLE);
                        voiceAdStatus.setVisibility(VISIBLE);
                        adDisplay = true;
                        peldanorKeyboardService.switchAd(adDisplay);
                        voiceAdProgress.setVisibility(INVISIBLE);
                        voiceAdButton.setVisibility(VISIBLE);
                        voiceAdStopButton.setVisibility(VISIBLE);
                        renderToolbar(false, false, true);
                        voiceGnaniBegin = true;
                        if (peldanorKeyboardService.isEnglishOn()) {
                            voiceAdSelectedLanguage.setText(R.string.eng_str);
                            voiceSelectedLanguage.setText(R.string.eng_str);
                            voiceAdStopButton.setText("Done");
                            voiceAdStatus.setText("Listening...");
                            peldanorKeyboardService.startGnani(true);
                        } else {
                            voiceAdSelectedLanguage.setText(R.string.lang_str);
                            voiceSelectedLanguage.setText(R.string.lang_str);
                            voiceAdStopButton.setText(AppConstant.LANG_DONE_BUTTON);
                            voiceAdStatus.setText(AppConstant.LANG_LISTENING_BUTTON);
                            peldanorKeyboardService.startGnani(false);
                        }
                        voiceAdSineWave.startAnimation();
                        voiceSineWave.startAnimation();
                        break;
                    default:
                        break;
                }

            }
        });

        // These lookups come after the mic listener is set up. The listener only reads them when
        // clicked.
        voiceAdStatus = (TextView) findViewById(R.id.voiceAdStatus);
        voiceStatus = (TextView) findViewById(R.id.voiceStatus);
        voiceAdSineWave = (DynamicSineWaveView) findViewById(R.id.voiceAdSineWave);
        voiceSineWave = (DynamicSineWaveView) findViewById(R.id.voiceSineWave);
        // Both sine views get the same three addWave calls, so the bar with the ad and the bar
        // without it animate alike.
        voiceAdSineWave.addWave(0.5f, 0.5f, 0, 0, 0);
        voiceAdSineWave.addWave(0.4f, 2.0f, 0.5f, getResources().getColor(R.color.material_orange_400), 1);
        voiceAdSineWave.addWave(0.2f, 2.0f, 0.7f, getResources().getColor(R.color.material_orange_700), 1);
        voiceSineWave.addWave(0.5f, 0.5f, 0, 0, 0);
        voiceSineWave.addWave(0.4f, 2.0f, 0.5f, getResources().getColor(R.color.material_orange_400), 1);
        voiceSineWave.addWave(0.2f, 2.0f, 0.7f, getResources().getColor(R.color.material_orange_700), 1);
        voiceAdSelectedLanguage = (TextView) findViewById(R.id.voiceAdSelectedLanguage);
        voiceSelectedLanguage = (TextView) findViewById(R.id.voiceSelectedLanguage);
        voiceButton = (ImageButton) findViewById(R.id.voiceButton);
        voiceAdButton = (ImageButton) findViewById(R.id.voiceAdButton);
        voiceAdStopButton = (Button) findViewById(R.id.voiceAdStopButton);
        voiceAdProgress = (ProgressBar) findViewById(R.id.voiceAdProgress);
        voiceAdProgress.setVisibility(INVISIBLE);
        // Shared by the mic, ad mic and stop buttons. With SPEECH_VERSION_GNANI_AI it only
        // switches to the processing state and leaves the voice bar up. With any other version,
        // including LIV_AI, it closes the voice bar through renderToolbar, which stops capture and
        // removes the ad.
        View.OnClickListener stopOrNext = new OnClickListener() {
            public void onClick(View v) {
                if (AppPreference.getSpeechVersion(mContext) == AppPreference.SPEECH_VERSION_GNANI_AI){
                    stopGnaniCapture();
                }else{
                    renderToolbar(false, false, false);
                }
            }
        };
        voiceButton.setOnClickListener(stopOrNext);
        voiceAdButton.setOnClickListener(stopOrNext);
        voiceAdStopButton.setOnClickListener(stopOrNext);

        gnaniLogoHolder = (LinearLayout) findViewById(R.id.gnaniLogoHolder);

        englishTab = (TextView) findViewById(R.id.english_selected);
        languageTab = (TextView) findViewById(R.id.lang_selected);

        setAdViewHeight(context);


        // Read speech settings from Firebase Remote Config
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            long speechVersion = mFirebaseRemoteConfig.getLong("speech_to_text_version");
            boolean showMic = mFirebaseRemoteConfig.getBoolean("show_mic_option");
            long alloteGnaniHour = mFirebaseRemoteConfig.getLong("speech_free_usage_limit");
            MyLg.e(TAG, "Speech Recogniser Config: " + speechVersion);
            MyLg.e(TAG, "Show Mic Config: " + showMic);
            MyLg.e(TAG, "Speech Free Usage Limit: " + alloteGnaniHour);
            AppPreference.setSpeechVersion(context, speechVersion);
            AppPreference.setShowMic(context, showMic);
            AppPreference.setS2TFreeUsageLimit(context, alloteGnaniHour);

        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            public void run() {
                BillingHandler billingHandler = new BillingHandler(context);
            }
        }).start();
    }

    /**
     * Shows the mic only when IvtTracker does not report the device as blacklisted and the stored
     * preference allows it. The blacklist check comes first, so it wins over the preference.
     */
    private boolean checkIfMicShow() {
        MyLg.e(TAG, "Show Mic Internal " + true);
        boolean isBlackListed = IvtTracker.isDeviceBlackListed(mContext);
        if (!isBlackListed) {
            boolean showMic = AppPreference.canShowMic(mContext);
            MyLg.e(TAG, "Show Mic Remote " + showMic);
            if (showMic) {
                return true;
            }
        }
        return false;
    }

    private void setAdViewHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

    }

    /**
     * Showing swaps mainView out for the ad strip and builds a new banner. Hiding swaps them back
     * and destroys the current AdView so it stops loading and rendering.
     */
    public void toggleAd(boolean show) {
        if (show) {
            mainView.setVisibility(GONE);
            adStrip.setVisibility(VISIBLE);
            showNativeAd();
        } else {
            mainView.setVisibility(VISIBLE);
            adStrip.setVisibility(GONE);
            if (adView != null) {
                adView.destroy();
            }
        }
    }

    /**
     * Pro users get no AdView, though toggleAd still shows the empty ad strip. Others get a new
     * AdView whose ad unit depends on the speech version: the Google version uses google_s2t_ad_id
     * and every other version uses google_gnani_ad_id. The container is cleared first so that only
     * one banner is ever attached.
     */
    private void showNativeAd() {
        boolean isProUser = AppPreference.isProUser(mContext);
        if (!isProUser) {
            long speechVersion = AppPreference.getSpeechVersion(mContext);
            adView = new AdView(mContext);
            if (speechVersion == AppPreference.SPEECH_VERSION_GOOGLE){
                MyLg.e(TAG, "Show Google Ad");
                adView.setAdUnitId(mContext.getString(R.string.google_s2t_ad_id));
            } else {
                MyLg.e(TAG, "Show Gnani Ad");
                adView.setAdUnitId(mContext.getString(R.string.google_gnani_ad_id));
            }
            nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
            try {
                nativeAdContainer.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            nativeAdContainer.addView(adView);
            loadBanner();
        }
    }

    /**
     * The size is set on the AdView before loadAd, as the ads SDK requires. When an ad arrives,
     * IvtTracker.dracoAdsDecision is called.
     */
    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                IvtTracker.dracoAdsDecision();
            }
        });
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the full screen width from pixels to dp, because adaptive banner sizes take dp. For
     * example, 1080 px at density 3.0 gives 360 dp. On any exception it falls back to 360.
     * Resources.getSystem() measures the whole display, not this view.
     */
    private AdSize getAdSize() {
        int adWidth;
        try {
            // Use the system screen width in dp as the ad width.
            Resources systemRes = Resources.getSystem();
            android.util.DisplayMetrics systemDis = systemRes.getDisplayMetrics();
            float sysWidth = systemDis.widthPixels;
            float sysDensity = systemDis.density;
            MyLg.e("ADBannerPref", "width " + sysWidth + " density " + sysDensity);
            adWidth = (int) (sysWidth / sysDensity);
        } catch (Exception e) {
            e.printStackTrace();
            adWidth = 360;
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    /**
     * The eight category ids in the order the pager shows them. EmojiPagerAdapter receives this
     * same list, so page index and list index always agree.
     */
    private void populateEmojiList() {
        emojiList = new ArrayList<>();
        emojiList.add(R.integer.keyboard_emo_people);
        emojiList.add(R.integer.keyboard_emo_nature);
        emojiList.add(R.integer.keyboard_emo_food);
        emojiList.add(R.integer.keyboard_emo_places);
        emojiList.add(R.integer.keyboard_emo_activity);
        emojiList.add(R.integer.keyboard_emo_object);
        emojiList.add(R.integer.keyboard_emo_symbol);
        emojiList.add(R.integer.keyboard_emo_flag);
    }

    /**
     * Converts one Unicode code point to a String. Code points above 0xFFFF give a surrogate pair,
     * so 0x1F600 produces a two-char string. An invalid code point throws, which the emoji click
     * listener catches.
     */
    public String getEmijoByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Clears all eight mapping slots, shows the pressed key's label, and refills the slots from
     * the first mapping. The label is kept in currentKeyLabel.
     */
    public void populateLanguageMappingBar(ArrayList<String> languageMappings,
                                           String englishMapping, CharSequence currentKeyLabel) {
        resetLanguageMappingBar();
        ((TextView) findViewById(R.id.char_pressed_map)).setText(currentKeyLabel);
        this.currentKeyLabel = currentKeyLabel;
        populateLanguageMappings(languageMappings, englishMapping, 0);
    }

    /**
     * Mapping slots are blanked with a single space and keep their current visibility, unlike word
     * slots, which are set to GONE. Separator bars exist only for indices 0 to 6, hence the
     * NUM_MAP_SUGGESTIONS - 1 bound.
     */
    private void resetLanguageMappingBar() {
        for (int i = 0; i < NUM_MAP_SUGGESTIONS; i++) {
            int mapKeyIdentifier = getResources().getIdentifier("map_key_" + i, "id", PACKAGE_NAME);
            TextView mapKey = (TextView) findViewById(mapKeyIdentifier);
            mapKey.setText(" ");
            if (i < NUM_MAP_SUGGESTIONS - 1) {
                int barIdentifier = getResources().getIdentifier("map_key_" + i + "_bar", "id", PACKAGE_NAME);
                ImageView tempBar = (ImageView) findViewById(barIdentifier);
                tempBar.setVisibility(GONE);
            }
        }
    }

    /**
     * Fills at most eight slots, reading mappings from startIndex on. The entry that equals
     * englishMapping, ignoring case, gets the highlight colour. Each slot after the first also
     * shows the bar before it, so three mappings fill slots 0 to 2 and show bars 0 and 1.
     */
    private void populateLanguageMappings(ArrayList<String> languageMappings, String englishMapping,
                                          int startIndex) {
        int suggestionsCount = languageMappings.size();
        for (int resultIndex = 0; resultIndex < NUM_MAP_SUGGESTIONS && startIndex < suggestionsCount; resultIndex++, startIndex++) {
            int mapKeyIdentifier = getResources().getIdentifier("map_key_" + resultIndex, "id", PACKAGE_NAME);
            TextView mapKey = (TextView) findViewById(mapKeyIdentifier);
            mapKey.setText(languageMappings.get(startIndex));
            int textColor;
            if (languageMappings.get(startIndex).equalsIgnoreCase(englishMapping)) {
                textColor = peldanorKeyboardService.isLightTheme() ?
                        R.color.highlight_color_light : R.color.highlight_color_dark;
            } else {
                textColor = peldanorKeyboardService.isLightTheme() ?
                        R.color.secondary_text_light : R.color.secondary_text_dark;
            }
            mapKey.setTextColor(ContextCompat.getColor(mContext, textColor));
            mapKey.setVisibility(VISIBLE);
            if (resultIndex > 0) {
                int barIdentifier = getResources().getIdentifier("map_key_" + (resultIndex - 1) + "_bar", "id", PACKAGE_NAME);
                ImageView tempBar = (ImageView) findViewById(barIdentifier);
                tempBar.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Showing hides mainView and the word strip, then jumps to the requested category and
     * highlights it. Hiding only swaps mainView back in for the emoji strip.
     */
    public void toggleEmojiStrip(boolean show, int emojiID) {
        if (show) {
            mainView.setVisibility(GONE);
            wordSuggestionStrip.setVisibility(GONE);
            emojiStrip.setVisibility(VISIBLE);
            scrollToEmoji(emojiList.indexOf(emojiID));
            updateEmojiStrip(emojiID);
        } else {
            mainView.setVisibility(VISIBLE);
            emojiStrip.setVisibility(GONE);
        }
    }

    /**
     * setCurrentItem is wrapped so that an exception here does not break the emoji strip.
     */
    private void scrollToEmoji(int position) {
        try {
            emoji_container.setCurrentItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every category icon is first reset to its normal drawable, then the icon matching cat gets
     * the activated drawable for the current theme. An unknown cat leaves all eight icons normal.
     */
    private void updateEmojiStrip(int cat) {
        emo_people.setImageResource(R.drawable.ic_emoji_people_normal_lxx_light);
        emo_nature.setImageResource(R.drawable.ic_emoji_nature_normal_lxx_light);
        emo_food.setImageResource(R.drawable.ic_emoji_food_normal_lxx_light);
        emo_places.setImageResource(R.drawable.ic_emoji_places_normal_lxx_light);
        emo_activity.setImageResource(R.drawable.ic_emoji_activity_normal_lxx_light);
        emo_object.setImageResource(R.drawable.ic_emoji_objects_normal_lxx_light);
        emo_symbol.setImageResource(R.drawable.ic_emoji_symbols_normal_lxx_light);
        emo_flag.setImageResource(R.drawable.ic_emoji_flag_normal_lxx_light);
        if (peldanorKeyboardService.isLightTheme()) {
            switch (cat) {
                case R.integer.keyboard_emo_people:
                    emo_people.setImageResource(R.drawable.ic_emoji_people_activated_lxx_light);
                    break;
                case R.integer.keyboard_emo_nature:
                    emo_nature.setImageResource(R.drawable.ic_emoji_nature_activated_lxx_light);
                    break;
                case R.integer.keyboard_emo_food:
                    emo_food.setImageResource(R.drawable.ic_emoji_food_activated_lxx_light);
                    break;
                case R.integer.keyboard_emo_places:
                    emo_places.setImageResource(R.drawable.ic_emoji_places_activated_lxx_light);
                    break;
                case R.integer.keyboard_emo_activity:
                    emo_activity.setImageResource(R.drawable.ic_emoji_activity_activated_lxx_light);
                    break;
                case R.integer.keyboard_emo_object:
                    emo_object.setImageResource(R.drawable.ic_emoji_objects_activated_lxx_light);
                    break;
                case R.integer.keyboard_emo_symbol:
                    emo_symbol.setImageResource(R.drawable.ic_emoji_symbols_activated_lxx_light);
                    break;
                case R.integer.keyboard_emo_flag:
                    emo_flag.setImageResource(R.drawable.ic_emoji_flag_activated_lxx_light);
                    break;
                default:
                    break;
            }
        } else {
            switch (cat) {
                case R.integer.keyboard_emo_people:
                    emo_people.setImageResource(R.drawable.ic_emoji_people_activated_lxx_dark);
                    break;
                case R.integer.keyboard_emo_nature:
                    emo_nature.setImageResource(R.drawable.ic_emoji_nature_activated_lxx_dark);
                    break;
                case R.integer.keyboard_emo_food:
                    emo_food.setImageResource(R.drawable.ic_emoji_food_activated_lxx_dark);
                    break;
                case R.integer.keyboard_emo_places:
                    emo_places.setImageResource(R.drawable.ic_emoji_places_activated_lxx_dark);
                    break;
                case R.integer.keyboard_emo_activity:
                    emo_activity.setImageResource(R.drawable.ic_emoji_activity_activated_lxx_dark);
                    break;
                case R.integer.keyboard_emo_object:
                    emo_object.setImageResource(R.drawable.ic_emoji_objects_activated_lxx_dark);
                    break;
                case R.integer.keyboard_emo_symbol:
                    emo_symbol.setImageResource(R.drawable.ic_emoji_symbols_activated_lxx_dark);
                    break;
                case R.integer.keyboard_emo_flag:
                    emo_flag.setImageResource(R.drawable.ic_emoji_flag_activated_lxx_dark);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The single place that decides strip visibility. With s2tToShow true, the voice bar replaces
     * the word and language strips, and the number bar stays only in language mode. Otherwise any
     * running capture is stopped, the voice bar is hidden, and the strips are chosen from the two
     * flags. Worked example: (true, true, false) in language mode with the mapping bar enabled
     * shows the word strip and the mapping bar, and hides the language tabs and the number bar.
     * Every call ends by refreshing the tab highlight.
     */
    public void renderToolbar(boolean wordSuggestionToShow, boolean mappingSuggestionToShow, boolean s2tToShow) {
        if (s2tToShow) {
            langVoiceBar.setVisibility(VISIBLE);
            wordSuggestionStrip.setVisibility(GONE);
            languageSelectionStrip.setVisibility(GONE);

            if (peldanorKeyboardService.isEnglishOn()) {
                lanuageMappingBar.setVisibility(GONE);
                languageNumberBar.setVisibility(GONE);
            } else {
                lanuageMappingBar.setVisibility(GONE);
                languageNumberBar.setVisibility(VISIBLE);
            }
        } else {
            // Each flag is cleared before its stop call, so a repeated renderToolbar does not stop
            // the same capture twice.
            if (voiceSearchBegin) {
                voiceSearchBegin = false;
                speechCapture.stop();
            }
            if (voiceGnaniBegin) {
                voiceGnaniBegin = false;
                peldanorKeyboardService.stopGnani();
            }
            langVoiceBar.setVisibility(GONE);
            // With neither strip requested, the language tabs show. Language mode adds the number
            // bar; English mode adds no bar.
            if (!wordSuggestionToShow && !mappingSuggestionToShow) {
                wordSuggestionStrip.setVisibility(GONE);
                languageSelectionStrip.setVisibility(VISIBLE);
                if (peldanorKeyboardService.isEnglishOn()) {
                    lanuageMappingBar.setVisibility(GONE);
                    languageNumberBar.setVisibility(GONE);
                } else {
                    lanuageMappingBar.setVisibility(GONE);
                    languageNumberBar.setVisibility(VISIBLE);
                }
            } else {
                // English mode never shows the mapping bar or the number bar. A mapping-only
                // request there just falls back to the language tabs.
                if (peldanorKeyboardService.isEnglishOn()) {
                    lanuageMappingBar.setVisibility(GONE);
                    languageNumberBar.setVisibility(GONE);
                    if (wordSuggestionToShow) {
                        languageSelectionStrip.setVisibility(GONE);
                        wordSuggestionStrip.setVisibility(VISIBLE);
                    } else {
                        wordSuggestionStrip.setVisibility(GONE);
                        languageSelectionStrip.setVisibility(VISIBLE);
                    }
                } else {
                    if (wordSuggestionToShow) {
                        languageSelectionStrip.setVisibility(GONE);
                        wordSuggestionStrip.setVisibility(VISIBLE);
                    } else {
                        wordSuggestionStrip.setVisibility(GONE);
                        languageSelectionStrip.setVisibility(VISIBLE);
                    }

                    // The mapping bar needs both the request and the service's
                    // isMappingBarEnabled. Otherwise the number bar takes its place.
                    if (mappingSuggestionToShow && peldanorKeyboardService.isMappingBarEnabled()) {
                        languageNumberBar.setVisibility(GONE);
                        lanuageMappingBar.setVisibility(VISIBLE);
                    } else {
                        lanuageMappingBar.setVisibility(GONE);
                        languageNumberBar.setVisibility(VISIBLE);
                    }
                }
            }
            // The ad is removed only when voice mode had turned it on, and the service is told
            // through switchAd(false) so that both sides agree.
            if (adDisplay) {
                adDisplay = false;
                toggleAd(adDisplay);
                peldanorKeyboardService.switchAd(adDisplay);
            }
        }
        reloadLanguageSelectionStrip();
    }

    /**
     * Picks the tab highlight from the service's current language mode, so the tabs match even
     * when the mode changed elsewhere.
     */
    private void reloadLanguageSelectionStrip() {
        boolean englishOn = peldanorKeyboardService.isEnglishOn();
        if (englishOn) {
            selectEnglish();
        } else {
            selectLanguage();
        }
    }

    /**
     * Gives the English tab the highlight colour and selected background and the language tab the
     * secondary look, using the light or dark resources for the current theme. selectLanguage
     * below is the mirror image.
     */
    private void selectEnglish() {
        if (peldanorKeyboardService.isLightTheme()) {
            setTab(true, R.color.highlight_color_light, R.drawable.tab_selected_light);
            setTab(false, R.color.secondary_text_light, R.drawable.tab_light);
        } else {
            setTab(true, R.color.highlight_color_dark, R.drawable.tab_selected_dark);
            setTab(false, R.color.secondary_text_dark, R.drawable.tab_dark);
        }
    }

    private void selectLanguage() {
        if (peldanorKeyboardService.isLightTheme()) {
            setTab(false, R.color.highlight_color_light, R.drawable.tab_selected_light);
            setTab(true, R.color.secondary_text_light, R.drawable.tab_light);
        } else {
            setTab(false, R.color.highlight_color_dark, R.drawable.tab_selected_dark);
            setTab(true, R.color.secondary_text_dark, R.drawable.tab_dark);
        }
    }

    /**
     * setBackground exists only from API 16 (JELLY_BEAN). Older releases need the deprecated
     * setBackgroundDrawable.
     */
    private void setTab(boolean english, int colorID, int backgroundID) {
        int sdkVersion = Build.VERSION.SDK_INT;
        TextView tab = null;
        if (english) {
            tab = englishTab;
        } else {
            tab = languageTab;
        }

        tab.setTextColor(ContextCompat.getColor(mContext, colorID));
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            tab.setBackgroundDrawable(ContextCompat.getDrawable(mContext, backgroundID));
        } else {
            tab.setBackground(ContextCompat.getDrawable(mContext, backgroundID));
        }

    }

    /**
     * Checks the strips in a fixed order: words, mapping, numbers, then language tabs. On
     * ACTION_DOWN it finds the leaf view whose global visible rectangle contains the touch and
     * acts only when that view's class is exactly TextView. Subclasses such as Button do not
     * match. A visible strip that was not hit still consumes the event when none of the later
     * strips is visible. Otherwise the event falls through to the next check, and false is
     * returned at the end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (wordSuggestionStrip.getVisibility() == VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) { // Press
                View touchedView = findViewAtPosition(wordSuggestionStrip, (int) event.getX(), (int) event.getY());
                if (touchedView != null && touchedView.getClass() == TextView.class) {
                    TextView touchedWordKey = (TextView) touchedView;
                    // A tapped suggestion is handed to the service as a whole word through
                    // printWord.
                    peldanorKeyboardService.printWord(touchedWordKey.getText().toString());
                    return true;
                }
            }
            // Example: in English mode with suggestions showing, the mapping, number and language
            // strips are all GONE, so every event over the strip is consumed here, including moves
            // and ups.
            if (lanuageMappingBar.getVisibility() == GONE && languageNumberBar.getVisibility() == GONE && languageSelectionStrip.getVisibility() == GONE) {
                return true;
            }
        }
        if (lanuageMappingBar.getVisibility() == VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View touchedView = findViewAtPosition(lanuageMappingBar, (int) event.getX(), (int) event.getY());
                if (touchedView != null && touchedView.getClass() == TextView.class) {
                    TextView touchedMapKey = (TextView) touchedView;
                    // A tapped mapping goes to the service as a character through printChar.
                    peldanorKeyboardService.printChar(touchedMapKey.getText().toString());
                    return true;
                }
            }
            if (languageNumberBar.getVisibility() == GONE && languageSelectionStrip.getVisibility() == GONE) {
                return true;
            }
        }
        if (languageNumberBar.getVisibility() == VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View touchedView = findViewAtPosition(languageNumberBar, (int) event.getX(), (int) event.getY());
                if (touchedView != null && touchedView.getClass() == TextView.class) {
                    TextView touchedNumber = (TextView) touchedView;
                    // Digits are committed straight to the input connection, not routed through
                    // the service's printChar or printWord. The 1 places the cursor after the
                    // digit.
                    peldanorKeyboardService.getCurrentInputConnection().commitText(
                            touchedNumber.getText(),
                            1);
                    return true;
                }
            }
            if (languageSelectionStrip.getVisibility() == GONE) {
                return true;
            }
        }
        if (languageSelectionStrip.getVisibility() == VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) { // Press
                View touchedView = findViewAtPosition(languageSelectionStrip, (int) event.getX(), (int) event.getY());
                if (touchedView != null && touchedView.getClass() == TextView.class) {
                    TextView touchedTab = (TextView) touchedView;
                    // The tab highlight is changed here first and the service is then told the new
                    // mode. A TextView in this strip that is neither tab falls through to return
                    // false.
                    if (touchedTab.getId() == R.id.english_selected) {
                        selectEnglish();
                        peldanorKeyboardService.switchLanguage(true);
                        return true;
                    } else if (touchedTab.getId() == R.id.lang_selected) {
                        selectLanguage();
                        peldanorKeyboardService.switchLanguage(false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search that returns the first leaf, in child index order, whose global visible
     * rectangle contains (x, y). A ViewGroup itself is never returned, so a tap on padding between
     * children gives null.
     */
    private View findViewAtPosition(View parent, int x, int y) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View foundView = findViewAtPosition(viewGroup.getChildAt(i), x, y);
                if (foundView != null) {
                    return foundView;
                }
            }
            return null;
        } else {
            Rect childRect = new Rect();
            parent.getGlobalVisibleRect(childRect);

            if (childRect.contains(x, y)) {
                return parent;
            } else {
                return null;
            }
        }
    }

    /**
     * Clears the strip, shows the typed character, fills the suggestions, and then attaches the
     * layout listener that trims suggestions which do not fit.
     */
    public void populateWordSuggestionStrip(ArrayList<String> wordSuggestions,
                                            String characterSequenceTyped, CharSequence newCharacter) {
        resetWordSuggestionStrip();
        ((TextView) findViewById(R.id.char_pressed)).setText(newCharacter);
        populateWordSuggestions(wordSuggestions);
        wordSuggestionStrip.addOnLayoutChangeListener(onWordStripLayoutChangeListener);

    }

    /**
     * All five word slots are emptied and set to GONE along with bars 0 to 3, so
     * populateWordSuggestions only has to make visible what it fills.
     */
    private void resetWordSuggestionStrip() {
        for (int i = 0; i < NUM_WORD_SUGGESTIONS; i++) {
            int keyIdentifier = getResources().getIdentifier("key_" + i, "id", PACKAGE_NAME);
            TextView key = (TextView) findViewById(keyIdentifier);
            key.setText("");
            key.setVisibility(GONE);
            if (i < NUM_WORD_SUGGESTIONS - 1) {
                int barIdentifier = getResources().getIdentifier("key_" + i + "_bar", "id", PACKAGE_NAME);
                ImageView tempBar = (ImageView) findViewById(barIdentifier);
                tempBar.setVisibility(GONE);
            }
        }
    }

    /**
     * The static list now refers to this very list, and resetLayout's trimming removes items from
     * it. At most five entries are shown. Seven suggestions, for example, fill key_0 to key_4 and
     * show bars 0 to 3, and the last two are never displayed.
     */
    private void populateWordSuggestions(ArrayList<String> wordSuggestions) {
        TooltipView.suggestionsList = wordSuggestions;
        int suggestionsCount = wordSuggestions.size();
        for (int resultIndex = 0; resultIndex < NUM_WORD_SUGGESTIONS && resultIndex < suggestionsCount; resultIndex++) {
            int keyIdentifier = getResources().getIdentifier("key_" + resultIndex, "id", PACKAGE_NAME);
            TextView key = (TextView) findViewById(keyIdentifier);
            key.setText(wordSuggestions.get(resultIndex));
            int textColor = peldanorKeyboardService.isLightTheme() ?
                    R.color.secondary_text_light : R.color.secondary_text_dark;
            key.setTextColor(ContextCompat.getColor(mContext, textColor));
            key.setVisibility(VISIBLE);
            if (resultIndex > 0) {
                int barIdentifier = getResources().getIdentifier("key_" + (resultIndex - 1) + "_bar", "id", PACKAGE_NAME);
                ImageView tempBar = (ImageView) findViewById(barIdentifier);
                tempBar.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Stops SpeechCapture directly without touching voiceSearchBegin or any view, so a later
     * renderToolbar with s2tToShow false will call stop again. Exceptions are printed and ignored.
     */
    public void stopVoiceSearch(){
        try {
            speechCapture.stop();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Closes the voice bar through renderToolbar(false, false, false). That stops whichever
     * capture was flagged, hides the ad if it was shown, and brings back the language tabs.
     */
    public void stopCapture(){
        try{
            renderToolbar(false,false,false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches the voice bar to its processing state: the status text changes, the spinner shows,
     * and the mic and stop buttons are hidden so that they cannot be pressed again.
     * voiceGnaniBegin stays set and the bar stays up until resetGnani or stopCapture closes it.
     */
    public void stopGnaniCapture(){

        if (peldanorKeyboardService.isEnglishOn()){
            voiceAdStatus.setText("Working on it...");
        }else{
            voiceAdStatus.setText(AppConstant.LANG_PROCESSING_BUTTON);
        }
        voiceAdProgress.setVisibility(VISIBLE);
        voiceAdButton.setVisibility(INVISIBLE);
        voiceAdStopButton.setVisibility(INVISIBLE);
        peldanorKeyboardService.stopGnani();
    }

    /**
     * Does the same as stopCapture. It closes the voice bar and, because voiceGnaniBegin is still
     * set, makes renderToolbar call stopGnani once more before clearing the flag.
     */
    public void resetGnani(){
        try{
            renderToolbar(false,false,false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setVoiceStatus(String msg){

    }
    public void showSpeechNotSupportedDialog(){

    }
}
