/*
 * An input method that commits keys from an English or a Telugu keyboard and follows the word
 * being typed. A toolbar above the keys shows word suggestions, Telugu vowel-sign mappings, emoji
 * and voice typing. onKey commits each key and grows typedWord. Before each commit it sets
 * wordCursor to where that commit will leave the cursor. onUpdateSelection compares every cursor
 * move with wordCursor and ends the word on a mismatch. The toolbar calls back through printWord
 * and printChar to replace typed text, and speech results are committed directly.
 */
package com.peldanor.android.keyboard.typing;

import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.gnani.speech.SpeechClient;
import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.payment.preference.AppPreference;
import com.peldanor.android.keyboard.util.AppConstant;
import com.peldanor.android.keyboard.util.AppKeyboardView;
import com.peldanor.android.keyboard.util.AppTracker;
import com.peldanor.android.keyboard.util.IvtTracker;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The keyboard: English QWERTY and Telugu keys under the TooltipView toolbar, with word
 * suggestions, the Telugu mapping bar, emoji and voice typing.
 */
public class PeldanorKeyboardService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    /**
     * Both preferences are read with a default of true, so a fresh install shows the light theme
     * and the mapping bar.
     */
    public static final String PREF_LIGHT_THEME = "light_theme";
    public static final String PREF_MAPPING_BAR = "mapping_bar";
    /**
     * Key code for the emoji strip toggle handled in onKey.
     */
    static final int KEYCODE_EMOJI = -10;
    /**
     * As chars these are a newline and a space, which onKey commits unchanged.
     */
    private static final int KEYCODE_ENTER = 10;
    private static final int KEYCODE_SPACE = 32;
    // Virama first, for conjuncts; the mapping bar shows the first eight mappings.
    private static final String TELUGU_VOWEL_SIGNS = "్ాిీుూెేైొోౌంఃృ";

    private AppTracker mTracker;
    private SuggestionHandler englishSuggestions;
    private SuggestionHandler languageSuggestions;
    /**
     * One client for the service's whole life; startGnani and stopGnani drive it.
     */
    private final SpeechClient speechClient = new SpeechClient();
    private TooltipView tooltipView;
    private AppKeyboardView keyboardView;
    private Keyboard englishKeyboard;
    private Keyboard languageKeyboard;
    /**
     * Kept across input view rebuilds, so a theme change keeps the chosen language.
     */
    private boolean englishOn = true;
    private boolean emojiShown = false;
    /**
     * The theme the current view was built with, compared on each start to spot a change in the
     * settings.
     */
    private boolean lightThemeShown;
    private final StringBuilder typedWord = new StringBuilder();
    // The cursor from the editor's selection updates, and where the keyboard's own typing of the
    // word leaves it; an update that puts it anywhere else ends the word.
    private int cursor;
    private int wordCursor;

    @Override
    public void onCreate() {
        super.onCreate();
        IvtTracker.initializeIVT(this);
        mTracker = new AppTracker(this);
        englishSuggestions = new SuggestionHandler(this, getString(R.string.eng_suggestion_file), 1);
        languageSuggestions = new SuggestionHandler(this, getString(R.string.lang_suggestion_file), 0);
    }

    @Override
    public View onCreateInputView() {
        // Both keyboards are rebuilt with the view; switchLanguage only swaps between them.
        englishKeyboard = new Keyboard(this, R.xml.qwerty);
        languageKeyboard = new Keyboard(this, R.xml.telugu);
        LinearLayout inputView = (LinearLayout) getLayoutInflater().inflate(R.layout.input, null);
        keyboardView = (AppKeyboardView) inputView.findViewById(R.id.keyboard);
        keyboardView.setKeyboard(englishOn ? englishKeyboard : languageKeyboard);
        keyboardView.setOnKeyboardActionListener(this);
        lightThemeShown = isLightTheme();
        // A new view starts with the emoji strip hidden, matching the empty toolbar rendered
        // below.
        emojiShown = false;
        tooltipView = new TooltipView(this, this);
        // Index 0 places the toolbar above the keys.
        inputView.addView(tooltipView, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tooltipView.renderToolbar(false, false, false);
        return inputView;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // A theme chosen in the settings since the view was made takes effect here.
        if (lightThemeShown != isLightTheme()) {
            setInputView(onCreateInputView());
        }
        // Each new field starts with no word under way. cursor takes the field's initial
        // selection, so the first key's wordCursor is right: with a start of 5, typing one letter
        // gives 6.
        endWord();
        cursor = info.initialSelStart;
        // Logged on every start, restarts in the same field included.
        mTracker.logUSED_WITH_APPEvent(info.packageName, getApplicationName(info.packageName));
    }

    private String getApplicationName(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the package name when the app cannot be found.
            return packageName;
        }
    }

    public TooltipView getTooltipView() {
        return tooltipView;
    }

    public boolean isEnglishOn() {
        return englishOn;
    }

    public boolean isLightTheme() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_LIGHT_THEME, true);
    }

    public boolean isMappingBarEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_MAPPING_BAR, true);
    }

    public void switchLanguage(boolean english) {
        englishOn = english;
        keyboardView.setKeyboard(english ? englishKeyboard : languageKeyboard);
        // A word begun in one language does not continue in the other.
        endWord();
    }

    /** During voice typing the toolbar's ad strip takes the keys' place. */
    public void switchAd(boolean show) {
        tooltipView.toggleAd(show);
        keyboardView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        // With no editor connected, keys are ignored.
        if (ic == null) {
            return;
        }
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                deleteCharacter();
                break;
            case Keyboard.KEYCODE_SHIFT:
                keyboardView.setShifted(!keyboardView.isShifted());
                break;
            case KEYCODE_EMOJI:
                // The word ends before the strip toggles, which also renders an empty toolbar.
                endWord();
                emojiShown = !emojiShown;
                tooltipView.toggleEmojiStrip(emojiShown, R.integer.keyboard_emo_people);
                break;
            case KEYCODE_SPACE:
            case KEYCODE_ENTER:
                // The key's own char is committed, and the word ends after it.
                ic.commitText(String.valueOf((char) primaryCode), 1);
                endWord();
                break;
            default:
                // toChars gives two chars for a code point outside the BMP, and text.length() then
                // adds 2 to wordCursor.
                String text = new String(Character.toChars(primaryCode));
                // Shift holds for one letter.
                if (englishOn && keyboardView.isShifted()) {
                    text = text.toUpperCase(Locale.ENGLISH);
                    keyboardView.setShifted(false);
                }
                // Set before commitText so that the selection update the commit causes matches and
                // the word continues; with cursor 4 and one char typed, wordCursor is 5.
                wordCursor = cursor + text.length();
                ic.commitText(text, 1);
                // A sign after a letter is a mark, not a letter, and continues the word.
                boolean sign = typedWord.length() > 0 && TELUGU_VOWEL_SIGNS.indexOf(primaryCode) >= 0;
                // Digits, punctuation, and a sign typed with no word under way are committed but
                // end the word.
                if (!Character.isLetter(primaryCode) && !sign) {
                    endWord();
                    return;
                }
                typedWord.append(text);
                // Only while Telugu is on does a code point in this consonant range also fill the
                // mapping bar.
                boolean consonant = !englishOn && primaryCode >= 'క' && primaryCode <= 'హ';
                updateToolbar(consonant ? text : null);
        }
    }

    /**
     * Shows the words that begin with the typed letters and, for a Telugu consonant just typed, its
     * mappings.
     */
    private void updateToolbar(String consonant) {
        String word = typedWord.toString();
        // An empty word asks no handler, so the suggestion strip stays hidden.
        ArrayList<String> suggestions = word.isEmpty() ? new ArrayList<String>()
                : (englishOn ? englishSuggestions : languageSuggestions).getSuggestions(word);
        if (consonant != null) {
            // The bare consonant comes first, then one entry per sign in TELUGU_VOWEL_SIGNS order,
            // so the list is one longer than the sign string.
            ArrayList<String> mappings = new ArrayList<>();
            mappings.add(consonant);
            for (char sign : TELUGU_VOWEL_SIGNS.toCharArray()) {
                mappings.add(consonant + sign);
            }
            tooltipView.populateLanguageMappingBar(mappings, consonant, consonant);
        }
        if (!suggestions.isEmpty()) {
            tooltipView.populateWordSuggestionStrip(suggestions, word, word);
        }
        // Rendered last so that the toolbar shows the bars just populated; the third flag is false
        // in every call here.
        tooltipView.renderToolbar(!suggestions.isEmpty(), consonant != null, false);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        cursor = newSelStart;
        // If either selection end is off wordCursor, the cursor moved or a range was selected, so
        // the word is dropped. An update caused by the keyboard's own edit lands on wordCursor and
        // keeps the word.
        if (typedWord.length() > 0 && (newSelStart != wordCursor || newSelEnd != wordCursor)) {
            endWord();
        }
    }

    private void endWord() {
        // Clears the word and hides the bars; text already committed stays in the editor.
        typedWord.setLength(0);
        tooltipView.renderToolbar(false, false, false);
    }

    /** The typed letters become the word, then a space. */
    public void printWord(String word) {
        InputConnection ic = getCurrentInputConnection();
        // Deletes as many chars before the cursor as typedWord holds, then commits the chosen word
        // with a trailing space.
        ic.deleteSurroundingText(typedWord.length(), 0);
        ic.commitText(word + " ", 1);
        endWord();
    }

    /** The letter just typed becomes the chosen mapping. */
    public void printChar(String text) {
        InputConnection ic = getCurrentInputConnection();
        // One char goes and text takes its place, so the cursor ends at cursor - 1 + text length;
        // with cursor 7 and a two-char mapping, that is 8.
        wordCursor = cursor - 1 + text.length();
        // One edit, so the editor reports one selection update.
        ic.beginBatchEdit();
        ic.deleteSurroundingText(1, 0);
        ic.commitText(text, 1);
        ic.endBatchEdit();
        // The last char of the word is swapped for the mapping as well, keeping typedWord matched
        // to the editor.
        if (typedWord.length() > 0) {
            typedWord.setLength(typedWord.length() - 1);
        }
        typedWord.append(text);
        // null means choosing a mapping does not refill the mapping bar; only the suggestions
        // refresh.
        updateToolbar(null);
    }

    /** Deletes the code point before the cursor, both halves of a surrogate pair. */
    public void deleteCharacter() {
        InputConnection ic = getCurrentInputConnection();
        // Two chars are enough to tell a surrogate pair from a single char.
        CharSequence before = ic.getTextBeforeCursor(2, 0);
        // Nothing before the cursor, or no answer, still deletes one char. A pair gives 2 and a
        // plain char gives 1.
        int length = before == null || before.length() == 0 ? 1
                : Character.charCount(Character.codePointBefore(before, before.length()));
        // Set before the delete so that the selection update it causes keeps the word.
        wordCursor = cursor - length;
        ic.deleteSurroundingText(length, 0);
        // Only a word in progress shrinks and refreshes its suggestions.
        if (typedWord.length() > 0) {
            typedWord.setLength(typedWord.length() - 1);
            updateToolbar(null);
        }
    }

    /** Voice capture ends with the window, as when the user taps Done. */
    @Override
    public void onWindowHidden() {
        super.onWindowHidden();
        tooltipView.stopCapture();
    }

    public void closeKeyboard() {
        // Hides the keyboard window, which in turn stops voice capture through onWindowHidden.
        requestHideSelf(0);
    }

    /** Voice typing through the Gnani speech service (speech versions 2 and 3). */
    public void startGnani(boolean english) {
        // The event label is chosen once and captured by the callbacks, so success is logged under
        // the same language as the start.
        final String languageEvent = english ? AppConstant.SPEECH_ENG_EVENT : AppConstant.SPEECH_LANG_EVENT;
        mTracker.logVOICE_TYPINGEvent(languageEvent);
        speechClient.start(english ? AppConstant.SPEECH_ENG : AppConstant.SPEECH_LANG_GNANI, new SpeechClient.Listener() {
            @Override
            public void onTranscript(String text) {
                // Each transcript is committed with a trailing space and counts as one free voice
                // use.
                getCurrentInputConnection().commitText(text + " ", 1);
                AppPreference.incrementS2TFreeUsageCount(PeldanorKeyboardService.this);
                mTracker.logS2TSuccessEvent(languageEvent);
                // The voice state in the toolbar is reset after every result, on success and on
                // error alike.
                tooltipView.resetGnani();
            }

            @Override
            public void onError(String error) {
                mTracker.logS2TErrorEvent(error);
                tooltipView.resetGnani();
            }
        });
    }

    public void stopGnani() {
        speechClient.stop();
    }

    /**
     * Press, release and swipe callbacks do nothing; only onKey and onText act on input.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        // Output text from a key is committed without touching typedWord or the toolbar.
        getCurrentInputConnection().commitText(text, 1);
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
