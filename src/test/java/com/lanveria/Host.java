package com.lanveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The host's part in tests: what the launcher and the system do for MainActivity and CustomIME. */
class Host {

    static void idle() {
        // Runs main-looper work due within one second on the looper's clock, so posted tasks and
        // animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts MainActivity as the launcher does and waits until the splash thread has built the menu. */
    static MainActivity startSettings() throws InterruptedException {
        return afterSplash(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Waits until the splash thread of the controller's activity has built the menu. */
    static MainActivity afterSplash(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity activity = controller.get();
        // Polls up to 100 x 50 ms of real time for the splash thread; it returns the activity even
        // if the menu is still null.
        for (int i = 0; i < 100 && activity.mainMenu == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        return activity;
    }

    /** Binds CustomIME to a focused EditText of another app, as the system does. */
    static EditText bind(CustomIME ime, String packageName, int inputType) {
        // The other activity gets window focus so its EditText can take focus.
        Activity other = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        EditText field = new EditText(other);
        field.setInputType(inputType);
        other.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        info.packageName = packageName;
        info.inputType = inputType;
        // Sets the service's private fields by name, so the IME's editor info and input connection
        // calls reach this field. The names must match the Android framework class.
        ReflectionHelpers.setField(ime, "mInputEditorInfo", info);
        ReflectionHelpers.setField(ime, "mStartedInputConnection", field.onCreateInputConnection(info));
        // false: a fresh start of input, not a restart.
        ime.onStartInputView(info, false);
        return field;
    }

    /** Makes the bound editor answer no extracted text, as some apps' editors do. */
    static void withoutExtractedText(CustomIME ime) {
        // Every other call passes through to the field's connection; only extracted text comes
        // back null.
        ReflectionHelpers.setField(ime, "mStartedInputConnection", new InputConnectionWrapper(ime.getCurrentInputConnection(), false) {
            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                return null;
            }
        });
    }

    /** Measures and lays out a view that no window lays out here, at the screen's width. */
    static void layout(View view) {
        // Exact width, unspecified height: the view takes the height it asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(GfxUtils.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    static CustomIME startKeyboard() {
        // Every media source reports 100 ms long and prepares with no delay, so the key-press
        // sound can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        CustomIME ime = Robolectric.setupService(CustomIME.class);
        // Setting up the service does not create the input view, so it is created and set here.
        ime.setInputView(ime.onCreateInputView());
        return ime;
    }

    /** The centre of the first visible key of the active keyboard whose type or label matches, in pixels. */
    static float[] point(CustomIME ime, String typeOrLabel) {
        Keyboard kb = ime.activeKeyboard;
        // Rows from lastBand on share the bottom band, and only the active last row is drawn
        // there.
        int lastBand = kb.numOfVisibleRows - 1;
        for (int r = 0; r < kb.rows.length; r++) {
            if (r >= lastBand && r != kb.activeLastRowIndex) {
                continue;
            }
            Keyboard.Key[] keys = kb.rows[r].keys;
            for (int k = 0; k < keys.length; k++) {
                if (typeOrLabel.equals(keys[k].type) || typeOrLabel.equals(keys[k].lowerCase)) {
                    int band = Math.min(r, lastBand);
                    // rowEndY and keyEndX hold cumulative fractions of the keyboard's height and
                    // width. For example, keyEndX 0.1 then 0.2 puts key 1's centre at 0.15 x
                    // screenWidth.
                    float top = band == 0 ? 0 : kb.rowEndY[band - 1];
                    float left = k == 0 ? 0 : kb.rowKeysEndX[r].keyEndX[k - 1];
                    return new float[] {(left + kb.rowKeysEndX[r].keyEndX[k]) / 2 * GfxUtils.screenWidth,
                            (top + kb.rowEndY[band]) / 2 * GfxUtils.screenHeight * CustomIME.KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO};
                }
            }
        }
        throw new AssertionError("no key " + typeOrLabel);
    }

    /** The lower-case view of the first letter key (row 1, key 0), as the keyboard drew it. */
    static View firstLetterKey(CustomIME ime) {
        // Keys serve as the tags of their views.
        return ime.lowerCaseKeyboardView.findViewWithTag(ime.languageKeyboard.rows[1].keys[0]);
    }

    static void touch(CustomIME ime, int action, float[] p) {
        long now = SystemClock.uptimeMillis();
        // Goes through doTouch on the container, not through view dispatch.
        ime.doTouch(ime.keyboardContainer, MotionEvent.obtain(now, now, action, p[0], p[1], 0));
    }

    static void tap(CustomIME ime, String typeOrLabel) {
        float[] p = point(ime, typeOrLabel);
        touch(ime, MotionEvent.ACTION_DOWN, p);
        touch(ime, MotionEvent.ACTION_UP, p);
    }
}
