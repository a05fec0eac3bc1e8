package com.lanveria.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the list and grid menus; scrollPos is where a list menu scrolls back to when shown.
 */
public class MenuView extends FrameLayout {

    /**
     * Not set here; a new view starts at 0 until the menu code stores a position.
     */
    public int scrollPos;

    public MenuView(Context context) {
        super(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
