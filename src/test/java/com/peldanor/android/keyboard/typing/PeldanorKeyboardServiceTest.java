/*
 * Tests PeldanorKeyboardService through KeyboardHarness with the selection and hide-self shadows
 * installed. Typing is checked across the English and Telugu layouts, with shift, enter, delete
 * and space, and so are the toolbar delete repeat, the picker, closing, word suggestions and their
 * trimming, Telugu consonant mappings and digits, emoji pages and input, the language-tab styling,
 * the settings button and both themes. Every check reads state from the field's text or from views
 * looked up in the service's window.
 */
package com.peldanor.android.keyboard.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.SystemShadows;
import com.peldanor.android.keyboard.settings.PeldanorKeyboardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {SystemShadows.InputMethodManagerShadow.class, SystemShadows.HideSelfShadow.class})
public class PeldanorKeyboardServiceTest {

    private static String word(KeyboardHarness keyboard, int i) {
        TextView key = (TextView) keyboard.viewNamed("key_" + i);
        // A suggestion slot that is not VISIBLE counts as empty and returns null.
        return key.getVisibility() == View.VISIBLE ? key.getText().toString() : null;
    }

    @Test
    public void typesOnBothKeyboardsWithShiftEnterAndDelete() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        // The last event logged is expected to be the one sent when input started in the harness.
        FirebaseAnalytics.Event started = FirebaseAnalytics.getInstance(null).getLoggedEvents().get(
                FirebaseAnalytics.getInstance(null).getLoggedEvents().size() - 1);
        assertEquals("USED_WITH_APP", started.name);
        assertEquals(keyboard.activity.getPackageName(), started.params.getString("PACKAGE_NAME"));

