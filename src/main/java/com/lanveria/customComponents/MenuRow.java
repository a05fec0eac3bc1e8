/*
 * Describes one menu row and builds its view. The static init derives shared row sizes, paddings,
 * text sizes and background bitmaps from the screen size. It must run before getOneMenuRow, which
 * reads those static values. getOneMenuRow inflates a row layout, picks its background from the
 * flags, makes the left text editable only for "shortcuts-" tags, and fills the right-hand icon
 * according to the tag. setBackground is shared with the list view to swap pressed and released
 * backgrounds.
 */
package com.lanveria.customComponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanveria.GfxUtils;
import com.lanveria.R;

import java.lang.reflect.Method;

public class MenuRow {

    public static final String LOG_TAG = "MenuRow";

    /**
     * Row height is the screen height divided by this, e.g. 1920 / 11 = 174 px.
     */
    public static final int MENU_ROWS_PER_SCREEN = 11;
    /**
     * Built once by init and shared by every row view; they stay null until init runs.
     */
    public static Bitmap menuPressedRowBitmap, menuReleasedRowBitmap, mainMenuRowBitmap, titleRowEmptyBitmap;
    public static int menuRowHeight, leftPadding, rightPaddingSmaller, rightPaddingLarger, leftTextSize, rightTextSize, fontColor;
    public static int menuRowWidth;

    /**
     * Copied onto the row view as its tag. Exact values choose the icon style, and the
     * "shortcuts-" prefix makes the row editable.
     */
    public String tag;
    public String leftText;
    public String rightText;
    public int rightImageResId; 
    public int rightImageColor;
    public boolean isTitleRow;
    public boolean isMainMenu;
    public boolean isSelected;
    public Typeface typeface;

    public MenuRow() {
        tag = "";
        leftText = "";
        rightText = "";
        rightImageResId = 0;
        rightImageColor = 0;
        isTitleRow = false;
        isMainMenu = false;
        isSelected = false;
        typeface = null;
    }

    /**
     * Integer arithmetic throughout. With a 1920 px screen, rows are 174 px; left padding is 29,
     * right padding is 43 or 87, and text sizes are 69 and 116.
     */
    public static void init(Resources res) {
        menuRowWidth = GfxUtils.screenWidth - 2 * res.getDimensionPixelSize(R.dimen.menu_horizontal_margin);
        menuRowHeight = GfxUtils.screenHeight / MENU_ROWS_PER_SCREEN;
        leftPadding = menuRowHeight / 6;
        rightPaddingSmaller = menuRowHeight / 4;
        rightPaddingLarger = menuRowHeight / 2;
        leftTextSize = menuRowHeight * 2 / 5;
        rightTextSize = menuRowHeight * 2 / 3;


        // Each background is merged by GfxUtils from three drawables at full row size; main-menu
        // and released rows differ only in the third drawable.
        mainMenuRowBitmap = GfxUtils.mergeRowBitmaps(res, menuRowWidth, menuRowHeight, R.drawable.tab_1, R.drawable.tab_2, R.drawable.tab_4);
        menuReleasedRowBitmap = GfxUtils.mergeRowBitmaps(res, menuRowWidth, menuRowHeight, R.drawable.tab_1, R.drawable.tab_2, R.drawable.tab_3);
        menuPressedRowBitmap = GfxUtils.mergeRowBitmaps(res, menuRowWidth, menuRowHeight, R.drawable.tab_selected_1, R.drawable.tab_selected_2, R.drawable.tab_selected_3);
        // Title rows get a fully transparent bitmap of row size, so they keep the row dimensions
        // without drawing a tab.
        titleRowEmptyBitmap = Bitmap.createBitmap(menuRowWidth, menuRowHeight, Bitmap.Config.ARGB_8888);
        titleRowEmptyBitmap.eraseColor(Color.TRANSPARENT);
        fontColor = res.getColor(R.color.menuFontColor);
    }

