/*
 * Shows ads from Facebook Audience Network, Google AdMob and Unity Ads for one activity at a time:
 * a start interstitial, an exit interstitial that closes the activity, interstitials tied to named
 * user actions, a banner that falls back between networks, and a batch of native ads. getInstance
 * hands out one shared helper and rebinds it to the calling activity, and every ad callback works
 * through that current mContext. The static flags isInterstitialDisplayed and isInterstitialFired
 * are shared by all networks' callbacks so that only one interstitial is shown at a time. onResume
 * prepares the exit ad, Unity and the action ads, and must run before the show methods. onDestroy
 * releases the Facebook interstitials and drops the shared instance.
 */
package com.lanveria.helpers;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanveria.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;

public class AdHelper
{
    /**
     * Shared instance; onDestroy sets it back to null, so the next getInstance call builds a fresh
     * helper with empty action ads and zeroed retry counters.
     */
    private static AdHelper mInstance = null;
    Activity mContext;
    /**
     * Set true by every network's displayed, opened or started callback and false by dismissed,
     * closed or finished; the exit and action paths check it so a second interstitial is not
     * stacked on one already on screen.
     */
    public static boolean isInterstitialDisplayed = false;
    /**
     * Set when showInterstitalForActionName gets an ad on screen and cleared only by the close or
     * finish callbacks; while it is true, every action request shows nothing.
     */
    public static boolean isInterstitialFired = false;
    public static boolean nativeAdsLoaded = false;
    public static boolean isRewarded = false;
    ArrayList<NativeAd> nativeAds;
    AdsListener adsListener;
    NativeAdsManager manager;
    InterstitialAd appExit_facebook;
    /**
     * Counts failed loads of the exit ad; it is never reset, so the exit ad gets at most three
     * reloads per helper instance.
     */
    int appExit_facebook_tryCounter = 0;
    /**
     * Filled once by onResume(true), one entry per configured action.
     */
    ArrayList<MyInterstitial> actionsAd = new ArrayList<MyInterstitial>();
    /**
     * Set only when Unity is shown as the exit ad, so that the finish callback closes the activity
     * only in that case; the callback clears it.
     */
    boolean unityExit = false;
    /**
     * When testAds is true, testDeviceHash is registered with Facebook's AdSettings; testRequestId
     * is added to every AdMob AdRequest built here, whatever testAds is.
     */
    String testDeviceHash = "0";
    String testRequestId = "0";
    boolean testAds = false;
    /**
     * Replaced each time Unity is initialized, by onResume or by a MyInterstitial with a Unity id.
     */
    UnityAdsListener unityAdsListener;
    MyInterstitial startAd;


    public interface AdsListener
    {
        void nativeListen();
    }

    public AdHelper(Activity c)
    {
        mContext = c;
    }

    /**
     * Readiness of the "rewardedVideo" placement only; other placements are not checked.
     */
    public static boolean isVideoReady()
    {
        return UnityAds.isReady("rewardedVideo");
    }

    /**
     * Does nothing when the video is not ready yet; callers get no signal either way.
     */
    public static void showRewardedVideo(Activity activity)
    {
        if (isVideoReady()) {
            UnityAds.show(activity, "rewardedVideo");
        }
    }

    /**
     * Always rebinds mContext to the caller, so the finish calls in ad callbacks act on the most
     * recent activity rather than on the one that created the helper.
     */
    public static synchronized AdHelper getInstance(Activity c)
    {
        if (mInstance == null)
        {
            mInstance = new AdHelper(c);
        }

        mInstance.mContext = c;
        return mInstance;
    }

    /**
     * Clears the displayed flag only when the activity is really finishing, so the flag does not
     * carry over into the next activity's checks; a stop for any other reason leaves it as it is.
     */
    public void onStop()
    {
        if (mContext.isFinishing())
        {
            isInterstitialDisplayed = false;
        }
    }

    /**
     * mContext is cleared first; the listeners that finish the activity check it for null, so
     * callbacks arriving after this do nothing. Only the Facebook interstitials are destroyed
     * here, and the action list is emptied so a new onResume(true) can rebuild it.
     */
    public void onDestroy()
    {
        mInstance = null;
        mContext = null;
        if (appExit_facebook != null)
        {
            appExit_facebook.destroy();
        }
        if (startAd != null)
        {
            startAd.facebookAd.destroy();
        }
        for (MyInterstitial actionAd : actionsAd)
        {
            actionAd.facebookAd.destroy();
        }
        actionsAd.clear();
    }

