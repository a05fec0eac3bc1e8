/*
 * Robolectric tests of the emoji panel. They bind the keyboard to a field, open the panel through
 * the emo key and drive it with touches at pixel points worked out from the grid cell recorded in
 * emosMap for each emoji. Cell size is one fifth of the scroll view's height, so every point
 * depends on the panel having been laid out first. Shared static state, the frequency map in
 * FrequentlyUsedEmojis, carries counts from taps into saved preferences and back into the first
 * group. The last tests check the static helpers the panel rests on: emoji strings, hit testing
 * and the ranking of top emoji.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.adapters.EmoAdapter;
import com.lanveria.helpers.FrequentlyUsedEmojis;
import com.lanveria.models.EmoKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    private static final String GRINNING = "\uD83D\uDE00";
    private static final String BEAMING = "\uD83D\uDE01";

    private CustomIME ime;
    private EditText field;

    /** Binds the keyboard, opens the emoji panel and waits until every group is drawn. */
    private void openPanel() throws InterruptedException {
        ime = Host.startKeyboard();
        field = Host.bind(ime, "com.example.notes", InputType.TYPE_CLASS_TEXT);
        Host.tap(ime, "emo");
        ImageView[] groups = ime.emoViewCreator.imageViewForGroup;
        // Polls for about five seconds at most, idling the main looper each time so posted work
        // runs, until the last group's image view has been set.
        for (int i = 0; i < 100 && groups[groups.length - 1] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Nothing lays out the input view in a test, so without this the scroll view's height, and
        // so every cell size, stays 0.
        Host.layout(ime.inputView);
    }

    private float[] at(String emoji) {
        float field = fieldPixels();
        for (Map.Entry<Point, String> entry : ime.emoViewCreator.emosMap.entrySet()) {
            if (entry.getValue().equals(emoji)) {
                // The centre of the cell: column and row plus a half, times the cell size, less
                // the horizontal scroll; with 40 px cells and no scroll, cell (3, 1) gives (140,
                // 60).
                return new float[] {(entry.getKey().x + 0.5f) * field - ime.emoHsv.getScrollX(), (entry.getKey().y + 0.5f) * field};
            }
        }
        throw new AssertionError("not drawn: " + emoji);
    }

    /** Presses and releases on the same emoji, without scrolling. */
    private void tapEmoji(String emoji) {
        float[] p = at(emoji);
        emoTouch(MotionEvent.ACTION_DOWN, p);
        emoTouch(MotionEvent.ACTION_UP, p);
    }

    private float fieldPixels() {
        // Integer division: a 203 px height gives 40 px cells.
        return ime.emoHsv.getHeight() / 5;
    }

    private void emoTouch(int action, float[] p) {
        long now = SystemClock.uptimeMillis();
        ime.emoHsv.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0));
    }

    @Test
    public void emojiKeyOpensAndClosesThePanel() throws Exception {
        openPanel();
        assertEquals(View.VISIBLE, ime.emoView.getVisibility());
        ImageView emoKeyBackground = ime.emoKey.findViewById(R.id.key_background);
        // While the panel is open the emo key draws the emo background resource; a second tap
        // hides the panel.
        assertEquals(ime.customization.keyEmoBgRes, shadowOf(emoKeyBackground.getDrawable()).getCreatedFromResId());
        Host.tap(ime, "emo");
        assertEquals(View.GONE, ime.emoView.getVisibility());
        Host.tap(ime, "emo");
        Host.tap(ime, "layout");
        assertEquals(View.GONE, ime.emoView.getVisibility());
        // Switching layout with the panel open closes it and restores the default key background.
        assertEquals(ime.languageKeyboard, ime.activeKeyboard);
        assertEquals(ime.customization.keyDefaultBgRes, shadowOf(emoKeyBackground.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapCommitsAnEmojiAndAScrollDoesNot() throws Exception {
        openPanel();
        tapEmoji(GRINNING);
        assertEquals(GRINNING, field.getText().toString());
        // One tap adds one to the emoji's count in the shared frequency map.
        assertEquals(1, (int) FrequentlyUsedEmojis.frequentlyUsedEmosMap.get(GRINNING));

        float[] beaming = at(BEAMING);
        emoTouch(MotionEvent.ACTION_DOWN, beaming);
        // Scrolling three cells between down and up turns the gesture into a scroll, so nothing is
        // committed even though up lands on the same screen point.
        ime.emoHsv.scrollTo(3 * (int) fieldPixels(), 0);
        emoTouch(MotionEvent.ACTION_UP, beaming);
        assertEquals(GRINNING, field.getText().toString());
    }

    @Test
    public void deleteAreaDeletesAndRepeatsWhileHeld() throws Exception {
        openPanel();
        field.setText("abcd" + GRINNING);
        field.setSelection(field.length());
        ImageView delete = ime.emoDeleteKeyIV;
        // The vertical centre is taken from getBottom, so the delete image is assumed to start at
        // the top of the panel.
        float[] p = {delete.getX() + delete.getWidth() / 2f, delete.getBottom() / 2f};
        emoTouch(MotionEvent.ACTION_DOWN, p);
        assertEquals("abcd", field.getText().toString());
        // Down deletes the emoji's two chars at once; after 200 ms held a repeat has removed one
        // more char, and each further DELETE_PERIOD removes another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("abc", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CustomIME.DELETE_PERIOD));
        assertEquals("ab", field.getText().toString());
        emoTouch(MotionEvent.ACTION_UP, p);
        // After release a second of idling deletes nothing more, so the repeat stops on up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ab", field.getText().toString());
    }

    @Test
    public void frequentlyUsedCountsAreSavedAndRedrawn() throws Exception {
        openPanel();
        tapEmoji(GRINNING);
        // Hiding the window writes each count under the prefix plus the emoji string, which is
        // read back here.
        ime.onWindowHidden();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        String prefix = context.getString(R.string._key_StringUsedTimes_);
        assertEquals(1, prefs.getInt(prefix + GRINNING, 0));

        prefs.edit().putInt(prefix + BEAMING, 99).apply();
        ime.onShowInputRequested(0, false);
        // Showing input again reloads counts; at 99 BEAMING ranks first and takes cell (0, 1), the
        // first column under the title row.
        assertEquals(BEAMING, ime.emoViewCreator.getClickedEmoString(0.5f * fieldPixels(), 1.5f * fieldPixels()));

        // A list grown past the group's columns keeps off the next group: Smileys starts at column 3.
        for (int codePoint = 0x1F610; codePoint < 0x1F61C; codePoint++) {
            prefs.edit().putInt(prefix + new String(Character.toChars(codePoint)), 2).apply();
        }
        ime.onShowInputRequested(0, false);
        // Cell (3, 1) still holds GRINNING: twelve more frequent emoji did not spill into the
        // Smileys columns.
        assertEquals(GRINNING, ime.emoViewCreator.getClickedEmoString(3.5f * fieldPixels(), 1.5f * fieldPixels()));
    }

    @Test
    public void emoAdapterShowsEachString() {
        Context context = RuntimeEnvironment.getApplication();
        EmoAdapter adapter = new EmoAdapter(context);
        // An empty string still counts as an item, so three are reported.
        adapter.setEmos(new String[] {GRINNING, "", BEAMING});
        assertEquals(3, adapter.getCount());
        FrameLayout parent = new FrameLayout(context);
        assertEquals(BEAMING, ((TextView) adapter.getView(2, null, parent)).getText().toString());
        assertEquals(GRINNING, ((TextView) adapter.getView(0, null, parent)).getText().toString());
    }

    // Rules the panel rests on.

    private static EmoKeyboard.Emo emo(String hex1, String hex2) {
        // Emo is an inner class, so it needs an enclosing EmoKeyboard instance.
        EmoKeyboard.Emo emo = new EmoKeyboard().new Emo();
        emo.hex1 = hex1;
        emo.hex2 = hex2;
        return emo;
    }

    @Test
    public void emojiStrings() {
        assertEquals(GRINNING, EmoViewCreator.getEmojiString("Smileys", emo("1F600", "")));
        // In the Square Button group both code points are joined, giving the digit followed by the
        // combining keycap.
        assertEquals("1\u20E3", EmoViewCreator.getEmojiString("Square Button", emo("31", "20E3")));
        // The same pair under Smileys yields an empty string.
        assertEquals("", EmoViewCreator.getEmojiString("Smileys", emo("31", "20E3")));
    }

    @Test
    public void clickedEmojiOnTheTitleRowAndOnAGap() throws Exception {
        openPanel();
        float field = fieldPixels();
        // Cell (0, 0) is on the title row and holds no emoji.
        assertEquals("", ime.emoViewCreator.getClickedEmoString(0.5f * field, 0.5f * field));
        // The first column of every group after Frequently Used is left empty.
        float[] grinning = at(GRINNING);
        // One cell to the left of GRINNING is the empty first column of its group.
        assertEquals("", ime.emoViewCreator.getClickedEmoString(grinning[0] - field, grinning[1]));
        assertEquals(GRINNING, ime.emoViewCreator.getClickedEmoString(grinning[0], grinning[1]));
    }

    @Test
    public void topEmojiAreOrderedAndPadded() {
        // The map is static and outlives earlier tests, so it is cleared first.
        FrequentlyUsedEmojis.frequentlyUsedEmosMap.clear();
        FrequentlyUsedEmojis.frequentlyUsedEmosMap.put(GRINNING, 3);
        FrequentlyUsedEmojis.frequentlyUsedEmosMap.put(BEAMING, 7);
        String[] top = FrequentlyUsedEmojis.getInstance().getTopEmos();
        // Thirty-two slots ordered by count, highest first (7 before 3); unused slots are empty
        // strings.
        assertEquals(32, top.length);
        assertEquals(BEAMING, top[0]);
        assertEquals(GRINNING, top[1]);
        assertEquals("", top[31]);
    }
}
