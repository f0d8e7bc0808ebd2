package com.gnani.speech;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Gnani streaming speech recogniser, a remote service that can't be had here. It
 * hears nothing: the transcript, or the error, of the client that is listening is the one that a
 * test or a run hands to hear() or fail(). It reaches the listener on the main thread, once, after
 * stop() too, as a stream's final result would.
 */
public class SpeechClient {

    public interface Listener {
        void onTranscript(String text);

        void onError(String error);
    }

    private static SpeechClient listening;
    private String language;
    private Listener listener;
    private boolean stopped;

    public void start(String language, Listener listener) {
        synchronized (SpeechClient.class) {
            this.language = language;
            this.listener = listener;
            this.stopped = false;
            listening = this;
        }
    }

    public void stop() {
        stopped = true;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The client that is listening, or null. */
    public static SpeechClient getListening() {
        return listening;
    }

    /** Hands the listening client's listener this transcript; false when none is listening. */
    public static boolean hear(final String transcript) {
        return deliver(transcript, null);
    }

    /** Hands the listening client's listener this error; false when none is listening. */
    public static boolean fail(final String error) {
        return deliver(null, error);
    }

    private static boolean deliver(final String transcript, final String error) {
        final Listener target;
        synchronized (SpeechClient.class) {
            if (listening == null || listening.listener == null) {
                return false;
            }
            target = listening.listener;
            listening.listener = null;
            listening = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (transcript != null) {
                    target.onTranscript(transcript);
                } else {
                    target.onError(error);
                }
            }
        });
        return true;
    }
}
