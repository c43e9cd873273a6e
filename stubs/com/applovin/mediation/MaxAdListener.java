package com.applovin.mediation;

/** Stand-in for AppLovin MAX's ad listener, in the API that AdsPlugin is written against. */
public interface MaxAdListener
{
    void onAdLoaded(MaxAd ad);
    void onAdLoadFailed(String adUnitId, int errorCode);
    void onAdDisplayed(MaxAd ad);
    void onAdHidden(MaxAd ad);
    void onAdClicked(MaxAd ad);
    void onAdDisplayFailed(MaxAd ad, int errorCode);
}
