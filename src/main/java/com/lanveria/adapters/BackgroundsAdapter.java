/*
 * Feeds a RecyclerView with rows of four background icons, with a native ad slot at adapter
 * positions 1, 4, 7 and so on, so one slot follows the first row and then every two rows. Icons
 * are found at construction by probing drawables named background_1_icon, background_2_icon and
 * upward. Each cell's tag carries its 1-based background number. A tap moves the selection mark
 * from clickedView to the tapped cell, hands the tag to MainActivity.instance.processClick and
 * rereads the selected background from Customization. Ad slots without an ad are collapsed to zero
 * height, and layoutParams keeps the size used to restore them.
 */
package com.lanveria.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.lanveria.Customization;
import com.lanveria.MainActivity;
import com.lanveria.R;
import com.lanveria.customComponents.AutoResizeTextView;
import com.lanveria.helpers.AdHelper;

public class BackgroundsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String LOG_TAG = "BackgroundsAdapter";

    public static final int NUM_OF_COLUMNS = 4;
    public static final int VIEW_TYPE_ITEMS = 1;
    public static final int VIEW_TYPE_NATIVE_AD = 2;

    /**
     * Cell that currently shows the selection mark, set by a tap or by binding the selected cell,
     * so the next tap can hide its mark.
     */
    public View clickedView;
    /**
     * Zero-based index into bgRes of the selected background, compared in onBindViewHolder against
     * each cell's number minus one.
     */
    public int selectedItem;

    /**
     * Drawable resource ids, where index i holds background_(i+1)_icon; filled once by fillBgRes.
     */
    int [] bgRes;

    Context context;

    View.OnClickListener clickListener;

    /**
     * Params of the first ad slot seen collapsed, shared by all ad slots to restore their size;
     * null until that happens.
     */
    ViewGroup.LayoutParams layoutParams;

    public BackgroundsAdapter(Context context) {
        this.context = context;
        fillBgRes(context);
        // selectedBackground is taken as 1-based, so subtracting one gives the bgRes index; a
        // value of 0 gives -1, which matches no cell.
        selectedItem = Customization.getInstance(context).selectedBackground - 1;
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBgClick(v);
            }
        };
    }

    private void doBgClick(View v) {

        // The null checks cover the first tap, before any cell has been marked or bound as
        // selected.
        if (clickedView != null && clickedView.findViewById(R.id.selection_image) != null) {
            clickedView.findViewById(R.id.selection_image).setVisibility(View.INVISIBLE);
        }

        clickedView = v;

        clickedView.findViewById(R.id.selection_image).setVisibility(View.VISIBLE);

        MainActivity.instance.processClick((String) v.getTag());
        // Read again after processClick so selectedItem follows what Customization holds once the
        // click is handled, and later rebinds mark the matching cell.
        selectedItem = Customization.getInstance(context).selectedBackground - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 1, 4, 7 and so on are ad slots; all others are icon rows.
        return position % 3 == 1 ? VIEW_TYPE_NATIVE_AD : VIEW_TYPE_ITEMS;
    }

    /**
     * Maps an adapter position to its icon-row index by removing the ad slots before it: p=0 gives
     * 0, p=2 gives 1, p=3 gives 2, p=5 gives 3, p=6 gives 4. Meant only for positions that are not
     * ad slots.
     */
    private int getRealPosition(int p) {
        return p % 3 == 0 ? p - p/3 : p - p/3 - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        if (viewType == VIEW_TYPE_NATIVE_AD) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_native_ads, parent, false);

            vh = new ViewHolderNativeAd(v);

        } else {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_grid_menu_row, parent, false);

            // Listeners are set once per inflated row; the tag set at bind time tells doBgClick
            // which background a recycled cell currently shows.
            v.findViewById(R.id.item_1).setOnClickListener(clickListener);
            v.findViewById(R.id.item_2).setOnClickListener(clickListener);
            v.findViewById(R.id.item_3).setOnClickListener(clickListener);
            v.findViewById(R.id.item_4).setOnClickListener(clickListener);

            vh = new ViewHolderItemsRow(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {

        if (holder instanceof ViewHolderItemsRow) {
            ViewHolderItemsRow h = (ViewHolderItemsRow) holder;

            // 1-based number of the row's first background: row r covers backgrounds 4r+1 to 4r+4,
            // so position 5 (row 3) starts at 13.
            int position = getRealPosition(p) * NUM_OF_COLUMNS + 1;

            for (int i = 0; i < NUM_OF_COLUMNS; i++) {
                h.bgItem[i].setTag("background-" + position);

                h.bgIcon[i].setImageResource(bgRes[position - 1]);

                if (position - 1 == selectedItem) {
                    h.selectionImage[i].setVisibility(View.VISIBLE);
                    // The bound selected cell is recorded so a later tap can clear its mark
                    // without a rebind.
                    clickedView = h.bgItem[i];
                } else {
                    h.selectionImage[i].setVisibility(View.INVISIBLE);
                }

                position++;
            }

        } else {
            final ViewHolderNativeAd h = (ViewHolderNativeAd ) holder;
            if (AdHelper.nativeAdsLoaded) {
                NativeAd nativeAdTmp = null;
                if (p % 3 == 1) {
                    // Ad slot p uses ad p/3: position 1 uses ad 0, position 4 uses ad 1, position
                    // 7 uses ad 2.
                    int pos = p / 3;
                    nativeAdTmp = AdHelper.getInstance(MainActivity.instance).getNativeAds().get(pos);
                }

                final NativeAd nativeAd = nativeAdTmp;

                if (nativeAd != null) {
                    try {
                        NativeAd.Image adIcon = nativeAd.getAdIcon();
                        NativeAd.downloadAndDisplayImage(adIcon, h.iconI);

                        View mustView = new AdChoicesView(context, nativeAd, true);
                        if ( mustView != null ){
                            // Clearing the container first keeps a recycled slot from also holding
                            // the AdChoices view of an earlier ad.
                            h.chViewId.removeAllViews();
                            h.chViewId.addView(mustView);
                        }

                    } catch (Exception e) {
                        // A failure loading the icon or the AdChoices view is only logged; the
                        // title, button and registration below still run.
                        Log.i(LOG_TAG, "Greska pri ucitavanju nativa ad slike!");
                    }

                    h.adTitle.setText(nativeAd.getAdTitle());
                    h.buttonAd.setText(nativeAd.getAdCallToAction());

                    // The whole slot root is registered, so a tap anywhere on it is handled by the
                    // ad.
                    nativeAd.registerViewForInteraction(h.nativeAdView);
                    if (layoutParams != null) {
                        // A slot collapsed earlier gets the saved size back; a new params object
                        // is built so slots do not share one instance.
                        h.nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(layoutParams));
                    }
                    h.nativeAdView.setVisibility(View.VISIBLE);
                } else {
                    // The first slot's own params are kept in layoutParams before the ad view is
                    // collapsed to zero height, so that an empty ad slot takes no space and a slot
                    // that later gets an ad takes its size back.
                    if (layoutParams == null) layoutParams = h.nativeAdView.getLayoutParams();
                    h.nativeAdView.setVisibility(View.GONE);
                    h.nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                }
            } else {
                // Without loaded native ads, every ad slot is collapsed the same way as a slot
                // that has no ad.
                if (layoutParams == null) layoutParams = h.nativeAdView.getLayoutParams();
                h.nativeAdView.setVisibility(View.GONE);
                h.nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Integer division drops any backgrounds past the last full row of four.
        int numOfBgRows = bgRes.length / NUM_OF_COLUMNS;
        // Adds one ad slot per two icon rows, or a single slot for fewer than four rows: 3 rows
        // give 4 positions with the ad at 1, and 8 rows give 12 positions with ads at 1, 4, 7 and
        // 10.
        return numOfBgRows < 4 ? numOfBgRows + 1 : numOfBgRows / 2 + numOfBgRows;
    }

    private void fillBgRes(Context context) {

        int numOfRows = 0;

        // Probes names from background_1_icon upward; getIdentifier returns 0 for a missing name,
        // so the loop stops at the first gap with numOfRows one past the last number found.
        do {
            numOfRows++;
        } while(context.getResources().getIdentifier("background_" + numOfRows + "_icon", "drawable", context.getPackageName()) > 0);


        // Pre-decrement turns that one-past value into the number of backgrounds, for example 12
        // when background_13_icon is the first missing name.
        bgRes = new int[--numOfRows];

        for (int i = 0; i < numOfRows; i++) {
            // Ids are looked up again by the same names, so index i holds background_(i+1)_icon.
            bgRes[i] = context.getResources().getIdentifier("background_" + (i+1) + "_icon", "drawable", context.getPackageName());
        }
    }

    public static class ViewHolderItemsRow extends RecyclerView.ViewHolder {

        /**
         * Indexed by column, 0 to 3 for item_1 to item_4.
         */
        public FrameLayout [] bgItem = new FrameLayout[NUM_OF_COLUMNS];
        public ImageView [] bgIcon = new ImageView[NUM_OF_COLUMNS];
        public ImageView [] selectionImage = new ImageView[NUM_OF_COLUMNS];

        public ViewHolderItemsRow(View v) {
            super(v);

            bgItem[0] = (FrameLayout) v.findViewById(R.id.item_1);
            bgIcon[0] = (ImageView) v.findViewById(R.id.item_1).findViewById(R.id.bg_icon);
            selectionImage[0] = (ImageView) v.findViewById(R.id.item_1).findViewById(R.id.selection_image);

            bgItem[1] = (FrameLayout) v.findViewById(R.id.item_2);
            bgIcon[1] = (ImageView) v.findViewById(R.id.item_2).findViewById(R.id.bg_icon);
            selectionImage[1] = (ImageView) v.findViewById(R.id.item_2).findViewById(R.id.selection_image);

            bgItem[2] = (FrameLayout) v.findViewById(R.id.item_3);
            bgIcon[2] = (ImageView) v.findViewById(R.id.item_3).findViewById(R.id.bg_icon);
            selectionImage[2] = (ImageView) v.findViewById(R.id.item_3).findViewById(R.id.selection_image);

            bgItem[3] = (FrameLayout) v.findViewById(R.id.item_4);
            bgIcon[3] = (ImageView) v.findViewById(R.id.item_4).findViewById(R.id.bg_icon);
            selectionImage[3] = (ImageView) v.findViewById(R.id.item_4).findViewById(R.id.selection_image);
        }
    }

    public static class ViewHolderNativeAd extends RecyclerView.ViewHolder {

        public View nativeAdView;
        public ImageView iconI;
        public AutoResizeTextView adTitle;
        public AutoResizeTextView buttonAd;
        public RelativeLayout chViewId;

        public ViewHolderNativeAd(View v) {
            super(v);

            // The inflated root itself, so hiding or resizing it removes the whole ad slot from
            // the list.
            nativeAdView = v;
            iconI = (ImageView) v.findViewById(R.id.nativeAdI);
            adTitle = (AutoResizeTextView) v.findViewById(R.id.nativeTitleT);
            buttonAd = (AutoResizeTextView) v.findViewById(R.id.nativeGetT);
            chViewId = (RelativeLayout) v.findViewById(R.id.mustIncludeViewContainer1R);

        }
    }
}
