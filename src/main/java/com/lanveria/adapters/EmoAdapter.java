/*
 * Shows an array of strings in an AdapterView, one fixed-size TextView per string, with
 * backgrounds alternating blue and green by position.
 */
package com.lanveria.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class EmoAdapter extends BaseAdapter {

    public static final String LOG_TAG = "EmoAdapter";

    private Context context;
    private String[] emos;

    /**
     * Private no-argument constructor, so every instance gets a Context.
     */
    private EmoAdapter() {}

    public EmoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies into a new array, so later changes to the caller's array do not reach the adapter; it
     * must run before the adapter is asked for its count, because getCount reads emos.length.
     */
    public void setEmos(String[] emos) {
        int numOfEmos = emos.length;
        this.emos = new String[numOfEmos];
        System.arraycopy(emos, 0, this.emos, 0, numOfEmos);
    }

    @Override
    public int getCount() {
        return emos.length;
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through getItem or getItemId; getView builds each view straight
        // from emos.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            tv = new TextView(context);
            // The 50x50 size is in pixels; 17 is passed as the view type, not as a gravity.
            tv.setLayoutParams(new AbsListView.LayoutParams(50, 50, 17));
            // Text size is in raw pixels, not scaled by screen density.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            tv.setGravity(Gravity.CENTER);
        } else {
            tv = (TextView) convertView;
        }
        // Color follows the position, so recycled views take the color of their new position.
        if (position % 2 == 0) {
            tv.setBackgroundColor(Color.BLUE);
        } else {
            tv.setBackgroundColor(Color.GREEN);
        }
        tv.setText(emos[position]);
        return tv;
    }
}
