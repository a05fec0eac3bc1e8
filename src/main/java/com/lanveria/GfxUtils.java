package com.lanveria;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Screen metrics shared by the keyboard and the menus, and the bitmap helpers they draw with.
 */
public class GfxUtils {
    /**
     * Zero until init runs; anything sized from these (Host.layout measures at screenWidth) must
     * come after it.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static boolean isOrientationChanged = false;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }

    /**
     * A width x height bitmap: the left and right caps scaled to the height at their own aspect
     * ratio, and the middle stretched over the space between them.
     */
    public static Bitmap mergeRowBitmaps(Resources res, int width, int height, int leftResId, int middleResId, int rightResId) {
        Bitmap left = BitmapFactory.decodeResource(res, leftResId);
        Bitmap middle = BitmapFactory.decodeResource(res, middleResId);
        Bitmap right = BitmapFactory.decodeResource(res, rightResId);

        // A cap keeps its aspect ratio at the row height but never takes more than half the row.
        // For example, a 40x80 cap at height 40 scales to 20 wide, and in a 30-wide row it is held
        // to 15.
        int leftWidth = Math.min(width / 2, left.getWidth() * height / left.getHeight());
        // The right cap only gets what the left left over, so the middle rect is never negative
        // and shrinks to zero width when the caps fill the row.
        int rightWidth = Math.min(width - leftWidth, right.getWidth() * height / right.getHeight());

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A null source rect draws the whole bitmap, scaled into the destination rect.
        canvas.drawBitmap(left, null, new Rect(0, 0, leftWidth, height), null);
        canvas.drawBitmap(middle, null, new Rect(leftWidth, 0, width - rightWidth, height), null);
        canvas.drawBitmap(right, null, new Rect(width - rightWidth, 0, width, height), null);
        return result;
    }

    /**
     * The image scaled to the mask's size, then combined with the mask by the given mode (DST_IN
     * keeps the image where the mask is opaque).
     */
    public static Bitmap getMaskedBitmap(Resources res, int imageResId, int maskResId, PorterDuff.Mode mode) {
        Bitmap image = BitmapFactory.decodeResource(res, imageResId);
        Bitmap mask = BitmapFactory.decodeResource(res, maskResId);

        // The result takes the mask's size, not the image's.
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, null, new Rect(0, 0, mask.getWidth(), mask.getHeight()), null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(mode));
        // The image must be drawn first, as the destination; the mask drawn over it with the mode
        // decides what stays, and swapping the order swaps their roles.
        canvas.drawBitmap(mask, 0, 0, paint);
        return result;
    }

    /**
     * The largest whole text size at which the text's bounds fit in width x height; 1 when even
     * that is too large. The paint's text size is changed.
     */
    public static int findMaxFontSizeToFit(String text, int width, int height, Paint paint) {
        Rect bounds = new Rect();
        // Size 1 is never measured, so it comes back even when it is too big. Empty text has empty
        // bounds and comes back as height.
        int size = 1;
        // Each pass tries one more than the last size that fit, so the result never exceeds
        // height; for height 20 it is at most 20.
        while (size < height) {
            paint.setTextSize(size + 1);
            paint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.width() > width || bounds.height() > height) {
                break;
            }
            size++;
        }
        return size;
    }
}
