/*
 * Wraps the AppLovin MAX SDK so native game code can show one interstitial and one rewarded ad
 * unit and hear back about them. The constructor stores the activity and both unit ids in static
 * fields, initializes the SDK, and in its completion callback builds both ad objects with this
 * instance as listener and starts their first loads. Static entry points check readiness and show
 * ads, while the listener callbacks forward load, display and reward events to native methods and
 * reload an ad after it hides or fails to show. The static methods that touch the ad objects
 * depend on that init callback having run, since the ad fields are null until then.
 */
package com.lorsarix.appodeal;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.concurrent.TimeUnit;

/**
 * One instance acts as listener for both formats, but all state is static, so a second instance
 * would replace the activity and unit ids used by every caller.
 */
public class AdsPlugin implements MaxAdListener, MaxRewardedAdListener
{
    private static android.app.Activity app;
    private static MaxInterstitialAd interstitialAd;
    private static MaxRewardedAd rewardedAd;

    /**
     * Raised only when playAd actually calls showAd, so onRewardedVideoStarted reports
     * nativeStartVideo(true) once per playAd call; it is cleared when that start is reported, on
     * display failure, and when the rewarded ad is created.
     */
    static private boolean showVideoStarted = false;
    static private String interstitialAdUnit;
    static private String rewardedAdUnit;

    public AdsPlugin(android.app.Activity a, String interstitialAdUnitValue, String rewardedAdUnitValue) {
        app = a;
        interstitialAdUnit = interstitialAdUnitValue;
        rewardedAdUnit = rewardedAdUnitValue;

        AppLovinSdk.getInstance(app).setMediationProvider("max");

        AppLovinSdk.initializeSdk(app, configuration -> {
            // AppLovin SDK is initialized, start loading ads
            createInterstitialAd();
            createRewardedAd();
        });
    }


    /**
     * Valid only after the SDK init callback has created rewardedAd.
     */
    static public boolean isVideoAvailabled() {
        return rewardedAd.isReady();
    }

    static public boolean isInterstitialAvailabled() {
        return interstitialAd.isReady();
    }

    // Playing & Showing Ads
    static public void playAd() {
        // Readiness is rechecked on the UI thread, so the flag is raised only when showAd really
        // runs there.
        app.runOnUiThread(new Runnable() {
            public void run() {
                if (rewardedAd.isReady()) {
                    showVideoStarted = true;
                    rewardedAd.showAd();
                }
            }
        });
    }

    /**
     * Unlike playAd, this shows on the caller's thread rather than posting to the UI thread.
     */
    static public void showInterstitial() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        }
    }

    void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(interstitialAdUnit, app);
        interstitialAd.setListener(this);

        // Load the first ad
        interstitialAd.loadAd();
    }

    void createRewardedAd() {
        // The rewarded object comes from getInstance for the unit id, while the interstitial is
        // constructed new each time.
        rewardedAd = MaxRewardedAd.getInstance(rewardedAdUnit, app);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
        // Clearing here drops any start report left pending from before the rewarded ad was set
        // up.
        showVideoStarted = false;
    }

    /**
     * Implemented in native game code; the listener callbacks below report through these.
     */
    public static native void nativeStartVideo(boolean showed);
    public static native void nativeFinishedVideo(boolean completed);
    public static native void nativeOnRewardedVideoLoaded(boolean loaded);
    public static native void nativeOnInterstitialLoaded(boolean loaded);
    public static native void nativeStartInterstital();


    // MAX Ad Listener
    @Override
    public void onAdLoaded(MaxAd maxAd)
    {
        if (maxAd.getFormat().equals(MaxAdFormat.REWARDED)) {
            nativeOnRewardedVideoLoaded(true);
        }
        if (maxAd.getFormat() == MaxAdFormat.INTERSTITIAL) {
            nativeOnInterstitialLoaded(true);
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final int errorCode)
    {
        // Any unit id other than the rewarded one is reported as an interstitial load failure.
        if (adUnitId.equals(rewardedAdUnit)) {
            nativeOnRewardedVideoLoaded(false);
        } else {
            nativeOnInterstitialLoaded(false);
        }

        // Retry loading after a short delay
        long delayMillis = TimeUnit.SECONDS.toMillis( 2 );

        if (adUnitId.equals(interstitialAdUnit)) {
            // new Handler() binds to the calling thread's Looper, so this callback has to arrive
            // on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd();
                }
            }, delayMillis );
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rewardedAd.loadAd();
                }
            }, delayMillis );
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd)
    {
        // Only interstitials report a display start here; rewarded starts go through
        // onRewardedVideoStarted.
        if (maxAd.getFormat() == MaxAdFormat.INTERSTITIAL) {
            nativeStartInterstital();
        }
    }

    @Override
    public void onAdHidden(final MaxAd maxAd)
    {
        // Ad is hidden. Pre-load the next ad
        if (maxAd.getFormat() == MaxAdFormat.INTERSTITIAL) {
            // Any format that is not an interstitial reloads rewardedAd.
            interstitialAd.loadAd();
        } else {
            rewardedAd.loadAd();
        }
    }

    @Override
    public void onAdClicked(final MaxAd maxAd) { }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final int errorCode) {

        // Clearing the flag keeps a failed show from later producing a start report.
        showVideoStarted = false;
        if (maxAd.getFormat() == MaxAdFormat.REWARDED) {
            // A rewarded display failure is reported as a start that did not happen.
            nativeStartVideo(false);
        }
        // Ad failed to display. Load the next ad
        if (maxAd.getFormat() == MaxAdFormat.INTERSTITIAL) {
            interstitialAd.loadAd();
        } else {
            rewardedAd.loadAd();
        }
    }

    // MAX Reward Ad Listener
    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd)
    {
        if (showVideoStarted)
            {
            nativeStartVideo(true);
            showVideoStarted = false;
        }
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd) { }

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward)
    {
        // Rewarded ad was displayed and user should receive the reward
        nativeFinishedVideo(true);
    }

    /**
     * Opens the SDK's mediation debugger screen; needs the constructor to have set app.
     */
    public static void debugView(){
        AppLovinSdk.getInstance(app).showMediationDebugger();
    }
}
