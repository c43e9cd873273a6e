package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an AppLovin MAX full-screen ad unit (ad service, not rebuilt). A load fills the
 * unit while the device has a network connection; a shown ad plays through at once. Listener
 * calls are posted to the main thread.
 */
public abstract class MaxFullscreenAd implements MaxAd
{
    private static final Map<String, MaxFullscreenAd> units = new LinkedHashMap<>();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Activity activity;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean ready = false;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format, Activity activity) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activity = activity;
        units.put(adUnitId, this);
    }

    /** Each ad unit with its state, for the mediation debugger. */
    public static String describeAll() {
        String text = "";
        for (MaxFullscreenAd unit : units.values()) {
            text += "; " + unit.format + " " + unit.adUnitId + (unit.ready ? " ready" : " not ready");
        }
        return text;
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads whenever the device is online, while real MAX loads can also fail online, for example
     * when no ad is filled.
     */
    public void loadAd() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        mainThread.post(() -> {
            ready = online;
            if (online) {
                listener.onAdLoaded(this);
            } else {
                listener.onAdLoadFailed(adUnitId, -1009);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Plays the whole sequence at once with no user, while real MAX sends these callbacks as the
     * user watches and closes the ad.
     */
    public void showAd() {
        ready = false;
        mainThread.post(() -> {
            listener.onAdDisplayed(this);
            if (format == MaxAdFormat.REWARDED) {
                MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
                rewardedListener.onRewardedVideoStarted(this);
                rewardedListener.onRewardedVideoCompleted(this);
                rewardedListener.onUserRewarded(this, new MaxReward() { });
            }
            listener.onAdHidden(this);
        });
    }
}
