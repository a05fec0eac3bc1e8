/*
 * Builds a popup row of extra key choices above a pressed keyboard key, and maps a horizontal
 * touch position back to one of those choices. The constructor creates a frame holding a stretched
 * background image and an empty horizontal row. updateViewForKey fills that row with one cell per
 * additional key, sizes it from the pressed key and the keys' size weights, centres it over the
 * key clamped to the screen, and records each cell's right edge. getKeyPosition reads those
 * recorded edges, so it relies on updateViewForKey having run with at least one key first.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdditionalKeyboardView {
    public static final String LOG_TAG = "AdditionalKeyboardView";

    public final static String ADDITIONAL_VIEW_TAG = "additionalViewTag";

    /**
     * Popup geometry in pixels, computed in updateViewForKey and kept between calls;
     * getKeyPosition also reads viewPosX.
     */
    private int viewPosX;
    private int viewPosY;
    private int viewWidth;
    private int viewHeight;

    private FrameLayout additionalView;
    /**
     * Right edge of each popup cell as a fraction of the screen width, ascending, with index i
     * matching additionalKeys[i]; rebuilt whenever keys are supplied.
     */
    float[] keyEndX;

    public AdditionalKeyboardView(Context context, Customization customization) {
        additionalView = createEmptyView(context, customization);
    }

    /**
     * The two children get ids because updateViewForKey finds them by id later instead of holding
     * references.
     */
    private FrameLayout createEmptyView(Context context, Customization customization) {

        FrameLayout additionalView = new FrameLayout(context);

        ImageView bgIv = new ImageView(context);
        bgIv.setId(R.id.additional_keyboard_background);
        FrameLayout.LayoutParams bgIvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bgIv.setLayoutParams(bgIvParams);
        bgIv.setScaleType(ImageView.ScaleType.FIT_XY);
        additionalView.addView(bgIv);

        LinearLayout view = new LinearLayout(context);
        view.setId(R.id.additional_keyboard_view);
        view.setOrientation(LinearLayout.HORIZONTAL);
        additionalView.addView(view);

        return additionalView;
    }

    /**
     * Restyles the background, rebuilds the cells and sets layout params with margins that place
     * the popup inside a container sized to the keyboard.
     */
    public void updateViewForKey(Context context, View pressedKeyView, Keyboard.Key[] additionalKeys, boolean isCapsOn, Customization customization) {

        if (additionalView == null) {
            additionalView = createEmptyView(context, customization);
        }
        ((ImageView) additionalView.findViewById(R.id.additional_keyboard_background)).setImageResource(customization.additionalKeysSpecialBgRes);
        ((ImageView) additionalView.findViewById(R.id.additional_keyboard_background)).setColorFilter(customization.specialColor, PorterDuff.Mode.SRC_IN);

        LinearLayout view = (LinearLayout) additionalView.findViewById(R.id.additional_keyboard_view);
        view.removeAllViews();

        // The position adds the parent's offset to the key's offset within it, so it is relative
        // to the pressed key's grandparent.
        int pressedKeyPosX = ((View)pressedKeyView.getParent()).getLeft() + pressedKeyView.getLeft();
        int pressedKeyPosY = ((View)pressedKeyView.getParent()).getTop() + pressedKeyView.getTop();

        int pressedKeyWidth = pressedKeyView.getWidth();
        int pressedKeyHeight = pressedKeyView.getHeight();

        // The cast requires the key's layout params to be margin params, otherwise a
        // ClassCastException is thrown.
        FrameLayout.MarginLayoutParams pressedKeyParams = (FrameLayout.MarginLayoutParams) pressedKeyView.getLayoutParams();

        if (additionalKeys != null && additionalKeys.length > 0) {
            int numOfAdditionalKeys = additionalKeys.length;
            keyEndX = new float[numOfAdditionalKeys];

            additionalView.setVisibility(View.VISIBLE);

            // Sums the size weights, e.g. sizes 1, 1 and 1.5 give 3.5, so the popup is 3.5
            // pressed-key widths wide.
            float rowSize = 0;
            for (int i = 0; i < numOfAdditionalKeys; i++) {
                rowSize += additionalKeys[i].size;
            }

            viewWidth = (int) (pressedKeyWidth * rowSize);
            viewHeight = pressedKeyHeight;
            // Example: key at x=100, width 80, rowSize 3 gives viewWidth 240 and viewPosX
            // 100+40-120=20. The left clamp runs first, so a popup wider than the screen ends with
            // the right clamp and a negative x.
            viewPosX = pressedKeyPosX + pressedKeyWidth / 2 - viewWidth / 2;
            if (viewPosX < 0) {
                viewPosX = 0;
            }
            if (viewPosX + viewWidth > GfxUtils.screenWidth) {
                viewPosX = GfxUtils.screenWidth - viewWidth;
            }
            // The popup sits exactly one key height above the pressed key.
            viewPosY = pressedKeyPosY - pressedKeyHeight;

            view.removeAllViews();
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            view.setVisibility(View.VISIBLE);

            // Example of the recorded edges with screen width 1000, viewPosX 20, key width 80 and
            // two keys of size 1: 0.02+0.08=0.1, then 0.1+0.08=0.18.
            for (int i = 0; i < numOfAdditionalKeys; i++) {

                // Each cell's width and weight both come from its size, so cells keep their
                // proportions if the row is stretched.
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams((int) (pressedKeyWidth * additionalKeys[i].size), pressedKeyHeight, additionalKeys[i].size);
                FrameLayout.LayoutParams bgIvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

                FrameLayout oneKeyContainer = new FrameLayout(context);

                ImageView bgIv = new ImageView(context);
                bgIv.setId(R.id.key_background);
                bgIv.setLayoutParams(bgIvParams);
                bgIv.setScaleType(ImageView.ScaleType.FIT_XY);
                bgIv.setImageResource(customization.keyHighlitedBgRes);
                // DST_IN keeps the drawable's own pixels and scales them by the colour's alpha, so
                // the colour acts as a transparency mask rather than a tint.
                bgIv.setColorFilter(customization.keyHighlitedBgColor, PorterDuff.Mode.DST_IN);
                oneKeyContainer.addView(bgIv);

                TextView oneKey = new TextView(context);
                oneKey.setId(R.id.key_foreground);
                oneKey.setLayoutParams(ivParams);
                if (isCapsOn) {
                    oneKey.setText(additionalKeys[i].upperCase);
                } else {
                    oneKey.setText(additionalKeys[i].lowerCase);
                }
                // Text size is 40% of the popup height, in raw pixels.
                oneKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * 0.4F);
                oneKey.setTextColor(customization.selectedTextColor);
                oneKey.setGravity(Gravity.CENTER);
                oneKeyContainer.addView(oneKey);

                // The cell carries its Keyboard.Key as tag, so a caller holding the cell can
                // recover which key it stands for.
                oneKeyContainer.setTag(additionalKeys[i]);
                oneKeyContainer.setLayoutParams(keyParams);
                view.addView(oneKeyContainer);

                // right edge of each key as a fraction of the screen width
                keyEndX[i] = (i == 0 ? viewPosX / (float) GfxUtils.screenWidth : keyEndX[i - 1]) + pressedKeyWidth * additionalKeys[i].size / (float) GfxUtils.screenWidth;
            }
        }

        // When additionalKeys is null or empty, this reuses the geometry from the previous call
        // and leaves visibility unchanged.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);

        // Right and bottom margins fill the rest of the screen width and of the keyboard height
        // (screen height times the ratio); the top and bottom margins also subtract the pressed
        // key's own vertical margins.
        params.setMargins(viewPosX, viewPosY - pressedKeyParams.topMargin - pressedKeyParams.bottomMargin,
                GfxUtils.screenWidth - viewPosX - viewWidth, (int) (GfxUtils.screenHeight * CustomIME.KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO) - viewPosY - viewHeight - pressedKeyParams.topMargin - pressedKeyParams.bottomMargin);
        additionalView.setLayoutParams(params);
    }

    /**
     * x is a fraction of screen width. Slot 0 gets the first index whose edge is at or beyond x;
     * slot 1 stays -1. With edges 0.1 and 0.18 and viewPosX/width 0.02, x=0.15 gives 1, while
     * x=0.01 and x=0.5 both give -1.
     */
    public int[] getKeyPosition(float x) {
        int[] selectedKeyPos = {-1, -1};
        for (int i = 0; i < keyEndX.length; i++) {
            if (x <= keyEndX[i]) {
                selectedKeyPos[0] = i;
                break;
            }
        }
        if (x < (float) viewPosX / (float) GfxUtils.screenWidth) selectedKeyPos[0] = -1;

        return selectedKeyPos;
    }

    public FrameLayout getView() {
        return additionalView;
    }
}