        keyboard.key(Keyboard.KEYCODE_SHIFT);
        // Shift applies only to the next letter, so "hi" becomes "Hi".
        keyboard.type("hi");
        keyboard.key(10);
        // The language tab switches to the Telugu layout, so the Telugu characters that follow are
        // keys on that layout.
        keyboard.tap(keyboard.view(R.id.lang_selected));
        keyboard.type("అమ");
        // Delete removes only the last character, so the text keeps అ, and a space follows.
        keyboard.key(Keyboard.KEYCODE_DELETE);
        keyboard.key(32);
        assertEquals("Hi\nఅ ", keyboard.text());
    }

    @Test
    public void holdingTheToolbarDeleteRepeatsAndTheKeyboardCloses() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.type("hello world");
        // The emoji key shows the emoji view, where the toolbar delete button is reachable.
        keyboard.key(PeldanorKeyboardService.KEYCODE_EMOJI);
        View delete = keyboard.view(R.id.action_del);
        long down = SystemClock.uptimeMillis();
        delete.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        KeyboardHarness.idleFor(650);
        delete.dispatchTouchEvent(MotionEvent.obtain(down, down + 650, MotionEvent.ACTION_UP, 1, 1, 0));
        // Extra looper time after the up event confirms that the repeat stopped on release. The 11
        // characters minus 4 deletions leave 7.
        KeyboardHarness.idleFor(1000);
        // Once on press, then at 400, 500 and 600 ms.
        assertEquals("hello w", keyboard.text());

        int pickers = SystemShadows.InputMethodManagerShadow.pickerShown;
        // A long press on the space bar opens the input method picker, which the shadow counts.
        keyboard.longPress(32);
        assertEquals(pickers + 1, SystemShadows.InputMethodManagerShadow.pickerShown);

        // The emoji key toggles the emoji view off again before the close button is tapped.
        keyboard.key(PeldanorKeyboardService.KEYCODE_EMOJI);
        keyboard.tap(keyboard.view(R.id.keyboard_close));
        // requestHideSelf is routed by HideSelfShadow to hideWindow, so the input view is expected
        // to be hidden.
        assertFalse(keyboard.service.isInputViewShown());
    }

    @Test
    public void suggestsListedWordsAndTapCompletesWithASpace() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.type("he");
        assertEquals(View.VISIBLE, keyboard.view(R.id.word_suggestion_strip).getVisibility());
        assertEquals("hello", word(keyboard, 0));
        assertEquals("help", word(keyboard, 1));
        assertEquals(null, word(keyboard, 2));

        keyboard.tap(keyboard.viewNamed("key_1"));
        // Tapping a suggestion replaces the typed prefix "he" with the word and adds a space.
        assertEquals("help ", keyboard.text());
        assertEquals(View.GONE, keyboard.view(R.id.word_suggestion_strip).getVisibility());
        assertEquals(View.VISIBLE, keyboard.view(R.id.language_strip).getVisibility());
    }

    @Test
    public void suggestionsThatDoNotFitAreTrimmed() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.type("t");
        int shown = 0;
        for (int i = 0; i < 5; i++) {
            if (word(keyboard, i) != null) {
                TextView key = (TextView) keyboard.viewNamed("key_" + i);
                assertEquals(0, key.getLayout().getEllipsisCount(0));
                shown++;
            }
        }
        // "t" matches more words than fit, so slots that would be ellipsized are expected to be
        // hidden instead. At least one word must show and fewer than five.
        assertTrue("shown " + shown, shown > 0 && shown < 5);
    }

    @Test
    public void teluguConsonantOffersItsMappingsAndDigitsType() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.tap(keyboard.view(R.id.lang_selected));
        keyboard.key('క');
        assertEquals(View.VISIBLE, keyboard.view(R.id.lang_suggestion_strip).getVisibility());
        TextView consonant = (TextView) keyboard.viewNamed("map_key_0");
        // Slot 0 holds the bare consonant in the highlight colour, and the other slots hold
        // combined forms.
        assertEquals("క", consonant.getText().toString());
        assertEquals(ContextCompat.getColor(keyboard.service, R.color.highlight_color_light),
                consonant.getCurrentTextColor());
        TextView withVowel = (TextView) keyboard.viewNamed("map_key_2");
        assertEquals("కా", withVowel.getText().toString());

        keyboard.tap(withVowel);
        // The mapping replaces the consonant just typed instead of adding to it, so the text is
        // one syllable.
        assertEquals("కా", keyboard.text());
        assertEquals(View.GONE, keyboard.view(R.id.lang_suggestion_strip).getVisibility());
        for (int i = 0; i < 10; i++) {
            TextView digit = (TextView) keyboard.viewNamed("digit_" + i);
            // Every one of the ten digit keys must fit its label, with no ellipsis on the first
            // line.
            assertEquals("digit " + i, 0, digit.getLayout().getEllipsisCount(0));
        }
        keyboard.tap(keyboard.viewNamed("digit_3"));
        // digit_3 appends its Telugu digit after the syllable.
        assertEquals("కా౩", keyboard.text());
    }

    @Test
    public void vowelSignsContinueTheWordAndEveryMappingSlotCanBeTapped() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.tap(keyboard.view(R.id.lang_selected));
        // type sends ప and then the vowel sign ే as separate key codes.
        keyboard.type("పే");
        assertEquals("పేరు", word(keyboard, 0));
        keyboard.type("రు");
        // Typing the rest of the suggested word gives exactly that word, so the vowel sign
        // continued the current word.
        assertEquals("పేరు", keyboard.text());

        keyboard.key(32);
        keyboard.key('ప');
        View strip = keyboard.view(R.id.lang_suggestion_strip);
        for (int i = 0; i < 8; i++) {
            TextView slot = (TextView) keyboard.viewNamed("map_key_" + i);
            // All eight mapping slots must be laid out with some width, inside the strip, and
            // unellipsized, so that even the last slot can be tapped.
            assertTrue("slot " + i, slot.getWidth() > 0 && slot.getRight() <= strip.getWidth());
            assertEquals(0, slot.getLayout().getEllipsisCount(0));
        }
        keyboard.tap(keyboard.viewNamed("map_key_7"));
        assertEquals("పేరు పె", keyboard.text());
    }

    @Test
    public void aSuggestionOnlyFollowsTheLettersJustTyped() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.type("thank yo");
        assertEquals("you", word(keyboard, 0));
        // Moving the cursor away from the end reaches the service through the shadow's
        // updateSelection, and suggestions are hidden.
        keyboard.field.setSelection(5);
        assertEquals(View.GONE, keyboard.view(R.id.word_suggestion_strip).getVisibility());

        // The text "thank yo" has 8 characters, so 8 puts the cursor back at the end before the
        // space.
        keyboard.field.setSelection(8);
        keyboard.key(32);
        keyboard.tap(keyboard.view(R.id.lang_selected));
        keyboard.key('క');
        keyboard.tap(keyboard.viewNamed("map_key_2"));
        assertEquals("కాదు", word(keyboard, 0));
        keyboard.tap(keyboard.viewNamed("digit_7"));
        // A digit ends the word, so the suggestion strip hides.
        assertEquals(View.GONE, keyboard.view(R.id.word_suggestion_strip).getVisibility());
        assertEquals("thank yo కా౭", keyboard.text());
    }

    @Test
    public void deleteRemovesAWholeEmoji() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.type("a");
        // Commits a surrogate pair, two UTF-16 code units, straight through the connection. One
        // delete is expected to remove both.
        keyboard.service.getCurrentInputConnection().commitText("\uD83C\uDF4E", 1);
        keyboard.key(Keyboard.KEYCODE_DELETE);
        assertEquals("a", keyboard.text());
    }

    @Test
    public void languageTabsSwitchKeyboardsAndTheToolbarFollows() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.tap(keyboard.view(R.id.lang_selected));
        // The layout is identified by the code of its first key.
        assertEquals('అ', keyboard.keyboardView().getKeyboard().getKeys().get(0).codes[0]);
        assertEquals(View.VISIBLE, keyboard.view(R.id.langNumberBar).getVisibility());
        TextView languageTab = keyboard.view(R.id.lang_selected);
        assertEquals(ContextCompat.getColor(keyboard.service, R.color.highlight_color_light),
                languageTab.getCurrentTextColor());

        keyboard.tap(keyboard.view(R.id.english_selected));
        assertEquals('q', keyboard.keyboardView().getKeyboard().getKeys().get(0).codes[0]);
        assertEquals(View.GONE, keyboard.view(R.id.langNumberBar).getVisibility());
        assertEquals(ContextCompat.getColor(keyboard.service, R.color.secondary_text_light),
                languageTab.getCurrentTextColor());
    }

    private static void tapEmoji(KeyboardHarness keyboard, int item) {
        ViewPager pager = keyboard.view(R.id.emoji_container_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // ViewPager places page i at left i times the pager width, so the grid at the current
            // item's offset is the page on screen. Child index equals item position only while the
            // grid is scrolled to the top.
            if (grid.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                grid.performItemClick(grid.getChildAt(item), item, item);
                return;
            }
        }
        throw new AssertionError("No page shown");
    }

    @Test
    public void emojiCategoriesSwitchPagesAndTappedEmojiAreTyped() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        keyboard.key(PeldanorKeyboardService.KEYCODE_EMOJI);
        assertEquals(View.VISIBLE, keyboard.view(R.id.emoji_strip).getVisibility());
        // The emoji view replaces the main keyboard view rather than showing alongside it.
        assertEquals(View.GONE, keyboard.view(R.id.mainView).getVisibility());

        ImageButton food = keyboard.view(R.id.emo_food);
        food.performClick();
        // The category button scrolls the pager smoothly, so the looper is advanced until the
        // scroll settles, here on page 2.
        KeyboardHarness.idleFor(1000);
        assertEquals(2, ((ViewPager) keyboard.view(R.id.emoji_container_pager)).getCurrentItem());
        // The chosen category shows its activated icon, while the others, such as people, show
        // their normal one.
        assertEquals(R.drawable.ic_emoji_food_activated_lxx_light, shadowOf(food.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_emoji_people_normal_lxx_light,
                shadowOf(((ImageButton) keyboard.view(R.id.emo_people)).getDrawable()).getCreatedFromResId());
        tapEmoji(keyboard, 0);

        keyboard.view(R.id.emo_flag).performClick();
        KeyboardHarness.idleFor(1000);
        tapEmoji(keyboard, 0);
        // The expected text is the first emoji of the food page followed by the first of the flag
        // page.
        assertEquals("\uD83C\uDF4E\uD83C\uDDEE\uD83C\uDDF3", keyboard.text());

        keyboard.key(PeldanorKeyboardService.KEYCODE_EMOJI);
        // Pressing the emoji key again closes the emoji view.
        assertEquals(View.GONE, keyboard.view(R.id.emoji_strip).getVisibility());
    }

    @Test
    public void toolbarSettingsButtonOpensTheSettings() throws Exception {
        KeyboardHarness keyboard = new KeyboardHarness();
        // tutorial_button is the toolbar button that opens the settings activity.
        keyboard.view(R.id.tutorial_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PeldanorKeyboardSettings.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void darkAndLightThemesBothDraw() throws Exception {
        // The theme preference is written before the harness is built, so the service reads it
        // when it creates its views.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PeldanorKeyboardService.PREF_LIGHT_THEME, false).commit();
        KeyboardHarness keyboard = new KeyboardHarness();
        // The background of the toolbar's first child shows the theme colour. A height of 0 would
        // mean the toolbar was not laid out.
        ViewGroup toolbar = keyboard.service.getTooltipView();
        assertEquals(ContextCompat.getColor(keyboard.service, R.color.toolbar_dark),
                ((ColorDrawable) toolbar.getChildAt(0).getBackground()).getColor());
        assertTrue(toolbar.getHeight() > 0);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PeldanorKeyboardService.PREF_LIGHT_THEME, true).commit();
        // Restarting the input view makes the service read the theme again and rebuild the
        // toolbar, so the toolbar is fetched again below.
        keyboard.service.onStartInputView(keyboard.service.getCurrentInputEditorInfo(), false);
        KeyboardHarness.idle();
        toolbar = keyboard.service.getTooltipView();
        assertEquals(ContextCompat.getColor(keyboard.service, R.color.toolbar_light),
                ((ColorDrawable) toolbar.getChildAt(0).getBackground()).getColor());
        assertTrue(toolbar.getHeight() > 0);
    }
}
