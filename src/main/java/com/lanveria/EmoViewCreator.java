/*
 * Builds a horizontally scrolling emoji panel: a FrameLayout holding a scroll view of per-group
 * emoji images, with a delete key laid over the top right. The constructor parses the keyboard XML
 * and sizes square fields at one fifth of the height. On Jelly Bean or later it then starts a
 * background task that measures an emoji font size, draws each group into a bitmap (Frequently
 * Used first) and passes them to the UI thread to be appended in order. While drawing, each shown
 * emoji's column and row are recorded in a map, so getClickedEmoString can turn a touch position
 * back into the emoji string. Emoji the font can't draw are found with hasGlyph or, before
 * Marshmallow, by a learned fallback width, and are left out; the column offset and measuring
 * state are static and shared by all instances.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.adapters.EmoAdapter;
import com.lanveria.helpers.FrequentlyUsedEmojis;
import com.lanveria.models.EmoKeyboard;
import com.lanveria.parsers.EmoXmlParser;

import java.util.concurrent.ConcurrentHashMap;

public class EmoViewCreator {
    public static final String LOG_TAG = "EmoViewCreator";
    /**
     * Rows of emoji under the label row. A group image is NUM_OF_EMO_ROWS + 1 fields tall, and
     * emoji fill each column top to bottom before the next column starts.
     */
    public static final int NUM_OF_EMO_ROWS = 4;

    /**
     * Font size found by findEmoMaxSize. The group label is drawn at half of it and each emoji at
     * nine tenths, both with integer division, so 45 gives 22 and 40.
     */
    private int emoMaxSize;

    /**
     * Maps a field to the emoji drawn there; the key is the column counted across all group images
     * and the emoji row 1 to 4. Row 0 holds the labels and is never stored, and blank leading
     * columns get no entry either.
     */
    ConcurrentHashMap<Point, String> emosMap;
    HorizontalScrollView emoOnlyHsv;
    ImageView frequentlyUsedIV; //ImageView za Frequently Used grupu, jedini koji se update-uje
    LinearLayout emoImageViewContainer;
    /**
     * True while the background task draws group bitmaps. updateFrequentlyUsedEmos skips its
     * redraw then, because both would move the shared currentGroupStartX.
     */
    boolean isFillingEmoImages = false;
    /**
     * Counts published bitmaps, so the n-th one lands in slot n of imageViewForGroup, with slot 0
     * being Frequently Used.
     */
    int emoImageViewsAsyncCounter = 0;
    /**
     * One ImageView per keyboard group, in keyboard order. Each slot stays null until the task
     * publishes that group's bitmap.
     */
    ImageView[] imageViewForGroup;
    EmoKeyboard emoKeyboard;
    private int fieldSize; //Polje za emoji je kvadrat. Ovo je u DP
    FrequentlyUsedEmojis frequentlyUsedEmojis;
    FillEmoImageViewsAsyncTask fillEmoImageViewsAsyncTask;
    Context context;
    private FrameLayout emoView;

    /**
     * Text size of measurePaint, and also the bound below which getNonRenderableWidth accepts a
     * width.
     */
    static float targetMeasureSize = 200;

    /**
     * Width, at text size 200, that pre-Marshmallow devices give to characters they can't draw. It
     * only counts when hasNonRenderableWidth is true.
     */
    static int nonRenderableWidth;
    /**
     * Histogram of integer measured widths, indexed by the width itself.
     */
    static int[] allWidths = new int[2000];
    static boolean hasNonRenderableWidth = false;

    //prva kolona tekuce grupe u emosMap
    static int currentGroupStartX = 0;
    /**
     * Feeds the GridView built in createSnapshotBitmapForGroup.
     */
    EmoAdapter emoAdapter;
    GridView gridview;
    long startTime;

    static Paint measurePaint;
    static {
        // Runs when the class loads. Size 200 makes every width measured with this paint
        // comparable with nonRenderableWidth.
        if(measurePaint == null){
            measurePaint = new Paint();
            measurePaint.setTextSize(targetMeasureSize);
        }
    }


    /**
     * Order matters here: createEmoView parses the keyboard and sets fieldSize before the task
     * uses them. Below Jelly Bean no task starts, so no group image is ever added and only the
     * version message shows.
     */
    public EmoViewCreator(Context context, Customization customization, int emoOnlyViewWidth, int emoOnlyViewHeight){
        this.context = context;
        if(emosMap==null){
            emosMap = new ConcurrentHashMap<Point,String>();
        }
        emoAdapter = new EmoAdapter(context);

        emoView = createEmoView(context, customization, emoOnlyViewWidth, emoOnlyViewHeight);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            fillEmoImageViewsAsyncTask = new FillEmoImageViewsAsyncTask();
            fillEmoImageViewsAsyncTask.execute(customization);
        }
    }

    /**
     * Recomputes fieldSize from the new height, resizes the views and redraws only the Frequently
     * Used image; the other group bitmaps are stretched, not redrawn. Group images are left alone
     * until the task has published its first bitmap.
     */
    public void resizeEmoView(int emoOnlyViewWidth, int emoOnlyViewHeight){
        fieldSize = emoOnlyViewHeight / 5;          //5 = 4 emo reda + 1 kategorija
        // Kept in dp, so pixel sizes multiply by density again. The two int truncations can make
        // the result slightly smaller than height / 5.
        fieldSize = (int) (fieldSize / GfxUtils.density);
        // On resize the delete key is a quarter of the height, not the one fifth createEmoView
        // used. For example, 400 px at density 2 gives 50 dp, which is shown as 100 px square.
        int localFieldSize = (int) ((emoOnlyViewHeight/4) / GfxUtils.density);
        emoView.setLayoutParams(new RelativeLayout.LayoutParams(emoOnlyViewWidth, emoOnlyViewHeight));
        HorizontalScrollView hsv = (HorizontalScrollView) emoView.findViewById(R.id.emo_horizontal_scroll_view);
        hsv.setLayoutParams(new FrameLayout.LayoutParams(emoOnlyViewWidth, emoOnlyViewHeight));
        View emoDeleteIV = emoView.findViewById(R.id.emo_delete_key_imageview);
        emoDeleteIV.setLayoutParams(new FrameLayout.LayoutParams((int)(localFieldSize * GfxUtils.density), (int)(localFieldSize*GfxUtils.density), Gravity.RIGHT|Gravity.TOP));

        emoMaxSize = findEmoMaxSize(emoKeyboard);
        // Group bitmaps are five fields tall, so this is their height in dp.
        int imageHeightInDp = fieldSize * 5;
        if(frequentlyUsedIV!=null) {
            Rect imageBounds = frequentlyUsedIV.getDrawable().copyBounds();
            // The ratio is read before the redraw. A Frequently Used bitmap is grpcolumn by 5
            // fields, so the ratio stays, for example, 8/5 = 1.6 whatever fieldSize becomes.
            float aspectRatio = imageBounds.width() / (float) imageBounds.height();

            frequentlyUsedEmojis.load(context, emoKeyboard);
            // Redraws with the new fieldSize and emoMaxSize, unless the task is still filling.
            updateFrequentlyUsedEmos(Customization.getInstance(context));
            frequentlyUsedIV.setLayoutParams(new LinearLayout.LayoutParams((int)(imageHeightInDp * aspectRatio * GfxUtils.density), (int)(imageHeightInDp * GfxUtils.density) ) );
            // Scales every group image, slot 0 included, to the new height at its own aspect
            // ratio, so its columns scale in step with fieldSize.
            for(int i =0; i<imageViewForGroup.length;i++){
                if(imageViewForGroup!=null&&imageViewForGroup[i]!=null&&imageViewForGroup[i].getDrawable()!=null){
                    imageBounds = imageViewForGroup[i].getDrawable().copyBounds();
                    aspectRatio = imageBounds.width() / (float) imageBounds.height();
                    imageViewForGroup[i].setLayoutParams(new LinearLayout.LayoutParams((int)(imageHeightInDp * aspectRatio * GfxUtils.density), (int)(imageHeightInDp * GfxUtils.density) ) );
                }
            }
        }
    }

    /**
     * The scroll view must be built first, because createEmoOnlyView sets the fieldSize used to
     * size the delete key. The key is one field square, pinned top right over the label row.
     */
    private FrameLayout createEmoView(Context context, Customization customization, int emoOnlyViewWidth, int emoOnlyViewHeight){
        FrameLayout emoView = new FrameLayout(context);

        HorizontalScrollView emoOnlyHsv = createEmoOnlyView(context, emoOnlyViewWidth, emoOnlyViewHeight, customization);
        emoView.addView(emoOnlyHsv);

        ImageView emoDeleteIV = new ImageView(context);
        FrameLayout.LayoutParams emoDeleteIVParams = new FrameLayout.LayoutParams((int)(fieldSize * GfxUtils.density), (int)(fieldSize * GfxUtils.density), Gravity.RIGHT|Gravity.TOP);
        emoDeleteIV.setLayoutParams(emoDeleteIVParams);
        emoDeleteIV.setId(R.id.emo_delete_key_imageview);
        emoDeleteIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        emoDeleteIV.setImageResource(R.drawable.symbol_delete);
        // SRC_IN keeps the icon's shape and paints it in the text color.
        emoDeleteIV.setColorFilter(customization.selectedTextColor, PorterDuff.Mode.SRC_IN);
        emoView.addView(emoDeleteIV);

        updateEmoViewBackground(emoView, customization);

        // Matches the constructor, which starts no drawing task on these versions, so a full-size
        // message covers the empty panel.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            TextView tv = new TextView(context);
            FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            tv.setLayoutParams(tvParams);
            tv.setText(context.getString(R.string.info_android_version_too_old_for_emoji));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tv.setGravity(Gravity.CENTER);

            emoView.addView(tv);
            emoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, emoOnlyViewHeight));
        }

        return emoView;
    }

    //Ovo postavlja mesto background resursa i PADDING je izlapio i mora se na novo postavljati
    public void updateEmoViewBackground(FrameLayout emoView, Customization customization) {
        // A positive resource id wins over the plain color.
        if(customization.backgroundEmoticonsRes > 0) {
            // Padding is read before setBackgroundResource because that call can replace it with
            // the drawable's own padding.
            final int oldPaddingBottom = emoView.getPaddingBottom();
            final int oldPaddingTop = emoView.getPaddingTop();
            final int oldPaddingRight = emoView.getPaddingRight();
            final int oldPaddingLeft = emoView.getPaddingLeft();
            emoView.setBackgroundResource(customization.backgroundEmoticonsRes);
            emoView.setPadding(oldPaddingLeft, oldPaddingTop, oldPaddingRight, oldPaddingBottom);
        } else {
            emoView.setBackgroundColor(customization.backgroundEmoticonsColor);
        }
    }

    /**
     * Besides building the scroll view, this sets fieldSize, loads emoKeyboard and
     * frequentlyUsedEmojis, and on older devices learns the fallback width. All of these must
     * exist before the task runs.
     */
    private HorizontalScrollView createEmoOnlyView(Context context, int emoOnlyViewWidth, int emoOnlyViewHeight, Customization customization){
        emoOnlyHsv = new HorizontalScrollView(context);
        FrameLayout.LayoutParams emoOnlyHsvParams = new FrameLayout.LayoutParams(emoOnlyViewWidth, emoOnlyViewHeight);
        emoOnlyHsv.setLayoutParams(emoOnlyHsvParams);
        emoOnlyHsv.setHorizontalScrollBarEnabled(false);
        emoOnlyHsv.setId(R.id.emo_horizontal_scroll_view);
        emoOnlyHsv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // For example, 500 px tall gives 100, which at density 2.5 is 40 dp per field.
        fieldSize = emoOnlyViewHeight / 5; //5 = 4 emo reda + 1 kategorija
        fieldSize = (int) (fieldSize / GfxUtils.density);

        emoKeyboard = EmoXmlParser.getEmoKeyboardFromFile(context, "keyboard_emo.xml");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            // Before Marshmallow, hasGlyph is not available and no measured width is known yet.
            // The fallback-box width is therefore learned once from the whole keyboard, and
            // isEmojiRenderable compares against it afterwards.
            nonRenderableWidth = getNonRenderableWidth(emoKeyboard);
            if(nonRenderableWidth >0){
                hasNonRenderableWidth =true;
            }
        }
        frequentlyUsedEmojis = FrequentlyUsedEmojis.getInstance();
        frequentlyUsedEmojis.load(context, emoKeyboard);

        // The container starts empty; onProgressUpdate appends the group images later.
        emoOnlyHsv.addView(createEmoImageViewContainer(context, emoKeyboard, customization));

        return emoOnlyHsv;
    }

    private LinearLayout createEmoImageViewContainer(Context context, EmoKeyboard emoKeyboard, Customization customization){
        emoImageViewContainer = new LinearLayout(context);
        emoImageViewContainer.setOrientation(LinearLayout.HORIZONTAL);
        emoImageViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A new container means emosMap columns are counted from 0 again.
        currentGroupStartX = 0;
        // One slot per group, Frequently Used included.
        imageViewForGroup = new ImageView[emoKeyboard.emoGroups.length];
        return emoImageViewContainer;

    }

    /**
     * Draws one group into a bitmap at one pixel per dp, which its ImageView later stretches by
     * density, and records each drawn emoji in emosMap at column col + currentGroupStartX. Example
     * with fieldSize 40, offset 8 and 10 emoji: 3 columns plus the blank one give 160 by 200, keys
     * use columns 9 to 11, and the offset ends at 12. If 3 of those emoji are skipped, only
     * columns 1 and 2 are used and the bitmap is cropped to 120.
     */
    private Bitmap createBitmapForGroup(EmoKeyboard.EmoGroup group, Customization customization){
        int imageViewWidthInDp = 0;
        int imageViewHeightInDp = fieldSize * NUM_OF_EMO_ROWS + fieldSize; //+fieldSize je za kategoriju

        if(!group.isFrequentlyUsedGroup()){ //ostale grupe imaju jednu praznu kolonu na pocetku
            imageViewWidthInDp += fieldSize;
        } else {
            // Frequently Used is the first image, so its columns start at 0 on the first fill and
            // on every redraw.
            currentGroupStartX = 0; //skroz nova slika
        }

        String grupName = group.name;
        int emosCount = group.emos.length;
        // Rounds up: 10 emoji make 2 full columns plus one holding 2, so 3.
        int grpcolumn = emosCount/NUM_OF_EMO_ROWS; //broj kolona u grupi
        if(emosCount % NUM_OF_EMO_ROWS != 0){
            grpcolumn++;
        }
        imageViewWidthInDp += (fieldSize * grpcolumn);

        Bitmap grupbitmap = Bitmap.createBitmap(imageViewWidthInDp, imageViewHeightInDp, Bitmap.Config.ARGB_8888);
        // Areas not drawn on, including the blank leading column, show the panel's background
        // color.
        grupbitmap.eraseColor(customization.backgroundEmoticonsColor);
        Canvas grupcanvas = new Canvas(grupbitmap);

        float emoMaxSizeNaGrupu = emoMaxSize/2;
        float emoSizeInDp = emoMaxSize*9/10;
        Paint grupPaint = new Paint();
        grupPaint.setAntiAlias(true);
        grupPaint.setSubpixelText(true);
        grupPaint.setColor(customization.selectedTextColor);
        grupPaint.setTextSize(emoMaxSizeNaGrupu);
        grupPaint.setTextAlign(Paint.Align.LEFT);

        Paint emofupaint = new Paint();
        emofupaint.setAntiAlias(true);
        emofupaint.setSubpixelText(true);
        emofupaint.setColor(customization.selectedTextColor);
        emofupaint.setTextSize(emoSizeInDp);
        emofupaint.setTextAlign(Paint.Align.CENTER);

        //ime grupe ide u prvi red
        int col = 0;
        int row = 0;
        if(!group.isFrequentlyUsedGroup()){
            col++;
        }
        // The label text is looked up in customization.tags by group name and drawn left-aligned
        // in row 0, with the emoji size as its baseline.
        grupcanvas.drawText(customization.tags.get(grupName), col*fieldSize + (emoSizeInDp/2.0f), row*fieldSize + emoSizeInDp, grupPaint);

        row=1;
        String[] frequentlyUsedItemsIfAny = {};
        int iter = emosCount;
        if(group.isFrequentlyUsedGroup()){
            frequentlyUsedItemsIfAny = frequentlyUsedEmojis.getTopEmos();
            // Only as many as the group's columns hold, so none lands in the next group's columns.
            iter = Math.min(frequentlyUsedItemsIfAny.length, grpcolumn * NUM_OF_EMO_ROWS);
        }
        for(int j =0; j< iter; j++){
            String emojiString;
            if(group.isFrequentlyUsedGroup()){
                emojiString = frequentlyUsedItemsIfAny[j];
            } else {
                emojiString = EmoViewCreator.getEmojiString(grupName, group.emos[j]);
            }

            // An empty string means the emoji can't be shown. It takes no field, so later emoji
            // move up and the group may end up narrower.
            if (emojiString.length() > 0) {
                // Fills by column: after row 4 the next emoji starts row 1 of the next column.
                if (row > NUM_OF_EMO_ROWS) {
                    col++;
                    row = 1;
                }

                // The emoji is centered horizontally in its field, with its baseline emoSizeInDp
                // below the field's top.
                grupcanvas.drawText(emojiString, col * fieldSize + (fieldSize / 2), row * fieldSize + emoSizeInDp, emofupaint);

                // Overwrites any earlier entry for the same field, which is how a Frequently Used
                // redraw replaces its old emoji.
                emosMap.put(new Point(col + currentGroupStartX, row), emojiString);

                row++;
            }
        }
        // Turns the last used column index into a column count. For other groups the count
        // includes the blank column, so columns 1 to 3 give 4, and a group with no drawable emoji
        // still counts 2.
        col++;
        // Frequently Used keeps all its columns, so a redraw never changes its width.
        if(group.isFrequentlyUsedGroup()){
            // Later groups' emosMap columns were offset by this count, so keeping it fixed keeps
            // their keys matching their place on screen.
            col = grpcolumn;
        }

        //isecemo bitmapu na stvarni broj kolona
        int finwidth = col * fieldSize;
        // The bitmap was sized for all emoji in the group. Skipped emoji can leave fewer columns,
        // so the bitmap of any other group is cropped to the columns actually used. It is never
        // cropped wider than the original.
        if(finwidth > grupbitmap.getWidth()){
            finwidth = grupbitmap.getWidth();
        }
        // Crops from the left edge and keeps the full height.
        grupbitmap = Bitmap.createBitmap(grupbitmap, 0, 0, finwidth , grupbitmap.getHeight());
        currentGroupStartX += col; //svaka grupa ima svoje kolone i ovako to pratimo pa znamo gde ih kacimo na picture

        return grupbitmap;
    }

    /**
     * Redraws keyboard group 0 into the existing Frequently Used view. It needs emoMaxSize already
     * set by the task or by resizeEmoView, and it restarts currentGroupStartX so the new keys fall
     * in columns from 0.
     */
    public void updateFrequentlyUsedEmos(Customization customization){
        // Skipped while the task runs, and also before the first bitmap has been published.
        if(!isFillingEmoImages && frequentlyUsedIV != null){
            frequentlyUsedIV.setImageBitmap(createBitmapForGroup(emoKeyboard.emoGroups[0], customization));
        } else {
            Log.i(LOG_TAG, "Nema ga freq used iv!");
        }
    }

    //popunjava emosMap i emoAdapter, a snimak GridView-a postavlja u targetIV
    private Bitmap createSnapshotBitmapForGroup(Context context, final ImageView targetIV, EmoKeyboard.EmoGroup group, Customization customization){
        int imageViewWidthInDp = 0;
        int imageViewHeightInDp = fieldSize * NUM_OF_EMO_ROWS + fieldSize; //+fieldSize je za kategoriju

        if(!group.isFrequentlyUsedGroup()){
            imageViewWidthInDp += fieldSize;
        } else {
            currentGroupStartX = 0;
        }

        String grupName = group.name;
        int emosCount = group.emos.length;
        int grpcolumn = emosCount/NUM_OF_EMO_ROWS;
        if(emosCount % NUM_OF_EMO_ROWS != 0){
            grpcolumn++;
        }
        imageViewWidthInDp += (fieldSize * grpcolumn);

        Bitmap grupbitmap = Bitmap.createBitmap(imageViewWidthInDp, imageViewHeightInDp, Bitmap.Config.RGB_565);
        grupbitmap.eraseColor(customization.backgroundEmoticonsColor);
        Canvas grupcanvas = new Canvas(grupbitmap);

        float emoMaxSizeNaGrupu = emoMaxSize/2;
        float emoSizeInDp = emoMaxSize*9/10;
        Paint grupPaint = new Paint();
        grupPaint.setAntiAlias(true);
        grupPaint.setSubpixelText(true);
        grupPaint.setColor(customization.selectedTextColor);
        grupPaint.setTextSize(emoMaxSizeNaGrupu);
        grupPaint.setTextAlign(Paint.Align.LEFT);

        Paint emofupaint = new Paint();
        emofupaint.setAntiAlias(true);
        emofupaint.setSubpixelText(true);
        emofupaint.setColor(customization.selectedTextColor);
        emofupaint.setTextSize(emoSizeInDp);
        emofupaint.setTextAlign(Paint.Align.CENTER);

        int col = 0;
        int row = 0;
        if(!group.isFrequentlyUsedGroup()){
            col++;
        }
        grupcanvas.drawText(grupName, col*fieldSize + (emoSizeInDp/2.0f), row*fieldSize + emoSizeInDp, grupPaint);

        row=1;
        String[] emojiStrings;
        int iter = emosCount;
        // For Frequently Used the top-emoji array itself is written back into, and all of its
        // entries are used, with no cap from the group's column count.
        if(group.isFrequentlyUsedGroup()){
            emojiStrings = frequentlyUsedEmojis.getTopEmos();
            iter = emojiStrings.length;
        } else {
            emojiStrings = new String[iter];
        }
        for(int j =0; j< iter; j++){
            String emojiString;
            if(group.isFrequentlyUsedGroup()){
                emojiString = emojiStrings[j];
            } else {
                emojiString = EmoViewCreator.getEmojiString(grupName, group.emos[j]);
            }

            if (emojiString.length() > 0) {
                if (row > NUM_OF_EMO_ROWS) {
                    col++;
                    row = 1;
                }
                emojiStrings[j] = emojiString;
                emosMap.put(new Point(col + currentGroupStartX, row), emojiString);

                row++;
            } else {
                emojiStrings[j] = "";
            }
        }
        // Set before the grid is built, so the adapter already holds the final strings.
        emoAdapter.setEmos(emojiStrings);

        // Counts every slot, empty ones too, so 10 strings give 3 columns, a grid of 120 by 160 at
        // fieldSize 40.
        int gridColumns = iter/NUM_OF_EMO_ROWS;
        if(iter % NUM_OF_EMO_ROWS != 0){
            gridColumns++;
        }
        gridview = new GridView(context);
        gridview.setLayoutParams(new ViewGroup.LayoutParams(fieldSize * gridColumns, fieldSize * NUM_OF_EMO_ROWS));
        gridview.setNumColumns(gridColumns);
        gridview.setColumnWidth(fieldSize);
        gridview.setVerticalSpacing(0);
        gridview.setHorizontalSpacing(0);
        gridview.setAdapter(emoAdapter);
        // Deferred with post, so the snapshot is taken on a later pass of the main thread's
        // message queue, after this method has returned.
        gridview.post(new Runnable() {
            @Override
            public void run() {
                gridview.setDrawingCacheEnabled(true);
                Bitmap gridSnapshot = gridview.getDrawingCache();
                targetIV.setImageBitmap(gridSnapshot);
                long endTime = System.currentTimeMillis();
                Log.i(LOG_TAG, "findEmoMaxSize trajao " + (endTime-startTime) + " ms" );
            }
        });
        // Cropping and the offset update match createBitmapForGroup.
        col++;

        int finwidth = col * fieldSize;
        if(finwidth > grupbitmap.getWidth()){
            finwidth = grupbitmap.getWidth();
        }
        grupbitmap = Bitmap.createBitmap(grupbitmap, 0, 0, finwidth , grupbitmap.getHeight());
        currentGroupStartX += col;

        return grupbitmap;
    }

    /**
     * Draws every group off the UI thread and publishes each bitmap in keyboard order. On the UI
     * thread, onProgressUpdate wraps each bitmap in an ImageView and appends it to the container.
     */
    private class FillEmoImageViewsAsyncTask extends AsyncTask<Customization, Bitmap, Long> {
        @Override
        protected Long doInBackground(Customization... customization) {
            // Set first, so updateFrequentlyUsedEmos stays out while the group bitmaps are drawn.
            isFillingEmoImages = true;
            EmoViewCreator.this.emoMaxSize = findEmoMaxSize(EmoViewCreator.this.emoKeyboard); //Bitno. Ovo se koristi u createBitmapForGroup
            emoImageViewsAsyncCounter = 0;
            // Offsets restart, so Frequently Used takes the columns from 0 and each later group
            // follows it.
            currentGroupStartX = 0;
            // Draws the helper's frequentlyUsedGroup into the first slot, which is why the loop
            // below starts at keyboard group 1.
            Bitmap freqUsedGroupBitmap = createBitmapForGroup(EmoViewCreator.this.frequentlyUsedEmojis.frequentlyUsedGroup, customization[0]);
            publishProgress(freqUsedGroupBitmap);
            for(int i=1; i<EmoViewCreator.this.emoKeyboard.emoGroups.length; i++) {
                Bitmap bitmapi = createBitmapForGroup(EmoViewCreator.this.emoKeyboard.emoGroups[i], customization[0]);
                // Updates arrive on the UI thread in publishing order, so onProgressUpdate counts
                // the slots itself.
                publishProgress(bitmapi);
            }
            isFillingEmoImages = false;
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmap) {
            if(emoImageViewsAsyncCounter == 0){ //prva groupa, koja je Frequently Used
                // Also kept in its own field, so updateFrequentlyUsedEmos and resizeEmoView can
                // find it.
                EmoViewCreator.this.frequentlyUsedIV = new ImageView(context);
                frequentlyUsedIV.setImageBitmap(bitmap[0]);
                // The bitmap is in dp, so multiplying by density gives its size on screen; 160 by
                // 200 at density 2 shows as 320 by 400.
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int)(bitmap[0].getWidth()*GfxUtils.density), (int)(bitmap[0].getHeight()*GfxUtils.density) );
                frequentlyUsedIV.setLayoutParams(imageViewParams);
                imageViewForGroup[0] = frequentlyUsedIV;
                emoImageViewContainer.addView(EmoViewCreator.this.frequentlyUsedIV);
            } else {
                imageViewForGroup[emoImageViewsAsyncCounter] = new ImageView(context);
                imageViewForGroup[emoImageViewsAsyncCounter].setImageBitmap(bitmap[0]);
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int)(bitmap[0].getWidth()*GfxUtils.density), (int)(bitmap[0].getHeight()*GfxUtils.density) );
                imageViewForGroup[emoImageViewsAsyncCounter].setLayoutParams(imageViewParams);
                emoImageViewContainer.addView(imageViewForGroup[emoImageViewsAsyncCounter]);
            }
            emoImageViewsAsyncCounter++;
        }

        @Override
        protected void onPostExecute(Long result) {

        }
    }

    /**
     * Builds the string from the entry's hex code points; Character.toChars yields a surrogate
     * pair for code points above FFFF. Returns an empty string when the emoji can't be shown, or
     * when it is a two-part emoji outside the allowed groups and SDK levels. A hex value that
     * isn't valid base 16 makes parseInt throw NumberFormatException.
     */
    public static String getEmojiString(String grupName, EmoKeyboard.Emo emoReceived){
        int codePoint1;
        int codePoint2;
        String emojiString = "";
        codePoint1 = Integer.parseInt(emoReceived.hex1, 16); //16=Radix
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(Character.toChars(codePoint1));
        if(emoReceived.hex2.length() == 0){ //jednodelan emoji, drugi deo je prazan string
            emojiString = stringBuffer.toString();
            if(!EmoViewCreator.isEmojiRenderable(emojiString)){
                emojiString="";
            }

        } else if((grupName.equalsIgnoreCase("Square Button") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //samo u ove dve grupe gradimo dvodelne emojije
                || (grupName.equalsIgnoreCase("Travel and Places") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
            // Reached only for the two named groups at their minimum SDK levels. Any other
            // two-part entry keeps the initial empty string.
            codePoint2 = Integer.parseInt(emoReceived.hex2, 16);
            stringBuffer.append(Character.toChars(codePoint2));
            emojiString = stringBuffer.toString();
            if(!EmoViewCreator.isEmojiRenderable(emojiString)){
                emojiString="";
            }
        }
        return emojiString;
    }

    /**
     * Dividing the touch coordinates by the field size in pixels gives the field; emosMap columns
     * count from the left edge of the Frequently Used image. Example: fieldSize 40 at density 2 is
     * 80 px, so (730, 170) is column 9, row 2. Touches on the label row, a blank column or an
     * empty field find no key and return an empty string.
     */
    public String getClickedEmoString(float xCoor, float yCoor) {
        int xInt, yInt;
        float fieldSizeInDp = fieldSize * GfxUtils.density;

        //sad da nadjem bas koji je emo usao u xInt i yInt:
        xInt = (int) (xCoor / fieldSizeInDp);
        yInt = (int) (yCoor / fieldSizeInDp);

        String emoString = emosMap.get(new Point(xInt,yInt));
        if(emoString==null){
            emoString = "";
        }

        return emoString;
    }

    /**
     * Returns the smallest size, capped at 120, that GfxUtils.findMaxFontSizeToFit gives for a
     * fieldSize square across the first 10 entries of group 1, skipping those that can't be shown.
     * Group 1 must hold at least 10 entries or the index throws, and if none can be shown the
     * result is 120.
     */
    int findEmoMaxSize(EmoKeyboard emoKeyboardReceived){
        Paint paint = new Paint();

        int emoSize = 120;
        int grupid =1;         //First group is frequently used
        for(int q =0; q<10;q++){ //prolazi kroz prvih 10 emojija
            String emojiString = EmoViewCreator.getEmojiString(emoKeyboardReceived.emoGroups[grupid].name, emoKeyboardReceived.emoGroups[grupid].emos[q]);

            if (emojiString != null && emojiString.length() > 0) {
                int emoSizeCur = GfxUtils.findMaxFontSizeToFit(emojiString, fieldSize, fieldSize, paint);
                if(emoSizeCur < emoSize){
                    emoSize = emoSizeCur;
                }
            }
        }

        return emoSize;
    }

    //vraca sirinu koju imaju emojiji koji se ne prikazuju. Pokriva sve grupe.
    private static int getNonRenderableWidth(EmoKeyboard emoKeyboardReceived){
        // Counts how many emoji share each integer width at size 200 and returns the chosen width,
        // or 0 when no width qualifies. Because hasNonRenderableWidth is static, a width learned
        // by an earlier instance is already applied by getEmojiString during this count, and empty
        // strings measure 0.
        long startTime = System.currentTimeMillis();
        int mostFrequent = 0;
        // The counts are static, so each call starts them over.
        allWidths = new int[allWidths.length];

        for(int grupid = 0; grupid < emoKeyboardReceived.emoGroups.length; grupid++) { //prolazi kroz sve grupe
            for(int q =0; q<emoKeyboardReceived.emoGroups[grupid].emos.length;q++){ //prolazi kroz sve emojije grupe
                String emojiString = EmoViewCreator.getEmojiString(emoKeyboardReceived.emoGroups[grupid].name, emoKeyboardReceived.emoGroups[grupid].emos[q]);
                int width = (int) measurePaint.measureText(emojiString);
                // The width is used directly as an index, so it must stay below 2000. With text
                // size 200 a single glyph measures well under that.
                allWidths[width]++;
            }
        }

        //izbrojali smo koliko emojija ima koju sirinu
        for(int i = 0; i<allWidths.length; i++){
            // Later indexes overwrite earlier ones, so the highest qualifying width wins. For
            // example, 30 emoji at width 0, 12 at 150 and 5 at 180 give 150.
            if((i < targetMeasureSize) && allWidths[i] > 9){ //bar 10 emojija te sirine
                mostFrequent = i;
            }
        }

        long endTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "getNonRenderableWidths trajao " + (endTime-startTime) + " ms" );

        return mostFrequent;
    }

    /**
     * Marshmallow and later ask the font with Paint.hasGlyph. Earlier devices compare the
     * truncated width at size 200 with the learned fallback width, and only an exact match counts
     * as unrenderable. Before a width is learned, any positive width counts as renderable, so an
     * empty string never does.
     */
    public static boolean isEmojiRenderable(String emoji){
        boolean isRenderable = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            isRenderable = measurePaint.hasGlyph(emoji);
        } else if(EmoViewCreator.hasNonRenderableWidth){
            if ((int) EmoViewCreator.measurePaint.measureText(emoji) == EmoViewCreator.nonRenderableWidth){
                isRenderable = false;
            }
        } else {
            isRenderable = EmoViewCreator.measurePaint.measureText(emoji) > 0;
        }

        return isRenderable;
    }

    /**
     * Returns the root built in the constructor; group images keep arriving after it has been
     * returned.
     */
    FrameLayout getView(){
        return emoView;
    }
}
