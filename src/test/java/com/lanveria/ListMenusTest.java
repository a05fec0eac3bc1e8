/*
 * Drives the settings activity's list menus under Robolectric. Each test opens a menu through the
 * same tag string the activity's click handler takes, collects its tagged rows, clicks one, and
 * then checks the saved preference and the change in the keyboard preview held in activity.ime.
 * setUp reports this keyboard as enabled and default, gives every media source a fixed duration
 * and then starts the settings screen, so each test begins at the main menu. Tests read back
 * through the shared preferences file from prefs() and through Customization, which read the same
 * stored values.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.customComponents.ListMenuView;
import com.lanveria.customComponents.MenuRow;
import com.lanveria.parsers.FontsXmlParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListMenusTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Enabled and default is the state in which the launch test sees no tutorial dialog, so no
        // dialog sits over the menus here.
        MainActivityTest.keyboardState(true, "com.lanveria/.CustomIME");
        // Every media source reports a 100 ms duration and no preparation delay, which lets the
        // key-sound test's player reach STARTED without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        activity = Host.startSettings();
    }

    /**
     * The same preferences file the activity writes and Customization reads, named by the app's
     * resource string.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** The menu's rows, in order, as the row views that carry a tag. */
    private static List<View> rows(ListMenuView menu) {
        LinearLayout container = menu.findViewById(R.id.menu_rows_container);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // The container also holds untagged children, such as the instructions text at index 0
            // of the shortcuts menu, so only tagged children count as rows.
            if (container.getChildAt(i).getTag() != null) {
                rows.add(container.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row) {
        // The left label is an EditText because shortcut rows are edited in place.
        return ((EditText) row.findViewById(R.id.one_row_left_text)).getText().toString();
    }

    private void open(String tag) {
        activity.processClick(tag);
        // Idling after the click lets work the click posted to the main looper run before the test
        // reads the opened menu.
        Host.idle();
    }

    private TextView firstKeyLabel() {
        return Host.firstLetterKey(activity.ime).findViewById(R.id.key_foreground);
    }

    @Test
    public void languageSwitchesTagsMenusAndPreview() {
        // Opening shortcuts and leaving with done builds shortcutsMenu first, so the assertNull
        // below shows that a language change drops that built submenu.
        open("shortcuts");
        open("done");
        open("language");
        List<View> languages = rows(activity.languageMenu);
        assertEquals("English", text(languages.get(0)));
        assertEquals("Deutsch", text(languages.get(1)));
        // assertSame checks the shared bitmap objects: the current language row carries the
        // pressed-row bitmap and every other row the released one.
        assertSame(MenuRow.menuPressedRowBitmap, ((BitmapDrawable) languages.get(0).getBackground()).getBitmap());
        assertSame(MenuRow.menuReleasedRowBitmap, ((BitmapDrawable) languages.get(1).getBackground()).getBitmap());

        // Clicking Deutsch stores "de", retitles the open menu from the German tags and rebuilds
        // the preview keyboard.
        languages.get(1).performClick();
        assertEquals("de", prefs().getString(activity.getString(R.string._key_SelectedLanguageCode_), null));
        assertEquals("Sprache", activity.titleTv.getText().toString());
        assertNull(activity.shortcutsMenu);
        // Row 1, key 5 of the new language keyboard is found in the lowercase view by its Key
        // object as tag; in the German layout it reads "z".
        assertEquals("z", ((TextView) activity.ime.lowerCaseKeyboardView.findViewWithTag(activity.ime.languageKeyboard.rows[1].keys[5])
                .findViewById(R.id.key_foreground)).getText().toString());
        open("done");
        // The main menu built after done takes its first row label from the new language's tags.
        assertEquals("Sprache", text(rows(activity.mainMenu).get(0)));
    }

    @Test
    public void shortcutsAreEditedWithThePreviewKeyboard() {
        // A saved edit for key "2" replaces that shortcut's default text in the menu.
        prefs().edit().putString(activity.getString(R.string._key_EditedShortcut_) + "2", "Saved").apply();
        open("shortcuts");
        List<View> shortcuts = rows(activity.shortcutsMenu);
        // The row tagged shortcuts-0 is last, so shortcut k sits at row index k-1 and shortcut 0
        // at index 9, the same index it has in Customization.shortcuts below.
        assertEquals(10, shortcuts.size());
        assertEquals("shortcuts-0", shortcuts.get(9).getTag());
        assertEquals("Hello!", text(shortcuts.get(0)));
        assertEquals("Saved", text(shortcuts.get(1)));
        LinearLayout container = activity.shortcutsMenu.findViewById(R.id.menu_rows_container);
        // Child 0 is the untagged instructions text, filled from the customization tags.
        assertEquals(Customization.getInstance(activity).tags.get("instructions"), ((TextView) container.getChildAt(0)).getText().toString());

        // Clicking the row focuses its EditText, and the preview keyboard then types into that
        // field.
        shortcuts.get(9).performClick();
        EditText zero = shortcuts.get(9).findViewById(R.id.one_row_left_text);
        assertTrue(zero.isFocused());
        // With the cursor at the start, "n" comes out capitalised; with "OK" already after the
        // cursor, typing "No " yields "No OK", and the preview then falls back to the lowercase
        // layout.
        zero.setSelection(0);
        CustomIME preview = activity.ime;
        Host.tap(preview, "n");
        Host.tap(preview, "o");
        Host.tap(preview, "space");
        assertEquals("No OK", zero.getText().toString());
        assertSame(preview.lowerCaseKeyboardView, preview.activeKeyboardView);

        // Delete removes the space before the cursor: "No OK" becomes "NoOK".
        Host.tap(preview, "delete");
        assertEquals("NoOK", zero.getText().toString());

        // Idling after the down on space runs the long press, which turns space into a trackpad:
        // moving to 95% of the width puts the cursor at the end (4), moving to 5% puts it at 0,
        // and the text is unchanged.
        float[] space = Host.point(preview, "space");
        Host.touch(preview, MotionEvent.ACTION_DOWN, space);
        Host.idle();
        Host.touch(preview, MotionEvent.ACTION_MOVE, new float[] {GfxUtils.screenWidth * 0.95f, space[1]});
        assertEquals(4, zero.getSelectionStart());
        Host.touch(preview, MotionEvent.ACTION_MOVE, new float[] {GfxUtils.screenWidth * 0.05f, space[1]});
        assertEquals(0, zero.getSelectionStart());
        Host.touch(preview, MotionEvent.ACTION_UP, space);
        assertEquals("NoOK", zero.getText().toString());
        // Lifting off saves the text under key "0", which Customization exposes as shortcuts[9].
        assertEquals("NoOK", prefs().getString(activity.getString(R.string._key_EditedShortcut_) + "0", null));
        assertEquals("NoOK", Customization.getInstance(activity).shortcuts[9]);

        // Deleting the whole selection empties the field, and with nothing typed the preview
        // switches to the uppercase layout.
        zero.setSelection(0, 4);
        Host.tap(preview, "delete");
        assertEquals("", zero.getText().toString());
        assertSame(preview.upperCaseKeyboardView, preview.activeKeyboardView);

    }

    @Test
    public void buttonStyleRebuildsThePreviewKeys() {
        // Row 1's icon is key_2_icon; clicking it stores template number 2 (row index plus one)
        // and redraws the preview keys with template_key_2_default.
        open("buttonStyle");
        List<View> styles = rows(activity.buttonStyleMenu);
        assertEquals(2, styles.size());
        assertEquals(R.drawable.key_2_icon,
                shadowOf(((ImageView) styles.get(1).findViewById(R.id.one_row_right_image)).getDrawable()).getCreatedFromResId());
        styles.get(1).performClick();
        assertEquals(2, prefs().getInt(activity.getString(R.string._key_SelectedKeyTemplateNumber_), 0));
        ImageView keyBackground = Host.firstLetterKey(activity.ime).findViewById(R.id.key_background);
        assertEquals(R.drawable.template_key_2_default, shadowOf(keyBackground.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fontRowsShowTheirTypefaceAndTheChoiceReachesThePreview() {
        // Each font row is drawn in its own typeface: row 0 "Thin" has weight 100 and hides the
        // right-hand image. Clicking row 4 stores index 4 as is, unlike the button style's plus
        // one, and the preview key label turns bold.
        open("font");
        List<View> fonts = rows(activity.fontMenu);
        assertEquals(12, fonts.size());
        assertEquals("Thin", text(fonts.get(0)));
        assertEquals(100, ((EditText) fonts.get(0).findViewById(R.id.one_row_left_text)).getTypeface().getWeight());
        assertEquals(View.INVISIBLE, fonts.get(0).findViewById(R.id.one_row_right_image).getVisibility());
        fonts.get(4).performClick();
        assertEquals(4, prefs().getInt(activity.getString(R.string._key_SelectedTypefaceIndex_), -1));
        assertTrue(firstKeyLabel().getTypeface().isBold());
    }

    @Test
    public void keySoundIsSavedAndPlayed() {
        // Choosing row 1 "Tock" stores the name sound2 and plays R.raw.sound2 on the activity's
        // MediaPlayer; setUp's media info is what lets it reach STARTED.
        open("keySound");
        List<View> sounds = rows(activity.keySoundMenu);
        assertEquals(2, sounds.size());
        assertEquals("Tock", text(sounds.get(1)));
        sounds.get(1).performClick();
        assertEquals("sound2", prefs().getString(activity.getString(R.string._key_SelectedSoundName_), null));
        assertEquals(R.raw.sound2, shadowOf(activity.mediaPlayer).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void fontNamesComeInFileOrder() {
        // The parser keeps file order, the same order the font menu showed above with Thin first,
        // so a stored index refers to the same name in both.
        String[] names = FontsXmlParser.getFontNamesFromFile(RuntimeEnvironment.getApplication(), "fonts.xml");
        assertEquals(12, names.length);
        assertEquals("Thin", names[0]);
        assertEquals("Regular", names[2]);
        assertEquals("Black Italic", names[11]);
    }

    // Rules the shortcut editing rests on.

    @Test
    public void deleteRemovesASelectionOrNothingAtTheStart() {
        // onDelete(1) on selection 1..4 of "Hello!" removes "ell", leaving "Ho!" with the cursor
        // at 1; with the cursor at 0 there is nothing before it, so the text stays.
        open("shortcuts");
        View row = rows(activity.shortcutsMenu).get(0);
        row.performClick();
        EditText hello = row.findViewById(R.id.one_row_left_text);
        hello.setSelection(1, 4);
        activity.shortcutsMenu.onDelete(1);
        assertEquals("Ho!", hello.getText().toString());
        assertEquals(1, hello.getSelectionStart());
        hello.setSelection(0);
        activity.shortcutsMenu.onDelete(1);
        assertEquals("Ho!", hello.getText().toString());
    }

    @Test
    public void savedEmptyShortcutOverridesTheTag() {
        // An empty string saved for key 3 still counts as an edit, so shortcuts[2] becomes ""
        // rather than the default, while shortcuts[3] (key 4) keeps its tag text.
        prefs().edit().putString(activity.getString(R.string._key_EditedShortcut_) + "3", "").apply();
        Customization customization = Customization.getInstance(activity);
        assertEquals("", customization.shortcuts[2]);
        assertEquals("On my way", customization.shortcuts[3]);
    }
}
