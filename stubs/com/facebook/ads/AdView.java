/* Stand-in for the Facebook Audience Network SDK, which no registry here serves: only the members the app calls. No ad ever fills. */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty banner view; every load ends in the listener's error callback. */
public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            // Fires inside loadAd; the SDK calls back later.
            listener.onError(this, AdError.NO_FILL);
        }
    }

    public void disableAutoRefresh() {
    }

    public void destroy() {
        listener = null;
    }
}
