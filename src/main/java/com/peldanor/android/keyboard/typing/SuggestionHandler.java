/*
 * Reads a word list from assets once, in the constructor, and answers prefix queries by a linear
 * scan of that list. If an IOException occurs, reading stops and the words read up to that point
 * are kept. getSuggestions then searches that partial or empty list.
 */
package com.peldanor.android.keyboard.typing;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Word suggestions from a word list in assets, one word a line. An English list (isEnglish 1)
 * matches without regard to case.
 */
public class SuggestionHandler {
    private static final String TAG = "SuggestionHandler";

    private final List<String> words = new ArrayList<>();
    private final boolean english;

    public SuggestionHandler(Context context, String fileName, int isEnglish) {
        // Any value other than 1 selects exact, case-sensitive matching.
        english = isEnglish == 1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String word;
            while ((word = in.readLine()) != null) {
                // Lines are trimmed and blank ones are skipped, so the list never holds "", which
                // would match every prefix.
                word = word.trim();
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + fileName, e);
        }
    }

    /**
     * The listed words that begin with the typed letters, in the list's order.
     */
    public ArrayList<String> getSuggestions(String typed) {
        ArrayList<String> suggestions = new ArrayList<>();
        // Locale.ENGLISH keeps the lowercasing the same on every device locale. An empty typed
        // string matches every word. For example, "Th" against "the" and "Thus" returns both.
        String prefix = english ? typed.toLowerCase(Locale.ENGLISH) : typed;
        for (String word : words) {
            String candidate = english ? word.toLowerCase(Locale.ENGLISH) : word;
            if (candidate.startsWith(prefix)) {
                // The word is returned with its original case, and duplicate lines in the list
                // give duplicate suggestions.
                suggestions.add(word);
            }
        }
        return suggestions;
    }
}
