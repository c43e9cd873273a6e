package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.ads.MaxFullscreenAd;

/**
 * Stand-in for the AppLovin SDK (ad service, not rebuilt): initializes at once and shows its
 * mediation debugger as a printed line.
 */
public class AppLovinSdk
{
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private String mediationProvider;

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    /**
     * Reports initialization at once with an empty configuration, while the real SDK contacts
     * AppLovin first.
     */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public void showMediationDebugger() {
        System.out.println("AppLovin mediation debugger: provider " + mediationProvider + MaxFullscreenAd.describeAll());
    }
}
