/*
 * Drives the input method service as the system would: bind() starts the keyboard, attaches it to
 * a sentence-capitalised text field of another package and lays out its view. Tests then send
 * touch events at points that Host.point gives for named keys, and advance the main looper by the
 * long-click time so delayed long-press work runs between down and up. The last tests build an
 * additional-keys popup on its own, over a 32-by-50 pixel key in a full-width row, and check its
 * margins, its width and its mapping of touch x to popup key in pixels.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LongPressTest {

    /**
     * Text class with sentence caps, the flags a notes field would report.
     */
    private static final int PLAIN_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    private CustomIME ime;
    private EditText field;

    private void bind() {
        ime = Host.startKeyboard();
        field = Host.bind(ime, "com.example.notes", PLAIN_TEXT);
        // Laying out the input view gives keys positions and sizes for the touch coordinates
        // below.
        Host.layout(ime.inputView);
    }

    private static void holdLong() {
        // Advances the main looper clock by exactly the long-click delay, so callbacks posted with
        // that delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CustomIME.TIME_FOR_LONG_CLICK));
    }

    @Test
    public void holdingAKeyOffersItsExtraKeys() {
        bind();
        float[] e = Host.point(ime, "e");
        Host.touch(ime, MotionEvent.ACTION_DOWN, e);
        holdLong();
        // The popup for "e" holds three extra keys, É first; its topMargin is the pressed key's
        // row top minus one key height, so it sits one key above the key.
        assertEquals(View.VISIBLE, ime.additionalView.getVisibility());
        LinearLayout keys = ime.additionalView.findViewById(R.id.additional_keyboard_view);
        assertEquals(3, keys.getChildCount());
        assertEquals("É", ((TextView) keys.getChildAt(0).findViewById(R.id.key_foreground)).getText().toString());
        RelativeLayout.LayoutParams popup = (RelativeLayout.LayoutParams) ime.additionalView.getLayoutParams();
        View pressed = ime.activeKeyboardView.findViewWithTag(ime.languageKeyboard.rows[1].keys[2]);
        assertEquals(((View) pressed.getParent()).getTop() - pressed.getHeight(), popup.topMargin);

        // keyEndX holds popup key right edges as fractions of screen width, hence the multiply; x
        // midway between the ends of keys 0 and 1 lies on the second key, and y is one key height
        // up.
        float[] second = {(ime.additionalViewCreator.keyEndX[0] + ime.additionalViewCreator.keyEndX[1]) / 2 * GfxUtils.screenWidth,
                e[1] - pressed.getHeight()};
        Host.touch(ime, MotionEvent.ACTION_MOVE, second);
        Host.touch(ime, MotionEvent.ACTION_UP, second);
        // Releasing on the second extra key types È, hides the popup and resets the pressed key's
        // background to the default resource.
        assertEquals("È", field.getText().toString());
        assertEquals(View.GONE, ime.additionalView.getVisibility());
        ImageView pressedBackground = pressed.findViewById(R.id.key_background);
        assertEquals(ime.customization.keyDefaultBgRes, shadowOf(pressedBackground.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void holdingSpaceMovesTheCursor() {
        bind();
        field.setText("abcdefgh");
        field.setSelection(8);
        float[] space = Host.point(ime, "space");
        Host.touch(ime, MotionEvent.ACTION_DOWN, space);
        // After the long press the trackpad image shows and the cursor jumps from 8 to 4; moving
        // to 30% of the width gives 2, and moving to 95% gives 8, the end of the text, which is
        // never changed.
        holdLong();
        View trackpad = ime.activeKeyboardView.findViewById(R.id.space_key_imageview);
        assertEquals(View.VISIBLE, trackpad.getVisibility());
        assertEquals(4, field.getSelectionStart());
        Host.touch(ime, MotionEvent.ACTION_MOVE, new float[] {GfxUtils.screenWidth * 0.3f, space[1]});
        assertEquals(2, field.getSelectionStart());
        Host.touch(ime, MotionEvent.ACTION_MOVE, new float[] {GfxUtils.screenWidth * 0.95f, space[1]});
        Host.touch(ime, MotionEvent.ACTION_UP, new float[] {GfxUtils.screenWidth * 0.95f, space[1]});
        assertEquals(8, field.getSelectionStart());
        assertEquals(View.INVISIBLE, trackpad.getVisibility());
        assertEquals("abcdefgh", field.getText().toString());

        // In an editor that gives no extracted text the trackpad moves nothing and the keyboard stays up.
        Host.withoutExtractedText(ime);
        Host.touch(ime, MotionEvent.ACTION_DOWN, space);
        holdLong();
        Host.touch(ime, MotionEvent.ACTION_MOVE, new float[] {GfxUtils.screenWidth * 0.95f, space[1]});
        Host.touch(ime, MotionEvent.ACTION_UP, new float[] {GfxUtils.screenWidth * 0.95f, space[1]});
        assertEquals(View.INVISIBLE, trackpad.getVisibility());
    }

    @Test
    public void holdingANumberTypesItsShortcut() {
        bind();
        Context context = RuntimeEnvironment.getApplication();
        // Key 0 gets the saved text " and more" while key 3 keeps its default, so holding 3 then 0
        // types "See you soon and more".
        context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string._key_EditedShortcut_) + "0", " and more").apply();
        for (String number : new String[] {"3", "0"}) {
            float[] p = Host.point(ime, number);
            Host.touch(ime, MotionEvent.ACTION_DOWN, p);
            holdLong();
            Host.touch(ime, MotionEvent.ACTION_UP, p);
        }
        assertEquals("See you soon and more", field.getText().toString());

        // Pasted inside the text, the cursor lands right after the shortcut.
        field.setSelection(3);
        Host.touch(ime, MotionEvent.ACTION_DOWN, Host.point(ime, "0"));
        holdLong();
        Host.touch(ime, MotionEvent.ACTION_UP, Host.point(ime, "0"));
        assertEquals("See and more you soon and more", field.getText().toString());
        // 3 plus the nine characters of " and more" gives 12.
        assertEquals(12, field.getSelectionStart());
    }

    // Rules the popup rests on.

    private static float[] popupFor(AdditionalKeyboardView popup, int keyLeft, float... sizes) {
        // GfxUtils.init must run first because the row layout below reads GfxUtils.screenWidth.
        // Each popup key gets a size weight and the label "k" plus its index, and the result is
        // {leftMargin, topMargin, width}.
        Context context = RuntimeEnvironment.getApplication();
        GfxUtils.init(context);
        LinearLayout row = new LinearLayout(context);
        FrameLayout key = new FrameLayout(context);
        row.addView(key, new LinearLayout.LayoutParams(32, 50));
        row.layout(0, 50, GfxUtils.screenWidth, 100);
        key.layout(keyLeft, 0, keyLeft + 32, 50);
        Keyboard.Key[] keys = new Keyboard.Key[sizes.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new Keyboard().new Key();
            keys[i].size = sizes[i];
            keys[i].lowerCase = "k" + i;
        }
        popup.updateViewForKey(context, key, keys, false, Customization.getInstance(context));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popup.getView().getLayoutParams();
        return new float[] {params.leftMargin, params.topMargin, params.width};
    }

    @Test
    public void popupKeyPositions() {
        Context context = RuntimeEnvironment.getApplication();
        AdditionalKeyboardView popup = new AdditionalKeyboardView(context, Customization.getInstance(context));
        float[] placed = popupFor(popup, 100, 1, 1, 1);
        // Three size-1 keys are 3 × 32 = 96 wide, centred on the key centre 116, so left = 116 −
        // 48 = 68; top = row top 50 − key height 50 = 0.
        assertArrayEquals(new float[] {68, 0, 96}, placed, 0f);
        float w = GfxUtils.screenWidth;
        // getKeyPosition takes x as a fraction of screen width; the keys span 68–100, 100–132 and
        // 132–164, so 70, 110 and 160 map to 0, 1 and 2, while 60 and 170 fall outside and give
        // -1.
        assertEquals(-1, popup.getKeyPosition(60 / w)[0]);
        assertEquals(0, popup.getKeyPosition(70 / w)[0]);
        assertEquals(1, popup.getKeyPosition(110 / w)[0]);
        assertEquals(2, popup.getKeyPosition(160 / w)[0]);
        assertEquals(-1, popup.getKeyPosition(170 / w)[0]);
        assertEquals(-1, popup.getKeyPosition(160 / w)[1]);

        // A wide key in the middle: the row spans 52 to 180, with key ends at 84, 148 and 180.
        assertArrayEquals(new float[] {52, 0, 128}, popupFor(popup, 100, 1, 2, 1), 0f);
        // 140 falls in 84–148 and 175 in 148–180.
        assertEquals(1, popup.getKeyPosition(140 / w)[0]);
        assertEquals(2, popup.getKeyPosition(175 / w)[0]);
    }

    @Test
    public void popupStaysOnScreen() {
        Context context = RuntimeEnvironment.getApplication();
        AdditionalKeyboardView popup = new AdditionalKeyboardView(context, Customization.getInstance(context));
        // A key at 0 would put the popup at 16 − 48 = −32, so it is held at 0; a key at the right
        // edge would overflow, so the left margin is held at screenWidth − 96.
        assertEquals(0, popupFor(popup, 0, 1, 1, 1)[0], 0f);
        assertEquals(GfxUtils.screenWidth - 96, popupFor(popup, GfxUtils.screenWidth - 32, 1, 1, 1)[0], 0f);
    }
}
