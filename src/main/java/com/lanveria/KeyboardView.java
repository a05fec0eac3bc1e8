/*
 * Turns a Keyboard model into two Android view trees, one with upper-case labels and one with
 * lower-case labels; they differ only in the text of character keys. The constructor flips the
 * keyboard's caps flag before each createView call, because createView reads that flag to pick
 * labels. createView stacks one horizontal row per Keyboard row. Rows from the last visible slot
 * onward are layered inside one FrameLayout, so only the active last row shows. Each key view is
 * tagged with its Key object and each row with its index.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

 public class KeyboardView {
    public final static String LOG_TAG = "KeyboardView";

    Keyboard keyboard;

    LinearLayout lowerCaseKeyboardView;
    LinearLayout upperCaseKeyboardView;

     /**
      * Filled by createView for both views, so each emo key appears twice, once per case. The
      * constructor creates the empty list before either view is built.
      */
     public ArrayList<View> emoKeys;

    public KeyboardView(Context context, Keyboard keyboard
            , Customization customization) {

        // Runs before createView, which reads GfxUtils.screenHeight to size the key labels.
        GfxUtils.init(context);

        emoKeys = new ArrayList<>();

        this.keyboard = keyboard;

        // Caps is set true, then false, around the two builds, so the keyboard is left with caps
        // off afterwards. Swapping these steps would swap which view gets which labels.
        keyboard.setCaps(true);
        upperCaseKeyboardView = createView(context, customization);

        keyboard.setCaps(false);
        lowerCaseKeyboardView = createView(context, customization);
    }

    private LinearLayout createView(Context context, Customization customization) {

        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout keyboardView = new LinearLayout(context);

        keyboardView.setLayoutParams(parentLayoutParams);
        keyboardView.setOrientation(LinearLayout.VERTICAL);
        keyboardView.setBackgroundResource(customization.backgroundRes);

        // Used for text size only; row heights in the view come from layout weights, not from this
        // value.
        float keyboardHeight = GfxUtils.screenHeight * CustomIME.KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO;

        // Example: with a keyboardHeight of 800 px and 5 visible rows, rowHeight is 160 px, and
        // key labels get 0.4 of that, 64 px.
        float rowHeight = keyboardHeight / keyboard.numOfVisibleRows;

        // Add keys
        int numOfRows = keyboard.rows.length;

        FrameLayout lastRow = null;

        for (int i = 0; i < numOfRows; i++) {
            // Height 0 with weight 1 in the vertical parent makes all rows share the height
            // equally. The last-row FrameLayout later reuses these params, so it also takes one
            // equal share.
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);

            LinearLayout oneRow = new LinearLayout(context);
            oneRow.setLayoutParams(rowLayoutParams);

            oneRow.setOrientation(LinearLayout.HORIZONTAL);
            oneRow.setTag(i);

            // Rows before the last visible slot are always shown; from that slot on, only
            // activeLastRowIndex is shown. Example: with 6 rows, numOfVisibleRows 5 and
            // activeLastRowIndex 4, rows 0 to 4 are VISIBLE and row 5 is GONE.
            if(i < keyboard.numOfVisibleRows - 1 || i == keyboard.activeLastRowIndex) {
                oneRow.setVisibility(View.VISIBLE);
            } else
                oneRow.setVisibility(View.GONE);

            // Add row keys
            int numOfKeys = keyboard.rows[i].keys.length;

            for (int j = 0; j < numOfKeys; j++) {

                // Width 0 with the key's size as weight makes key widths proportional within the
                // row. Keyboard derives its x boundaries from the same sizes.
                LinearLayout.LayoutParams keyLayoutParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT,
                        keyboard.rows[i].keys[j].size);

                FrameLayout.LayoutParams keyBgIvLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                FrameLayout.LayoutParams keyFgIvLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);

                FrameLayout oneKeyContainer;

                oneKeyContainer = new FrameLayout(context);

                String keyType = keyboard.rows[i].keys[j].type;

                ImageView oneKeyBgIV;
                oneKeyBgIV = new ImageView(context);
                oneKeyBgIV.setId(R.id.key_background);
                oneKeyBgIV.setLayoutParams(keyBgIvLayoutParams);
                oneKeyBgIV.setScaleType(ImageView.ScaleType.FIT_XY);
                oneKeyBgIV.setImageResource(customization.keyDefaultBgRes);

                // MULTIPLY tints the default background image with the customization colour.
                oneKeyBgIV.setColorFilter(customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
                oneKeyContainer.addView(oneKeyBgIV);


                // Type checks ignore case, and a null type would throw here. Number and key types
                // get a text label; every other type gets an icon.
                if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_NUMBER) ||
                        keyType.equalsIgnoreCase(Keyboard.Key.TYPE_KEY)) {

                    TextView oneKeyTV;
                    oneKeyTV = new TextView(context);
                    oneKeyTV.setId(R.id.key_foreground);
                    oneKeyTV.setLayoutParams(keyFgIvLayoutParams);

                    if(keyboard.isCapsOn()) {
                        oneKeyTV.setText(keyboard.rows[i].keys[j].upperCase);
                    } else {
                        oneKeyTV.setText(keyboard.rows[i].keys[j].lowerCase);
                    }

                    oneKeyTV.setTypeface(customization.selectedTypeface);

                    oneKeyTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight * 0.4f);
                    oneKeyTV.setTextColor(customization.selectedTextColor);
                    oneKeyTV.setGravity(Gravity.CENTER);

                    oneKeyContainer.addView(oneKeyTV);

                } else {
                    ImageView oneKeyIV;
                    oneKeyIV = new ImageView(context);
                    oneKeyIV.setId(R.id.key_foreground);
                    oneKeyIV.setLayoutParams(keyFgIvLayoutParams);

                    // SRC_IN recolours the icon shape with the text colour, so icons match the
                    // labels.
                    oneKeyIV.setColorFilter(customization.selectedTextColor, PorterDuff.Mode.SRC_IN);

                    if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_CAPS)) {
                        // Replaces the key_foreground id, so the caps icon can be found by its own
                        // id.
                        oneKeyIV.setId(R.id.caps_key_imageview);
                        oneKeyIV.setImageResource(R.drawable.symbol_case_first);
                    } else if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_DELETE)) {
                        oneKeyIV.setImageResource(R.drawable.symbol_delete);
                    } else if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_LAYOUT)) {
                        oneKeyIV.setImageResource(R.drawable.symbol_symbols);
                    } else if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_EMO)) {
                        // Clears the tint set above, so the emoticon image keeps its own colours.
                        oneKeyIV.setColorFilter(null);
                        oneKeyIV.setImageResource(R.drawable.symbol_emoticons);
                        emoKeys.add(oneKeyContainer);
                    } else if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_KEYBOARD)) {
                        oneKeyIV.setImageResource(R.drawable.symbol_next);
                    } else if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_SPACE)) {
                        oneKeyIV.setImageResource(R.drawable.symbol_space);
                    } else if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_DONE)) {
                        oneKeyIV.setImageResource(R.drawable.symbol_return);
                    }

                    // A type with no branch above, such as empty, still gets an ImageView, but
                    // with no image.
                    oneKeyContainer.addView(oneKeyIV);
                }

                oneKeyContainer.setLayoutParams(keyLayoutParams);

                // The Key tag lets a touched view be mapped back to its model key.
                oneKeyContainer.setTag(keyboard.rows[i].keys[j]);

                if(keyType.equalsIgnoreCase(Keyboard.Key.TYPE_EMPTY)) {
                    // INVISIBLE rather than GONE, so an empty key still takes its share of the row
                    // width.
                    oneKeyContainer.setVisibility(View.INVISIBLE);
                }

                oneRow.addView(oneKeyContainer);
            }

            // Rows before the last visible slot go straight into the vertical layout; every later
            // row goes into the shared lastRow frame.
            if(i < keyboard.numOfVisibleRows - 1)
                keyboardView.addView(oneRow);
            else {

                if(lastRow == null) {
                    // Created once, on the first row that reaches the last slot, and shared by all
                    // later rows.
                    lastRow = new FrameLayout(context);

                    lastRow.setLayoutParams(rowLayoutParams);

                    lastRow.setId(R.id.last_row);

                    ImageView additionalSpaceKeyIV;
                    additionalSpaceKeyIV = new ImageView(context);
                    additionalSpaceKeyIV.setId(R.id.space_key_imageview);

                    additionalSpaceKeyIV.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    additionalSpaceKeyIV.setBackgroundResource(R.drawable.template_trackpad_bgd);
                    additionalSpaceKeyIV.setColorFilter(customization.selectedTextColor, PorterDuff.Mode.SRC_IN);
                    additionalSpaceKeyIV.setScaleType(ImageView.ScaleType.FIT_XY);
                    additionalSpaceKeyIV.setImageResource(R.drawable.symbol_trackpad);
                    // Starts hidden. As the frame's first child, it is drawn beneath the rows
                    // added after it.
                    additionalSpaceKeyIV.setVisibility(View.INVISIBLE);
                    lastRow.addView(additionalSpaceKeyIV);
                }

                // MATCH_PARENT makes each row fill the frame, so the alternative last rows overlap
                // and their visibility decides which one is seen.
                oneRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                lastRow.addView(oneRow);

            }
        }

        // Added after the loop, so the frame sits below all directly added rows.
        keyboardView.addView(lastRow);

        return keyboardView;
    }

    public LinearLayout getLowerCaseKeyboardView() {
        return lowerCaseKeyboardView;
    }

    public LinearLayout getUpperCaseKeyboardView() {
        return upperCaseKeyboardView;
    }
}
