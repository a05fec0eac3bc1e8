/* Stand-in for the Facebook Audience Network SDK, which no registry here serves: only the members the app calls. No ad ever fills. */
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

/** Never created here, since no native ad ever fills. */
public class NativeAd implements Ad {

    public static class Image {
    }

    /**
     * No-op; the SDK loads the image.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }
}
