package com.applovin.mediation;

/** Stand-in for an AppLovin MAX ad, as its listeners get it. */
public interface MaxAd
{
    MaxAdFormat getFormat();
}
