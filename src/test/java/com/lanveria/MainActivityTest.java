/*
 * Covers the settings activity's start-up, setup dialogs, menu navigation and ad paths under
 * Robolectric. keyboardState fakes the system's list of enabled input methods and the secure
 * default-input-method setting, and each test sets it before the activity reads it. With this
 * keyboard enabled and default, launch shows the main menu and no dialog; not enabled gives the
 * first tutorial dialog, and enabled but not default gives the second. The static
 * MainActivity.isMainMenuActive carries menu state between activities and tests, so tests that
 * depend on it set or check it explicitly.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.customComponents.ListMenuView;
import com.lanveria.customComponents.MenuRow;
import com.lanveria.helpers.AdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Short component form that Settings.Secure.DEFAULT_INPUT_METHOD holds, matching the id of the
     * InputMethodInfo built below for this keyboard.
     */
    private static final String OUR_ID = "com.lanveria/.CustomIME";

    /** Sets what the system reports: our keyboard enabled or not, and the default input method. */
    static void keyboardState(boolean enabled, String defaultId) {
        Context app = RuntimeEnvironment.getApplication();
        // Arguments are package, service class, label and settings activity (none).
        InputMethodInfo ours = new InputMethodInfo("com.lanveria", "com.lanveria.CustomIME", "ours", null);
        InputMethodInfo other = new InputMethodInfo("com.example.ime", "com.example.ime.Ime", "other", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(enabled ? Arrays.asList(other, ours) : Collections.singletonList(other));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, defaultId);
    }

    private static String dialogText() {
        // Fails the test unless the newest dialog is still showing, then returns its tutorial
        // text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tutorial_text)).getText().toString();
    }

    @Test
    public void launchShowsTheSplashThenTheMainMenuAndThePreview() throws Exception {
        keyboardState(true, OUR_ID);
        // Only create runs, so the activity is still on the splash view, whose first content child
        // is its title text.
        Activity splash = Robolectric.buildActivity(MainActivity.class).create().get();
        TextView splashText = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Custom Keyboard", splashText.getText().toString());
        // Back on the splash of a fresh process leaves the app.
        MainActivity.isMainMenuActive = false;
        splash.onBackPressed();
        assertTrue(splash.isFinishing());

        // setup runs the full start sequence; Host.afterSplash hands back the activity once the
        // main menu is up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = Host.afterSplash(controller);
        LinearLayout rows = activity.mainMenu.findViewById(R.id.menu_rows_container);
        String tags = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getTag() != null) {
                tags += rows.getChildAt(i).getTag() + " ";
            }
        }
        // Seven tagged rows in this order; the trailing space comes from the concatenation.
        assertEquals("language shortcuts background buttonStyle textColor font keySound ", tags);
        ImageView shortcutsIcon = activity.mainMenu.findViewWithTag("shortcuts").findViewById(R.id.one_row_right_image);
        assertEquals(R.drawable.icon_numbers, shadowOf(shortcutsIcon.getDrawable()).getCreatedFromResId());
        assertEquals(0f, activity.mainMenu.getX(), 0f);
        // The main menu sits at x 0, and the title row is placed one row height above the top.
        assertEquals(-MenuRow.menuRowHeight, activity.menuTitleRowView.getY(), 0f);
        assertEquals(1, activity.keyboardPreviewContainer.getChildCount());
        assertTrue(activity.ime.keyboardContainer.getHeight() > 0);
        ViewGroup banner = activity.findViewById(R.id.bannerR);
        // The banner holds an ad view, and no dialog appears because the keyboard is enabled and
        // default.
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertNull(ShadowDialog.getLatestDialog());

        // A rotation recreates the activity, which sets up its menu and preview again.
        MainActivity rotated = Host.afterSplash(controller.recreate());
        assertEquals(0f, rotated.mainMenu.getX(), 0f);
        assertEquals(1, rotated.keyboardPreviewContainer.getChildCount());
    }

    @Test
    public void firstDialogLeadsToTheInputMethodSettings() throws Exception {
        keyboardState(false, "com.example.ime/.Ime");
        MainActivity activity = Host.startSettings();
        // Not enabled leads to the first dialog, whose text starts with the a_1_of_2 string, a
        // newline and the app name.
        assertTrue(dialogText().startsWith(activity.getString(R.string.tutorial_text_a_1_of_2) + "\nCustom Keyboard"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Take me there", ((TextView) dialog.findViewById(R.id.tutorial_button_text)).getText().toString());

        // The button starts input method settings for a result; once the keyboard is enabled but
        // not default, returning RESULT_OK shows the b dialog instead.
        dialog.findViewById(R.id.tutorial_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, settings.intent.getAction());

        keyboardState(true, "com.example.ime/.Ime");
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(dialogText().startsWith(activity.getString(R.string.tutorial_text_b_1_of_2)));
    }

    @Test
    public void secondDialogOpensThePickerAndCloses() throws Exception {
        keyboardState(true, "com.example.ime/.Ime");
        MainActivity activity = Host.startSettings();
        assertTrue(dialogText().startsWith(activity.getString(R.string.tutorial_text_b_1_of_2)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tutorial_button).performClick();
        // The second dialog's button shows no toast, and its close button dismisses it.
        assertNull(ShadowToast.getLatestToast());
        dialog.findViewById(R.id.tutorial_close_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputMethodChangeChecksAgain() throws Exception {
        keyboardState(true, "com.example.ime/.Ime");
        MainActivity activity = Host.startSettings();
        Dialog second = ShadowDialog.getLatestDialog();
        // After the default switches to ours, the input-method-changed broadcast makes the
        // activity check again and dismiss the second dialog; only that one dialog was ever shown.
        keyboardState(true, OUR_ID);
        activity.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        Host.idle();
        assertFalse(second.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backFromASubmenuRebuildsTheMainMenuAndBackAgainFinishes() throws Exception {
        keyboardState(true, OUR_ID);
        MainActivity activity = Host.startSettings();
        ListMenuView firstMainMenu = activity.mainMenu;
        // Opening font moves its menu to x 0 and clears the static flag; done builds a new main
        // menu object at 0, moves the font menu to −screenWidth and sets the flag, after which
        // back finishes the activity.
        activity.processClick("font");
        Host.idle();
        assertEquals(0f, activity.fontMenu.getX(), 0f);
        assertFalse(MainActivity.isMainMenuActive);

        activity.processClick("done");
        Host.idle();
        assertTrue(MainActivity.isMainMenuActive);
        assertNotSame(firstMainMenu, activity.mainMenu);
        assertEquals(0f, activity.mainMenu.getX() , 0f);
        assertEquals(-GfxUtils.screenWidth, activity.fontMenu.getX(), 0f);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsRunTheirPathsAndShowNothing() throws Exception {
        keyboardState(false, "com.example.ime/.Ime");
        MainActivity activity = Host.startSettings();
        AdHelper ads = AdHelper.getInstance(activity);
        // In this environment no ad shows: the start interstitial and both named actions return
        // false, and two action ads are registered, read from the private field by reflection.
        assertFalse(ads.showStartInterstitial());
        assertEquals(2, ((java.util.List<?>) ReflectionHelpers.getField(ads, "actionsAd")).size());
        assertFalse(ads.showInterstitalForActionName("TakeMeThere"));
        assertFalse(ads.showInterstitalForActionName("IzlazSettings"));
        assertTrue(ads.getNativeAds().isEmpty());
        assertFalse(AdHelper.nativeAdsLoaded);
        assertFalse(AdHelper.isVideoReady());
        assertFalse(AdHelper.isInterstitialDisplayed);
        // Native ads that arrive before the background grid is built are kept for it.
        activity.nativeListen();
        assertTrue(activity.nativeAdsAvailable);
    }

    @Test
    public void ourKeyboardEnabledAndDefault() {
        Context context = RuntimeEnvironment.getApplication();
        keyboardState(false, "com.example.ime/.Ime");
        // Enabled needs ours in the enabled list; enabled-and-default also needs the default id to
        // be ours.
        assertFalse(MainActivity.isOurKeyboardEnabled(context));
        assertFalse(MainActivity.isOurKeyboardEnabledAndDefault(context));
        keyboardState(true, "com.example.ime/.Ime");
        assertTrue(MainActivity.isOurKeyboardEnabled(context));
        assertFalse(MainActivity.isOurKeyboardEnabledAndDefault(context));
        keyboardState(true, OUR_ID);
        assertTrue(MainActivity.isOurKeyboardEnabledAndDefault(context));
        // A default that is not among the enabled methods does not count.
        keyboardState(false, OUR_ID);
        assertFalse(MainActivity.isOurKeyboardEnabledAndDefault(context));
    }
}
