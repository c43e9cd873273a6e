package com.applovin.sdk;

/** Stand-in for AppLovin's SDK configuration, handed to the initialization listener. */
public class AppLovinSdkConfiguration
{
}
