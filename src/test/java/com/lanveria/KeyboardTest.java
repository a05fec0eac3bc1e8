/*
 * Robolectric tests of the keyboard service. Most tests start CustomIME through Host, bind it to
 * an EditText as the system would, and drive it by tapping keys at centres Host works out from the
 * active keyboard's row and key edges. They check what reaches the field: text and capitals,
 * deletes that repeat while held, enter, the switch to symbols, sounds, and a settings change or
 * rotation that rebuilds the input view. The last tests call Keyboard, KeyboardXmlParser and
 * CustomIME's static helpers directly, covering last rows sharing one band, nested keys, and how
 * deletes and cursor positions respect characters made of several chars.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanveria.parsers.KeyboardXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    /**
     * Sentence capitalisation makes an empty field start with the upper-case view.
     */
    private static final int PLAIN_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    private static View visibleLastRow(ViewGroup keyboardView) {
        ViewGroup lastRow = keyboardView.findViewById(R.id.last_row);
        for (int i = 0; i < lastRow.getChildCount(); i++) {
            View row = lastRow.getChildAt(i);
            if (row.getTag() != null && row.getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void customizationAndInputViewComeFromTheDataFiles() {
        // The defaults read from the data files: first background, first key template and the
        // first sound and font.
        Customization c = Customization.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(R.drawable.background_1_default, c.backgroundRes);
        assertEquals(R.drawable.template_key_1_default, c.keyDefaultBgRes);
        assertEquals(0xFF34507F, c.keyDefaultBgColor);
        assertEquals(0xFF5B82C4, c.keySelectedBgColor);
        // Only the alpha of the highlight colour is checked: 0x50.
        assertEquals(0x50, c.keyHighlitedBgColor >>> 24);
        assertEquals(R.drawable.template_key_1_emo, c.keyEmoBgRes);
        assertEquals(0xFFC48A2E, c.keyEmoBgColor);
        assertEquals(0xFF2E8B57, c.specialColor);
        assertEquals(R.drawable.template_key_1_highlited, c.keySpecialBgRes);
        assertEquals(R.drawable.template_special, c.additionalKeysSpecialBgRes);
        assertEquals(0xFF14203A, c.backgroundEmoticonsColor);
        assertEquals(0xFFFFFFFF, c.selectedTextColor);
        assertEquals("Deutsch", c.languages.get("de"));
        assertEquals("Language", c.tags.get("language"));
        assertEquals("OK", c.shortcuts[9]);
        assertEquals("sound1", c.selectedSoundName);
        assertEquals("Regular", c.allFontsInfo[c.selectedTypefaceIndex].fontName);

        CustomIME ime = Host.startKeyboard();
        // Eight parsed rows but five visible bands: every attached last row draws in the one
        // bottom band.
        assertEquals(8, ime.languageKeyboard.rows.length);
        assertEquals(5, ime.languageKeyboard.numOfVisibleRows);
        assertEquals(3, ime.keyboardContainer.getChildCount());
        assertEquals(3, ime.emoViewCreator.emoKeyboard.emoGroups.length);
        // The emoji panel is the input view's last child, so it is drawn over the keyboard.
        assertSame(ime.emoView, ime.inputView.getChildAt(ime.inputView.getChildCount() - 1));
    }

    @Test
    public void eachEditorGetsItsLastRow() {
        CustomIME ime = Host.startKeyboard();
        // The editor picks the last row: email input gets row 6, this messaging package row 7 and
        // any other editor row 5.
        Host.bind(ime, "com.example.mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertEquals(6, visibleLastRow(ime.activeKeyboardView).getTag());
        Host.bind(ime, "com.twitter.android", PLAIN_TEXT);
        assertEquals(7, visibleLastRow(ime.activeKeyboardView).getTag());
        Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        assertEquals(5, visibleLastRow(ime.activeKeyboardView).getTag());
        // With sentence caps and an empty field the upper-case view is active.
        assertSame(ime.upperCaseKeyboardView, ime.activeKeyboardView);
    }

    @Test
    public void typingStartsSentencesUpperCase() {
        CustomIME ime = Host.startKeyboard();
        EditText field = Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        // Only the first letter is capital until ". " followed by a space starts a new sentence:
        // "Hi. Ok".
        Host.tap(ime, "h");
        Host.tap(ime, "i");
        Host.tap(ime, ".");
        Host.tap(ime, "space");
        Host.tap(ime, "o");
        Host.tap(ime, "k");
        assertEquals("Hi. Ok", field.getText().toString());
    }

    @Test
    public void capsKeyCyclesItsStates() {
        CustomIME ime = Host.startKeyboard();
        EditText field = Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        // Starting in first-letter caps, three taps step through lower, upper and first-letter
        // caps again, checked by the icon each draws.
        int[] icons = {R.drawable.symbol_case_lower, R.drawable.symbol_case_upper, R.drawable.symbol_case_first};
        for (int icon : icons) {
            Host.tap(ime, "caps");
            ImageView capsIcon = ime.activeKeyboardView.findViewById(R.id.caps_key_imageview);
            assertEquals(icon, shadowOf(capsIcon.getDrawable()).getCreatedFromResId());
        }
        // One more tap gives lower case for "a"; the next gives upper case, which stays on for
        // both "b" and "c".
        Host.tap(ime, "caps");
        Host.tap(ime, "a");
        Host.tap(ime, "caps");
        Host.tap(ime, "b");
        Host.tap(ime, "c");
        assertEquals("aBC", field.getText().toString());
    }

    @Test
    public void deleteRemovesOneCodePointAndRepeatsWhileHeld() {
        CustomIME ime = Host.startKeyboard();
        EditText field = Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        // The flag is two regional indicators of two chars each; one tap deletes all four chars.
        field.setText("abcdef\uD83C\uDDE9\uD83C\uDDEA");
        field.setSelection(field.length());
        Host.tap(ime, "delete");
        assertEquals("abcdef", field.getText().toString());

        float[] p = Host.point(ime, "delete");
        Host.touch(ime, MotionEvent.ACTION_DOWN, p);
        // Down deletes one char at once, before any repeat.
        assertEquals("abcde", field.getText().toString());
        // Three periods of holding delete only two more chars, so the first repeat waits longer
        // than one period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * CustomIME.DELETE_PERIOD + CustomIME.DELETE_PERIOD));
        assertEquals("abc", field.getText().toString());
        Host.touch(ime, MotionEvent.ACTION_UP, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("abc", field.getText().toString());

        // An editor that gives no extracted text still loses one character.
        Host.withoutExtractedText(ime);
        Host.tap(ime, "delete");
        assertEquals("ab", field.getText().toString());
    }

    @Test
    public void doneSendsEnter() {
        CustomIME ime = Host.startKeyboard();
        EditText field = Host.bind(ime, "com.example.notes", PLAIN_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Host.tap(ime, "a");
        Host.tap(ime, "done");
        // Idling the main looper lets posted work run before the text is read; in a multi-line
        // field done gives a newline.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A\n", field.getText().toString());
    }

    @Test
    public void layoutKeySwitchesToSymbolsAndBack() {
        CustomIME ime = Host.startKeyboard();
        EditText field = Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        // The layout key makes the symbols view active and visible; a second tap returns to the
        // language keyboard and hides it.
        Host.tap(ime, "layout");
        assertSame(ime.symKeyboardView, ime.activeKeyboardView);
        assertEquals(View.VISIBLE, ime.symKeyboardView.getVisibility());
        Host.tap(ime, "?");
        Host.tap(ime, "layout");
        assertSame(ime.languageKeyboard, ime.activeKeyboard);
        assertEquals(View.GONE, ime.symKeyboardView.getVisibility());
        assertEquals("?", field.getText().toString());
    }

    @Test
    public void keyboardKeyOpensTheSettings() {
        CustomIME ime = Host.startKeyboard();
        Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        Host.tap(ime, "keyboard");
        // The keyboard key starts MainActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void keyPressPlaysTheSelectedSound() {
        CustomIME ime = Host.startKeyboard();
        Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        Host.tap(ime, "q");
        ShadowMediaPlayer player = shadowOf(ime.mediaPlayer);
        // Each key press plays the selected sound's raw resource, here sound1.
        assertEquals(R.raw.sound1, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void settingsChangeReachesTheInstalledKeyboard() throws Exception {
        CustomIME ime = Host.startKeyboard();
        Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        View before = ime.inputView;
        MainActivity settings = Host.startSettings();
        settings.processClick("language-de");
        settings.processClick("background-3");
        // Settings changes reach the service on its next bind, which builds a new input view with
        // background 3 and the German layout.
        Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        assertNotSame(before, ime.inputView);
        assertEquals(3, ime.customization.selectedBackground);
        assertEquals("de", ime.customization.selectedLanguageCode);
        // Row 1 key 5 is "z" in the German layout, where the English one has "y".
        assertEquals("z", ime.languageKeyboard.rows[1].keys[5].lowerCase);
    }

    @Test
    public void rotationRebuildsTheInputViewAndResizesTheEmojiPanel() {
        CustomIME ime = Host.startKeyboard();
        Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        Host.idle();
        View before = ime.inputView;
        int emoHeightBefore = ime.emoHsv.getLayoutParams().height;
        // A landscape configuration rebuilds the input view and gives the emoji panel less height.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = ime.getResources().getConfiguration();
        ime.onConfigurationChanged(landscape);
        assertNotSame(before, ime.inputView);
        assertTrue(ime.emoHsv.getLayoutParams().height < emoHeightBefore);
    }

    // Rules the keyboard rests on.

    private static Keyboard parsed(String file) {
        return KeyboardXmlParser.getKeyboardFromFile(RuntimeEnvironment.getApplication(), file);
    }

    @Test
    public void attachedLastRowsShareOneBand() {
        Keyboard kb = new Keyboard();
        // Each addKeyboard call appends rows; true attaches them as a last row under the given
        // tag.
        kb.addKeyboard(parsed("keyboard_en.xml"), "", false);
        kb.addKeyboard(parsed("last_default.xml"), "A", true);
        kb.addKeyboard(parsed("last_email.xml"), "B", true);
        // Four layout rows plus two last rows make six; the first attached row, index 4, is active
        // until another is chosen.
        assertEquals(6, kb.rows.length);
        assertEquals(5, kb.numOfVisibleRows);
        assertEquals(4, kb.activeLastRowIndex);
        kb.activateLastRow("B");
        assertEquals(5, kb.activeLastRowIndex);
        kb.initKeyPositions();

        // getKeyPosition takes fractions of the keyboard's width and height and returns {key,
        // row}; (0.99, 0.3) falls on the tenth key of the second row.
        assertArrayEquals(new int[] {0, 0}, kb.getKeyPosition(0.01f, 0.01f));
        assertArrayEquals(new int[] {9, 1}, kb.getKeyPosition(0.99f, 0.3f));
        // A point in the bottom band maps to the active last row: the email row's "@" (fourth key).
        assertArrayEquals(new int[] {3, 5}, kb.getKeyPosition(0.4f, 0.95f));
        // Past the last edge the indices stay 0.
        assertArrayEquals(new int[] {0, 0}, kb.getKeyPosition(1.5f, 1.5f));

        // With no last rows attached, the bottom band is the layout's own last row.
        Keyboard alone = new Keyboard();
        alone.addKeyboard(parsed("keyboard_en.xml"), "", false);
        alone.initKeyPositions();
        // Without attached rows the bottom band is row 3, the layout's own last row.
        assertArrayEquals(new int[] {0, 3}, alone.getKeyPosition(0.01f, 0.95f));
    }

    @Test
    public void nestedKeysBecomeExtraKeys() {
        Keyboard kb = parsed("keyboard_de.xml");
        // In the German layout row 1 key 6 is "u", whose nested key "ü" becomes its one extra key.
        Keyboard.Key u = kb.rows[1].keys[6];
        assertEquals("u", u.lowerCase);
        assertEquals("U", u.upperCase);
        assertEquals(1, u.keys.length);
        assertEquals("ü", u.keys[0].lowerCase);
        assertEquals("Ü", u.keys[0].upperCase);
        // Keys with no nested keys have an empty array, and nested keys do not add to a row's ten
        // keys.
        assertEquals(0, kb.rows[1].keys[0].keys.length);
        assertEquals(10, kb.rows[1].keys.length);
    }

    @Test
    public void charsToDeleteAtTheEdges() {
        // A surrogate pair counts 2, a digit with its combining keycap 2, and a flag of two
        // regional indicators 4.
        assertEquals(2, CustomIME.getNumOfCharsToDelete("a\uD83D\uDE00", 0, 3));
        assertEquals(2, CustomIME.getNumOfCharsToDelete("a1\u20E3", 0, 3));
        assertEquals(4, CustomIME.getNumOfCharsToDelete("\uD83C\uDDE9\uD83C\uDDEA", 0, 4));
        // A plain character counts 1.
        assertEquals(1, CustomIME.getNumOfCharsToDelete("abc", 1, 1));
        // A position of 0 or past the text's length, or empty text, gives 0.
        assertEquals(0, CustomIME.getNumOfCharsToDelete("abc", 0, 0));
        assertEquals(0, CustomIME.getNumOfCharsToDelete("abc", 0, 4));
        assertEquals(0, CustomIME.getNumOfCharsToDelete("", 0, 0));
    }

    @Test
    public void cursorPositionAtTheEdges() {
        String text = "0123456789";
        // The fraction is a share of the text's width: 0.5 of ten chars gives 5, and 0.05 and 0.95
        // give the two ends, 0 and 10.
        assertEquals(0, CustomIME.getCorrectCursorPosition(text, 0.05f));
        assertEquals(10, CustomIME.getCorrectCursorPosition(text, 0.95f));
        assertEquals(5, CustomIME.getCorrectCursorPosition(text, 0.5f));
        // Never between the halves of a surrogate pair.
        assertEquals(0, CustomIME.getCorrectCursorPosition("\uD83D\uDE00", 0.5f));
    }
}
