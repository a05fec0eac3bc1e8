/*
 * Feeds a RecyclerView with swatches of text colors generated in HSV, each drawn by tinting one
 * template key image. The selected swatch is the first list index whose value equals
 * Customization's selectedTextColor. A tap moves the selection mark from clickedView to the tapped
 * swatch, passes its tag (textColor- plus the ARGB int) to MainActivity.instance.processClick, and
 * then recomputes selectedItem from Customization.
 */
package com.lanveria.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanveria.Customization;
import com.lanveria.MainActivity;
import com.lanveria.R;

import java.util.ArrayList;

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {

    public static final String LOG_TAG = "ColorsAdapter";

    public static final int NUM_OF_COLUMNS = 6;

    /**
     * Opaque ARGB ints built by generateColors, 222 in all: 6 grays, then 6 shades for each of 36
     * hues.
     */
    ArrayList<Integer> colors;

    public View clickedView;
    /**
     * Index into colors of the current text color; -1 when that color is not in the list, so no
     * swatch gets a mark.
     */
    public int selectedItem;

    Context context;

    View.OnClickListener clickListener;

    public ColorsAdapter(Context context) {
        this.context = context;
        colors = generateColors();
        updateSelectedItem(context);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doColorsClick(v);
            }
        };
    }


    private void doColorsClick(View v) {

        if (clickedView != null && clickedView.findViewById(R.id.selection_image) != null) {
            clickedView.findViewById(R.id.selection_image).setVisibility(View.INVISIBLE);
        }

        clickedView = v;

        clickedView.findViewById(R.id.selection_image).setVisibility(View.VISIBLE);

        MainActivity.instance.processClick((String) v.getTag());
        updateSelectedItem(context);
    }

    public void updateSelectedItem(Context context) {
        int textColor = Customization.getInstance(context).selectedTextColor;
        // indexOf compares boxed values with equals and returns the first match.
        selectedItem = colors.indexOf(textColor);
    }

    @Override
    public ColorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ColorsAdapter.ViewHolder vh;

        View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_grid_menu_item, parent, false);

        // Replaces the inflated params with wrap-content on both axes.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        v.setOnClickListener(clickListener);
        vh = new ColorsAdapter.ViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(ColorsAdapter.ViewHolder holder, int position) {

        int color = colors.get(position);

        // The tag holds the signed ARGB value, so white (0xFFFFFFFF) gives textColor--1.
        holder.bgItem.setTag("textColor-" + color);

        holder.bgIcon.setImageResource(R.drawable.template_key_1_selected);
        // SRC_IN keeps the template's shape and replaces its colors with the swatch color.
        holder.bgIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        if (position == selectedItem) {
            holder.selectionImage.setVisibility(View.VISIBLE);
            clickedView = holder.bgItem;
        } else {
            holder.selectionImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }


    /**
     * Assigns the new list to colors as well as returning it.
     */
    public ArrayList<Integer> generateColors() {

        colors = new ArrayList<>();

        int saturationSteps = 4;
        int brighnessSteps = 4;
        int hueSteps = 36;

        double stratuationStep = 1.0 / saturationSteps;
        double brighnessStep = 1.0 / brighnessSteps;
        double hueStep = 360.0 / hueSteps;

        float[] hsv = new float[3];
        double currentHue = 0;
        double currentStratuation;
        double currentBrightness;

        for (int i = 0; i < 6; i++) {
            // Grayscale, from white to black
            hsv[0] = 0;
            hsv[1] = 0;
            // Brightness 1.0, 0.8, 0.6, 0.4, 0.2 and 0.0 for i from 0 to 5.
            hsv[2] = (float) ((5.0-i)/5.0);

            colors.add(Color.HSVToColor(hsv));
        }


        // Hue steps by 10 degrees from 0 to 350, giving 36 hues.
        while (currentHue < 360) {
            currentStratuation = stratuationStep;

            // Saturation 0.25, 0.5, 0.75 and 1.0 at full brightness; quarter steps are exact in
            // binary, so the <= 1 test includes 1.0.
            while (currentStratuation <= 1) {
                hsv[0] = (float) currentHue;
                hsv[1] = (float) currentStratuation;
                hsv[2] = 1;

                colors.add(Color.HSVToColor(hsv));

                currentStratuation += stratuationStep;


                if (colors.size() == 42) {
                    Log.e("", "");
                }

            }

            currentStratuation = 1;
            currentBrightness = 1 - brighnessStep;
            // At full saturation, brightness 0.75 then 0.5; the >= 0.5 bound stops the loop before
            // 0.25.
            while (currentBrightness >= brighnessStep * 2) {
                hsv[0] = (float) currentHue;
                hsv[1] = (float) currentStratuation;
                hsv[2] = (float) currentBrightness;

                colors.add(Color.HSVToColor(hsv));

                currentBrightness -= brighnessStep;

                if (colors.size() == 42) {
                    Log.e("", "");
                }
            }

            currentHue += hueStep;
        }

        return colors;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout bgItem;
        public ImageView bgIcon;
        public ImageView selectionImage;

        public ViewHolder(View v) {
            super(v);

            bgItem = (FrameLayout) v.findViewById(R.id.bg_item);
            bgIcon = (ImageView) v.findViewById(R.id.bg_icon);
            selectionImage = (ImageView) v.findViewById(R.id.selection_image);
        }
    }
}