    public static void setBackground(Resources res, View v, Bitmap bitmap) {

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(new BitmapDrawable(res, bitmap));

        } else {
            v.setBackground(new BitmapDrawable(res, bitmap));
        }
    }

    /**
     * Inflated without a parent, so layout params are set explicitly from the bitmap size.
     */
    public View getOneMenuRow(LayoutInflater inflater, Resources res) {
        View oneRow = inflater.inflate(R.layout.layout_one_menu_row, null, false);
        oneRow.setTag(tag);

        Bitmap bitmap;
        // Checks run in order: isMainMenu beats isSelected, which beats isTitleRow.
        if (isMainMenu) {
            bitmap = mainMenuRowBitmap;
        } else if (isSelected) {
            bitmap = menuPressedRowBitmap;
        } else if (isTitleRow) {
            bitmap = titleRowEmptyBitmap;
        } else
        {
            bitmap = menuReleasedRowBitmap;
        }

        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        oneRow.setLayoutParams(rowParams);
        setBackground(res, oneRow, bitmap);

        EditText rowEt = (EditText) oneRow.findViewById(R.id.one_row_left_text);
        // Shortcut fields take focus and clicks but do not open the system soft keyboard on focus.
        // From API 21 the public method is used; before that it is called by reflection and any
        // failure is ignored.
        if (tag.startsWith("shortcuts-")) {
            rowEt.setEnabled(true);
            rowEt.setClickable(true);
            rowEt.setLongClickable(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rowEt.setShowSoftInputOnFocus(false);
            } else {

                try {
                    final Method method = EditText.class.getMethod(
                            "setShowSoftInputOnFocus",
                            new Class[]{boolean.class});
                    method.setAccessible(true);
                    method.invoke(rowEt, false);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            rowEt.setEnabled(false);
        }
        rowEt.setText(leftText);
        rowEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
        rowEt.setTextColor(fontColor);

        rowEt.setPadding(leftPadding, rowEt.getPaddingTop(), rowEt.getPaddingRight(), rowEt.getPaddingBottom());

        ImageView rowIv = (ImageView) oneRow.findViewById(R.id.one_row_right_image);

        // Tags are matched without case. Each branch fills the square icon differently: a masked
        // image, a resource on an empty frame, a tinted mask, or a drawn letter.
        if ("background".equalsIgnoreCase(tag)) {
            rowIv.setImageBitmap(GfxUtils.getMaskedBitmap(res, rightImageResId, R.drawable.icon_mask, PorterDuff.Mode.DST_IN));

        } else if ("buttonStyle".equalsIgnoreCase(tag)) {
            rowIv.setBackgroundResource(R.drawable.icon_empty);
            rowIv.setImageResource(rightImageResId);

        } else if ("textColor".equalsIgnoreCase(tag)) {
            rowIv.setImageResource(R.drawable.icon_mask);
            rowIv.setColorFilter(rightImageColor, PorterDuff.Mode.SRC_IN);

        } else if ("font".equalsIgnoreCase(tag)) {
            rowIv.setBackgroundResource(R.drawable.icon_empty);

            // Draws "A" in the row's typeface, centered at half the row height with the baseline
            // at two-thirds, e.g. for 174 px: size 87, x 87, baseline 116.
            Bitmap letterBitmap = Bitmap.createBitmap(menuRowHeight, menuRowHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setColor(rightImageColor);
            paint.setTextSize(menuRowHeight / 2);
            paint.setTypeface(typeface);

            Canvas canvas = new Canvas(letterBitmap);
            canvas.drawText("A", menuRowHeight / 2, menuRowHeight * 2 / 3, paint);

            rowIv.setImageBitmap(letterBitmap);

        } else if (tag.startsWith("shortcuts-")) {
            // Same drawing as the font icon, but with rightText in the default typeface.
            rowIv.setBackgroundResource(R.drawable.icon_empty);

            Bitmap letterBitmap = Bitmap.createBitmap(menuRowHeight, menuRowHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setColor(rightImageColor);
            paint.setTextSize(menuRowHeight/2);

            Canvas canvas = new Canvas(letterBitmap);
            canvas.drawText(rightText, menuRowHeight / 2, menuRowHeight * 2 / 3, paint);

            rowIv.setImageBitmap(letterBitmap);

        } else if (tag.startsWith("font-")) {
            rowEt.setTypeface(typeface);
            rowIv.setVisibility(View.INVISIBLE);

        } else {
            rowIv.setImageResource(rightImageResId);
        }

        // The icon is a square of the row height. The cast assumes the layout places it in a
        // RelativeLayout, and main-menu rows get the larger right margin.
        RelativeLayout.LayoutParams ivParams = (RelativeLayout.LayoutParams) rowIv.getLayoutParams();
        ivParams.width = menuRowHeight;
        ivParams.height = menuRowHeight;
        int rightPadding;
        if (isMainMenu) {
            rightPadding = rightPaddingLarger;
        } else {
            rightPadding = rightPaddingSmaller;
        }
        ivParams.setMargins(0, 0, rightPadding, 0);
        rowIv.setLayoutParams(ivParams);

        return oneRow;
    }
}
