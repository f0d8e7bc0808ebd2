/*
 * Runs at most one speech recognition session for the keyboard service. start destroys any earlier
 * recognizer, creates a new one that reports to this object, and asks for free-form recognition in
 * the given language. The platform then calls onResults or onError, and each of them ends by
 * calling stopCapture on the service's tooltip view. The tracker logs every start, success and
 * error, and the start and success events are labelled by the language kept from the last start.
 */
package com.peldanor.android.keyboard.typing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.peldanor.android.keyboard.util.AppConstant;
import com.peldanor.android.keyboard.util.AppTracker;

import java.util.ArrayList;

/**
 * Voice typing through the platform's SpeechRecognizer (speech version 1). A result is typed into
 * the editor; a result or an error closes the voice bar.
 */
public class SpeechCapture implements RecognitionListener {
    /**
     * onError uses the error code as an index into this array; index 0 is never read because
     * onError requires a code above 0.
     */
    private static final String[] ERROR_NAMES = {"ERROR_UNKNOWN", "ERROR_NETWORK_TIMEOUT",
            "ERROR_NETWORK", "ERROR_AUDIO", "ERROR_SERVER", "ERROR_CLIENT", "ERROR_SPEECH_TIMEOUT",
            "ERROR_NO_MATCH", "ERROR_RECOGNIZER_BUSY", "ERROR_INSUFFICIENT_PERMISSIONS"};

    private final Context context;
    private final PeldanorKeyboardService peldanorKeyboardService;
    private final AppTracker mTracker;
    /**
     * Null when no session has started or after stop; every start replaces it with a new
     * recognizer.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Kept from the last start so that languageEvent can label the success event, which arrives
     * later through onResults.
     */
    private String language;

    public SpeechCapture(Context context, PeldanorKeyboardService peldanorKeyboardService) {
        this.context = context;
        this.peldanorKeyboardService = peldanorKeyboardService;
        mTracker = new AppTracker(context);
    }

    /** language: "en" or "te". */
    public void start(String language) {
        // Destroys the previous recognizer before its only reference is overwritten, so an earlier
        // session cannot keep calling this listener.
        stop();
        this.language = language;
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        speechRecognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        speechRecognizer.startListening(intent);
        // Logged when listening is requested, before any speech is heard.
        mTracker.logVOICE_TYPINGEvent(languageEvent());
    }

    public void stop() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Any value other than AppConstant.SPEECH_ENG picks SPEECH_LANG_EVENT, including "te" and also
     * null before the first start.
     */
    private String languageEvent() {
        return AppConstant.SPEECH_ENG.equals(language) ? AppConstant.SPEECH_ENG_EVENT : AppConstant.SPEECH_LANG_EVENT;
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null && !matches.isEmpty()) {
            // Only the first candidate is typed, and a space is added so the next word starts
            // apart; newCursorPosition 1 puts the cursor after the committed text.
            peldanorKeyboardService.getCurrentInputConnection().commitText(matches.get(0) + " ", 1);
            mTracker.logS2TSuccessEvent(languageEvent());
        }
        // Runs even when there are no matches, so an empty result still closes the bar.
        peldanorKeyboardService.getTooltipView().stopCapture();
    }

    @Override
    public void onError(int error) {
        // Code 3 logs ERROR_NAMES[3], "ERROR_AUDIO"; a code of 0, below 0, or 10 and above logs
        // "ERROR_" plus the code, for example "ERROR_12".
        mTracker.logS2TErrorEvent(error > 0 && error < ERROR_NAMES.length ? ERROR_NAMES[error] : "ERROR_" + error);
        peldanorKeyboardService.getTooltipView().stopCapture();
    }

    /**
     * The remaining callbacks do nothing, and partial results are ignored, so only the final text
     * is typed.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
