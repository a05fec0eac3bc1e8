/*
 * Shrinks a TextView's text after each layout pass: the space inside the compound padding is
 * measured, GfxUtils.findMaxFontSizeToFit gives the largest whole pixel size whose text bounds fit
 * it, and the size is applied only when it is smaller than the current one, so text never grows
 * back.
 */
package com.lanveria.customComponents;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lanveria.GfxUtils;

/**
 * A TextView that shrinks its text size, once laid out, until its text fits its box.
 */
public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width > 0 && height > 0 && getText().length() > 0) {
            // A copy of the paint is searched on, because the search sets its text size and the
            // view's own paint must keep its size.
            int size = GfxUtils.findMaxFontSizeToFit(getText().toString(), width, height, new Paint(getPaint()));
            if (size < getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }
}