    /**
     * Must run before showStartInterstitial, which returns false while startAd is null. The unity
     * id "0" keeps Unity out of this slot, and a fire interval of 1 makes every request eligible;
     * the constructor starts both loads at once.
     */
    public void loadStartInterstitial()
    {
        if (mContext.getString(R.string.showAppStart).equalsIgnoreCase("YES"))
        {
            startAd = new MyInterstitial("start", mContext.getString(R.string.appStart_facebook), mContext.getString(R.string.appStart_adMob), "0", 1);

        }
    }


    /**
     * Facebook wins when loaded, otherwise AdMob when loaded; returns false when neither is ready
     * or the Facebook show throws. Unlike the action path, it ignores isInterstitialDisplayed and
     * any fire count.
     */
    public boolean showStartInterstitial()
    {
        if (startAd != null)
        {
            if (startAd.facebookAd != null && startAd.facebookAd.isAdLoaded())
            {
                try
                {
                    startAd.facebookAd.show();
                    return true;
                }
                catch (Exception e)
                {
                    return false;

                }
            }
            else if (startAd.adMobAd != null && startAd.adMobAd.isLoaded())
            {
                startAd.adMobAd.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs three independent setups: the exit interstitial, Unity initialization, and, when action
     * is true, the per-action interstitials.
     */
    public void onResume(boolean action)
    {

        if (mContext.getString(R.string.showAppExit).equalsIgnoreCase("YES"))
        {
            // The exit ad is created only once per helper and is skipped when its id is "0".
            if (!mContext.getString(R.string.appExit_facebook).equalsIgnoreCase("0") && appExit_facebook == null)
            {
                appExit_facebook = new InterstitialAd(mContext, mContext.getString(R.string.appExit_facebook));
                appExit_facebook.setAdListener(new InterstitialAdListener()
                {
                    @Override
                    public void onInterstitialDisplayed(Ad ad)
                    {
                        // The exit ad closes the activity as soon as it appears, not after it is
                        // dismissed; this is how showAppExitInterstitial finishes the activity on
                        // the Facebook path.
                        if (mContext != null && !mContext.isFinishing())
                        {
                            isInterstitialDisplayed = true;
                            mContext.finish();
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad)
                    {
                        isInterstitialDisplayed = false;
                    }

                    @Override
                    public void onError(Ad ad, AdError adError)
                    {
                        // The counter is never reset, so errors 1, 2 and 3 each trigger a reload
                        // and the fourth stops retrying for good.
                        appExit_facebook_tryCounter++;
                        if (appExit_facebook_tryCounter < 4 && appExit_facebook != null)
                        {
                            appExit_facebook.loadAd();
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad)
                    {

                    }

                    @Override
                    public void onAdClicked(Ad ad)
                    {

                    }
                });

                if (testAds)
                {
                    AdSettings.addTestDevice(testDeviceHash);
                }
                appExit_facebook.loadAd();
            }
        }

        // Initializes Unity with the app-level id only when nothing has initialized it yet; a
        // MyInterstitial with its own Unity id may initialize it again later.
        if (!UnityAds.isInitialized())
        {
            unityAdsListener = new UnityAdsListener();
            UnityAds.initialize(mContext, mContext.getString(R.string.unityAd), unityAdsListener, testAds);
            UnityAds.setListener(unityAdsListener);
            UnityAds.setDebugMode(testAds);
        }

        // Built only when the list is still empty, so repeated resumes do not duplicate entries.
        // Index i of the five arrays describes one action: with actionFire[i] = "3", that action
        // shows an ad on every third request. When any array length differs, no action ads are
        // created at all; a non-numeric actionFire entry throws NumberFormatException.
        if (actionsAd.size() == 0 && action)
        {
            String[] actionNames = mContext.getResources().getStringArray(R.array.actionNames);
            String[] actionFacebook = mContext.getResources().getStringArray(R.array.actionFacebook);
            String[] actionAdMob = mContext.getResources().getStringArray(R.array.actionAdMob);
            String[] actionUnityAd = mContext.getResources().getStringArray(R.array.actionUnityAd);
            String[] actionFire = mContext.getResources().getStringArray(R.array.actionFire);

            if (actionNames.length == actionFacebook.length && actionNames.length == actionAdMob.length && actionNames.length == actionUnityAd.length && actionNames.length == actionFire.length)
            {
                for (int i = 0; i < actionNames.length; i++)
                {
                    actionsAd.add(new MyInterstitial(actionNames[i], actionFacebook[i], actionAdMob[i], actionUnityAd[i], Integer.valueOf(actionFire[i])));
                }
            }
        }
    }

    /**
     * Either finishes the activity directly or leaves that to an ad callback: Facebook finishes it
     * in onInterstitialDisplayed, and Unity does so in onUnityAdsFinish through unityExit. When
     * exit ads are off or another interstitial is on screen, the activity finishes at once.
     */
    public void showAppExitInterstitial()
    {
        if (mContext.getString(R.string.showAppExit).equalsIgnoreCase("YES") && !isInterstitialDisplayed)
        {
            if (appExit_facebook != null && appExit_facebook.isAdLoaded())
            {
                try
                {
                    appExit_facebook.show();
                }
                catch (Exception e)
                {
                    if (mContext != null && !mContext.isFinishing())
                    {
                        mContext.finish();
                    }
                }
            }
            else if (UnityAds.isReady())
            {
                // Must be set before show, so the shared finish callback can tell this exit ad
                // from an action ad.
                unityExit = true;
                UnityAds.show(mContext);
            }
            else
            {
                if (mContext != null && !mContext.isFinishing())
                {
                    mContext.finish();
                }
            }
        }
        else
        {
            if (mContext != null && !mContext.isFinishing())
            {
                mContext.finish();
            }
        }

    }

    /**
     * Only the first entry whose name matches, ignoring case, is tried. While an earlier ad is
     * still marked fired, showInterstitial is not called at all, so that entry's request counter
     * does not advance either.
     */
    public boolean showInterstitalForActionName(String actionName)
    {
        boolean shown = false;
        for (int i = 0; i < actionsAd.size(); i++)
        {
            if (actionsAd.get(i).name.equalsIgnoreCase(actionName))
            {
                if (!isInterstitialFired)
                {
                    shown = actionsAd.get(i).showInterstitial();
                    isInterstitialFired = shown;
                }
                break;
            }
        }

        return shown;
    }

    /**
     * Puts the Facebook banner into viewR at once; on an error while the Facebook view is still
     * the only child, it loads an AdMob banner and swaps that in once it has loaded.
     */
    public void addBanner(final ViewGroup viewR)
    {
        if (testAds)
        {
            AdSettings.addTestDevice(testDeviceHash);
        }

        if (viewR != null && mContext.getString(R.string.showBanner).equalsIgnoreCase("YES"))
        {

            // Drops any banner left from an earlier call before the new one is added.
            viewR.removeAllViews();

            final AdView adViewAdMob = new AdView(mContext);
            adViewAdMob.setAdUnitId(mContext.getString(R.string.banner_adMob));
            adViewAdMob.setAdSize(AdSize.SMART_BANNER);

            final com.facebook.ads.AdView adViewFacebook = new com.facebook.ads.AdView(mContext, mContext.getString(R.string.banner_facebook), com.facebook.ads.AdSize.BANNER_HEIGHT_50);


            adViewFacebook.setAdListener(new com.facebook.ads.AdListener()
            {
                int facebookBannerTryCounter = 0;

                @Override
                public void onError(Ad ad, AdError adError)
                {
                    // An error with code 1000 is ignored entirely: no AdMob fallback and no count
                    // toward the retry limit.
                    if (adError != null && adError.getErrorCode()!=1000)
                    {
                        // The fallback starts only while the Facebook view is the sole child; once
                        // the AdMob banner has replaced it, later Facebook errors only count
                        // toward the retry limit.
                        if (viewR != null && viewR.getChildCount() == 1 && viewR.getChildAt(0) instanceof com.facebook.ads.AdView && adViewAdMob != null)
                        {
                            adViewAdMob.setAdListener(new AdListener()
                            {
                                @Override
                                public void onAdLoaded()
                                {
                                    super.onAdLoaded();
                                    // Rechecked on load, because a Facebook refresh may already
                                    // have filled the container between the request and this
                                    // callback.
                                    if (viewR != null && viewR.getChildCount() == 1 && viewR.getChildAt(0) instanceof com.facebook.ads.AdView && adViewAdMob != null)
                                    {
                                        viewR.removeAllViews();
                                        viewR.addView(adViewAdMob);
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode)
                                {
                                    super.onAdFailedToLoad(errorCode);
                                }
                            });

                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice(testRequestId)
                                    .build();
                            adViewAdMob.loadAd(adRequest);
                        }

                        // Reset to zero on every Facebook load; after the fourth counted error in
                        // a row, auto refresh stops and the Facebook view is destroyed, leaving
                        // any AdMob banner in place.
                        facebookBannerTryCounter++;
                        if (facebookBannerTryCounter > 3 && adViewFacebook != null)
                        {
                            adViewFacebook.disableAutoRefresh();
                            adViewFacebook.destroy();
                        }
                    }
                }

                @Override
                public void onAdLoaded(Ad ad)
                {
                    facebookBannerTryCounter = 0;
                    // AdView here is the AdMob class, so the swap happens only when the AdMob
                    // fallback is on screen; the Facebook banner takes its place and the AdMob
                    // view is destroyed. A load while Facebook is already showing changes nothing.
                    if (viewR != null && viewR.getChildCount() == 1 && viewR.getChildAt(0) instanceof AdView && adViewFacebook != null)
                    {
                        viewR.removeAllViews();
                        viewR.addView(adViewFacebook);
                        if (adViewAdMob != null)
                            adViewAdMob.destroy();
                    }
                }

                @Override
                public void onAdClicked(Ad ad)
                {

                }
            });
            if (viewR != null)
            {
                viewR.addView(adViewFacebook);
            }
            adViewFacebook.loadAd();


        }
    }

    /**
     * Resets the list and the loaded flag, then asks Facebook for up to nativeAdsNum ads.
     * listener.nativeListen runs only when a load yields at least one ad; errors are dropped
     * without a callback.
     */
    public void initializeNativeAds(int nativeAdsNum, AdHelper.AdsListener listener)
    {
        adsListener = listener;
        if (testAds)
        {
            AdSettings.addTestDevice(testDeviceHash);
        }
        nativeAds = new ArrayList<NativeAd>();
        nativeAdsLoaded = false;
        manager = new NativeAdsManager(mContext, mContext.getString(R.string.nativeAds_facebook), nativeAdsNum);
        manager.setListener(new NativeAdsManager.Listener()
        {
            @Override
            public void onAdsLoaded()
            {
                // Takes one ad per unique ad the manager reports and appends it to the list, so
                // repeated load callbacks add to what is already there.
                for (int i = 0; i < manager.getUniqueNativeAdCount(); i++)
                {
                    NativeAd nativeAd = manager.nextNativeAd();

                    nativeAds.add(nativeAd);
                }
                nativeAdsLoaded = nativeAds != null && nativeAds.size() > 0;
                if (nativeAdsLoaded)
                {
                    adsListener.nativeListen();
                }
            }

            @Override
            public void onAdError(AdError adError)
            {

            }

        });
        manager.loadAds();
    }

    /**
     * Null until initializeNativeAds has run, and it may still be empty or partly filled until
     * nativeListen is called.
     */
    public ArrayList<NativeAd> getNativeAds()
    {
        return nativeAds;
    }

    /**
     * One interstitial slot: a Facebook and an AdMob interstitial, plus Unity when an id is given.
     * Both networks start loading in the constructor and reload after each close, so the slot
     * stays ready for the next request.
     */
    public class MyInterstitial
    {
        InterstitialAd facebookAd;
        com.google.android.gms.ads.InterstitialAd adMobAd;
        /**
         * Interval between shows: with 3, requests 3, 6 and 9 are eligible; 0 turns the slot off.
         */
        int actionFire;
        int currentActionFire = 0;
        String name;
        int facebookAdTryCounter = 0;
        int adMobAdTryCounter = 0;
        /**
         * A second interval that applies only to AdMob, read from R.string.adMobAction.
         */
        int adMobFire = 0;
        boolean unityAdEnabled = false;

        public MyInterstitial(String n, String facebookId, String adMobId, String unityAd, int f)
        {
            name = n;
            actionFire = f;

            if (testAds)
            {
                AdSettings.addTestDevice(testDeviceHash);
            }

            // "0" means no Unity for this slot; any other value initializes Unity with it and
            // replaces the outer unityAdsListener.
            if (!unityAd.equals("0"))
            {
                unityAdsListener = new UnityAdsListener();
                UnityAds.initialize(mContext, unityAd, unityAdsListener, testAds);
                UnityAds.setListener(unityAdsListener);
                unityAdEnabled = true;
                UnityAds.setDebugMode(testAds);
            }


            facebookAd = new InterstitialAd(mContext, facebookId);
            facebookAd.setAdListener(new InterstitialAdListener()
            {
                @Override
                public void onInterstitialDisplayed(Ad ad)
                {
                    isInterstitialDisplayed = true;
                }

                @Override
                public void onInterstitialDismissed(Ad ad)
                {
                    isInterstitialDisplayed = false; // done showing interstitial ad
                    isInterstitialFired = false; // done firing ad to display on action
                    // Gives the next load a fresh budget of three retries.
                    facebookAdTryCounter = 0;
                    if (facebookAd != null)
                    {
                        facebookAd.loadAd(); // load next ad for next time
                    }
                }

                @Override
                public void onError(Ad ad, AdError adError)
                {
                    // Same limit as the exit ad: three reloads after the first failure, reset only
                    // when an ad is dismissed.
                    facebookAdTryCounter++;
                    if (facebookAdTryCounter < 4 && facebookAd != null)
                    {
                        facebookAd.loadAd();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad)
                {
                }

                @Override
                public void onAdClicked(Ad ad)
                {

                }
            });
            facebookAd.loadAd();

            // Must be a non-zero integer, since it divides the request counter in
            // showInterstitial.
            adMobFire = Integer.parseInt(mContext.getString(R.string.adMobAction));
            adMobAd = new com.google.android.gms.ads.InterstitialAd(mContext);
            adMobAd.setAdUnitId(adMobId);
            adMobAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                    adMobAdTryCounter = 0;
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice(testRequestId)
                            .build();
                    if (adMobAd != null)
                    {
                        adMobAd.loadAd(adRequest);
                    }
                    // The flags are cleared after the reload is requested, so a new action can
                    // fire while the next ad is still loading.
                    isInterstitialDisplayed = false;
                    isInterstitialFired = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                    adMobAdTryCounter++;
                    if (adMobAdTryCounter < 4 && adMobAd != null)
                    {
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice(testRequestId)
                                .build();
                        adMobAd.loadAd(adRequest);
                    }
                }

                @Override
                public void onAdLeftApplication()
                {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened()
                {
                    super.onAdOpened();
                    isInterstitialDisplayed = true;
                }
            });


            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(testRequestId)
                    .build();
            adMobAd.loadAd(adRequest);

        }

        /**
         * The counter advances on every call, even when nothing can be shown. With actionFire 3
         * and adMobFire 2: request 3 shows Facebook if it is loaded, skips AdMob because 3 % 2 is
         * not 0, then tries Unity; request 6 may use AdMob.
         */
        public boolean showInterstitial()
        {
            boolean shown = false;

            if (actionFire != 0)
            {
                currentActionFire++;
                if (currentActionFire % actionFire == 0)
                {
                    if (!isInterstitialDisplayed)
                    {
                        if (facebookAd != null && facebookAd.isAdLoaded())
                        {
                            try
                            {
                                facebookAd.show();
                                shown = true;
                            }
                            catch (Exception e)
                            {
                                shown = false;
                            }
                        }
                        else if (adMobAd != null && adMobAd.isLoaded() && currentActionFire % adMobFire == 0)
                        {
                            adMobAd.show();
                            shown = true;
                        }
                        else if (UnityAds.isReady() && unityAdEnabled)
                        {
                            // Cleared so the shared finish callback does not close the activity
                            // after an action ad.
                            unityExit = false;
                            UnityAds.show(mContext);
                            shown = true;
                        }
                    }
                }
            }
            return shown;
        }
    }

    /**
     * Shared by every Unity initialization in this helper; events from every placement, rewarded
     * video included, update the same static flags.
     */
    private class UnityAdsListener implements IUnityAdsListener
    {
        @Override
        public void onUnityAdsReady(final String s)
        {

        }

        @Override
        public void onUnityAdsStart(final String s)
        {
            isInterstitialDisplayed = true;
        }

        @Override
        public void onUnityAdsFinish(final String s, UnityAds.FinishState finishState)
        {
            isInterstitialDisplayed = false;
            isInterstitialFired = false;
            if (mContext != null && !mContext.isFinishing() && unityExit)
            {
                mContext.finish();
            }
            // Always reset, so one exit ad cannot cause a later Unity ad to close the activity.
            unityExit = false;
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s)
        {
        }
    }
}
