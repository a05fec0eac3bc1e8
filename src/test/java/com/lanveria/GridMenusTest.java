/*
 * Robolectric tests of the settings grids for backgrounds and text colours. Each test starts
 * MainActivity through Host after setting the keyboard state MainActivityTest defines, then opens
 * a menu through processClick and idles so its grid is built and laid out. A choice is checked in
 * three places: the saved preference, the selection marks in the grid and the keyboard preview
 * owned by the activity. The last tests check the adapters directly: how rows and ad slots map to
 * positions, and the order of the colour palette.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanveria.adapters.BackgroundsAdapter;
import com.lanveria.adapters.ColorsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GridMenusTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The keyboard state is set before the activity starts, since the activity reads it while
        // starting.
        MainActivityTest.keyboardState(true, "com.lanveria/.CustomIME");
        activity = Host.startSettings();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    private static int visibility(View item) {
        return item.findViewById(R.id.selection_image).getVisibility();
    }

    @Test
    public void backgroundChoiceResetsStyleAndColourAndRebuildsThePreview() {
        prefs().edit().putInt(activity.getString(R.string._key_SelectedKeyTemplateNumber_), 2)
                .putInt(activity.getString(R.string._key_SelectedTextColor_), Color.RED).apply();
        // Opening and closing the text colour menu first leaves textColorMenu set, so the
        // background choice can be seen to drop it.
        activity.processClick("textColor");
        Host.idle();
        activity.processClick("done");
        Host.idle();
        activity.processClick("background");
        Host.idle();
        RecyclerView grid = activity.backgroundMenu.findViewById(R.id.menu_container);
        // The background menu has slid fully into view at x 0.
        assertEquals(0f, activity.backgroundMenu.getX(), 0f);
        // Four backgrounds fill one row, and the second child is the ad slot that follows it.
        assertEquals(2, grid.getChildCount());
        View row = grid.getChildAt(0);
        View[] items = {row.findViewById(R.id.item_1), row.findViewById(R.id.item_2), row.findViewById(R.id.item_3), row.findViewById(R.id.item_4)};
        assertEquals("background-4", items[3].getTag());
        // With no background saved, only the first item carries the selection mark.
        assertEquals(View.VISIBLE, visibility(items[0]));
        assertEquals(View.INVISIBLE, visibility(items[2]));
        View adSlot = grid.getChildAt(1);
        // The ad slot is hidden and takes no height.
        assertEquals(View.GONE, adSlot.getVisibility());
        assertEquals(0, adSlot.getHeight());

        // Items are numbered from 1: the third item stores 3 and clears the saved key style and
        // text colour.
        items[2].performClick();
        assertEquals(3, prefs().getInt(activity.getString(R.string._key_SelectedBackgroundNumber_), 0));
        assertTrue(!prefs().contains(activity.getString(R.string._key_SelectedKeyTemplateNumber_)));
        assertTrue(!prefs().contains(activity.getString(R.string._key_SelectedTextColor_)));
        // The text colour menu is dropped, so it is rebuilt from the reset colour next time.
        assertNull(activity.textColorMenu);
        assertEquals(View.VISIBLE, visibility(items[2]));
        assertEquals(View.INVISIBLE, visibility(items[0]));
        Customization customization = activity.ime.customization;
        assertEquals(3, customization.selectedBackground);
        // Preview settings return to background 3's own defaults: key template 1, its text colour
        // and its key colour.
        assertEquals(1, customization.selectedKeyTemplate);
        assertEquals(0xFFD8FFF4, customization.selectedTextColor);
        assertEquals(0xFF1F6B57, customization.keyDefaultBgColor);
        // The preview keyboard was redrawn, since its first letter key already shows the new
        // colour.
        TextView label = Host.firstLetterKey(activity.ime).findViewById(R.id.key_foreground);
        assertEquals(0xFFD8FFF4, label.getCurrentTextColor());
    }

    @Test
    public void textColourGridScrollsToTheChoiceAndTheNewChoiceReachesThePreview() {
        ArrayList<Integer> palette = new ColorsAdapter(activity).generateColors();
        // Entry 200 is saved so the grid must open scrolled to it.
        prefs().edit().putInt(activity.getString(R.string._key_SelectedTextColor_), palette.get(200)).apply();
        activity.processClick("textColor");
        Host.idle();
        RecyclerView grid = activity.textColorMenu.findViewById(R.id.menu_container);
        ColorsAdapter adapter = (ColorsAdapter) grid.getAdapter();
        // All 222 palette colours are items, and the saved colour is found again by value at index
        // 200.
        assertEquals(222, adapter.getItemCount());
        assertEquals(200, adapter.selectedItem);
        View selected = grid.getLayoutManager().findViewByPosition(200);
        assertEquals(View.VISIBLE, visibility(selected));
        // Rows hold six colours: 200 / 6 = 33 whole rows, so its row starts at 198 and runs to
        // 203, while 197 ends the row above.
        View rowStart = grid.getLayoutManager().findViewByPosition(198);
        assertEquals(rowStart.getTop(), grid.getLayoutManager().findViewByPosition(203).getTop());
        assertTrue(grid.getLayoutManager().findViewByPosition(197).getTop() < rowStart.getTop());

        // Clicking another item saves its colour, moves the selection mark and recolours the
        // preview's keys.
        rowStart.performClick();
        assertEquals((int) palette.get(198), prefs().getInt(activity.getString(R.string._key_SelectedTextColor_), 0));
        assertEquals(198, adapter.selectedItem);
        assertEquals(View.VISIBLE, visibility(rowStart));
        assertEquals(View.INVISIBLE, visibility(selected));
        TextView label = Host.firstLetterKey(activity.ime).findViewById(R.id.key_foreground);
        assertEquals((int) palette.get(198), label.getCurrentTextColor());
    }

    // Rules the grids rest on.

    @Test
    public void backgroundRowsAndAdSlots() {
        BackgroundsAdapter adapter = new BackgroundsAdapter(activity);
        // Four backgrounds fill one row; under four rows one ad slot follows.
        assertEquals(2, adapter.getItemCount());
        // Expected view types for positions 0 to 4: items, ad, items, items, ad.
        int[] types = {BackgroundsAdapter.VIEW_TYPE_ITEMS, BackgroundsAdapter.VIEW_TYPE_NATIVE_AD, BackgroundsAdapter.VIEW_TYPE_ITEMS,
                BackgroundsAdapter.VIEW_TYPE_ITEMS, BackgroundsAdapter.VIEW_TYPE_NATIVE_AD};
        // The background row each position shows, -1 marking an ad slot, which has no row; so
        // position 5 shows row 3.
        int[] rows = {0, -1, 1, 2, -1, 3, 4};
        for (int p = 0; p < rows.length; p++) {
            if (p < types.length) {
                assertEquals(types[p], adapter.getItemViewType(p));
            }
            if (rows[p] >= 0) {
                // getRealPosition is private, so it is called by reflection.
                int row = ReflectionHelpers.callInstanceMethod(adapter, "getRealPosition",
                        ReflectionHelpers.ClassParameter.from(int.class, p));
                assertEquals(rows[p], row);
            }
        }
    }

    @Test
    public void paletteOrder() {
        ArrayList<Integer> colors = new ColorsAdapter(RuntimeEnvironment.getApplication()).generateColors();
        // Six greys, then six shades for each of 36 hues in 10 degree steps: 6 + 36 × 6 = 222.
        assertEquals(222, colors.size());
        // The greys run from white at index 0 to black at index 5.
        assertEquals(Color.WHITE, (int) colors.get(0));
        assertEquals(Color.BLACK, (int) colors.get(5));
        // Each hue's shades start at index 6 + 6 × (hue / 10), with saturation 0.25 at full value
        // first.
        assertEquals(Color.HSVToColor(new float[] {0, 0.25f, 1}), (int) colors.get(6));
        // Index 9, hue 0 at full saturation and value, is pure red.
        assertEquals(Color.RED, (int) colors.get(9));
        // The last shade of a hue halves the value: index 11 for hue 0.
        assertEquals(Color.HSVToColor(new float[] {0, 1, 0.5f}), (int) colors.get(11));
        assertEquals(Color.HSVToColor(new float[] {10, 0.25f, 1}), (int) colors.get(12));
        // Index 221 closes the palette with hue 350 at value 0.5.
        assertEquals(Color.HSVToColor(new float[] {350, 1, 0.5f}), (int) colors.get(221));
    }
}
