/*
 * Holds the app's fixed values in one place: label strings, language and locale codes, analytics
 * tags, string keys paired with default values, and a product identifier. Nothing here changes at
 * run time.
 */
package com.peldanor.android.keyboard.util;

public class AppConstant {

    public static final boolean DEBUG = false;

    public static final String LANG_DONE_BUTTON = "పూర్తి";

    /**
     * Counted in seconds: 12 * 60 * 60 = 43200. Callers must not treat it as milliseconds.
     */
    public static final long CONFIG_REFRESH = 12 * 60 * 60;// 12 hrs in seconds
    public static final String LANG_LISTENING_BUTTON = "వింటూ...";
    public static final String LANG_PROCESSING_BUTTON = "ఆ పని మీదే ఉన్నాను...";
    public static final String KEY_SPEECH_TO_TEXT_VERSION = "speech_to_text_version";
    public static final String KEY_SPEECH_FREE_USAGE_LIMIT = "speech_free_usage_limit";
    /**
     * Three code formats appear below: underscore locale tags such as en_US, the hyphenated tag in
     * SPEECH_LANG_GNANI, and bare two-letter codes. Use the form the consuming API expects.
     */
    public static final String ENGLISH_LANGUAGE = "en_US";
    public static final String INDIC_LANGUAGE = "te_IN";
    public static final String SPEECH_ENG = "en";
    public static final String SPEECH_LANG = "te";

    public static final String SPEECH_LANG_GNANI = "te-IN";
    public static final String KEY_LANG_OTHER = "te";
    public static final String KEY_LANG_ENG = "en";
    public static final String APPLICATION_ID = "com.peldanor.android.keyboard.telugu";
    public static final boolean SPEECH_ENABLED = true;

    // default booleans and urls
    public static final Long DEFAULT_CURRENT_VERSION = 606L;
    /**
     * The DEFAULT_ values line up by suffix with the KEY_ strings, for example
     * DEFAULT_UPDATE_REQUIRED with KEY_UPDATE_REQUIRED. Keep each pair in step when adding or
     * renaming a setting.
     */
    public static final boolean DEFAULT_UPDATE_REQUIRED = false;
    public static final String DEFAULT_UPDATE_URL = "https://play.google.com/store/apps/details?id=com.peldanor.android.keyboard.telugu";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_UPDATE_URL = "force_update_store_url";
    public static final Long DEFAULT_SPEECH_FREE_USAGE_LIMIT = 12L;
    public static final Long DEFAULT_SPEECH_TO_TEXT_VERSION = 3L;
    public static final boolean DEFAULT_GOOGLE_SPEECH = false;
       public static final boolean DEFAULT_SHOW_MIC_OPTION = true;
    public static final String KEY_GOOGLE_SPEECH = "enable_google_speech";
    public static final String KEY_SHOW_MIC_OPTION = "show_mic_option";
    /**
     * These upper-case tags are separate from the lower-case speech codes above, so changing one
     * set does not change the other.
     */
    public static final String SPEECH_LANG_EVENT = "TE";
    public static final String SPEECH_ENG_EVENT = "EN";

    public static final String SKU_PELDANOR_y199 = "peldanor.telugu.pack.y199";
}
