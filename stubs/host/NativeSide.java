/*
 * Robolectric shadows replace the plug-ins' native methods in tests, so instead of reaching native
 * code each one formats its arguments through call and appends the text to the shared calls list
 * in call order.
 */
package host;

import com.lorsarix.appodeal.AdsPlugin;
import com.lorsarix.extensions.InApps;
import com.lorsarix.extensions.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's C++ side: Robolectric shadows of the plug-ins' native methods, each of
 * which prints its call as name(arg, arg, ...) and keeps it in calls.
 */
public class NativeSide
{
    public static final List<String> calls = new ArrayList<>();

    static void call(String name, Object... args) {
        String text = Arrays.toString(args);
        text = name + "(" + text.substring(1, text.length() - 1) + ")";
        System.out.println("native: " + text);
        calls.add(text);
    }

    @Implements(InApps.class)
    public static class InAppsNatives {
        @Implementation
        protected static void nativeResultPurchase(String resultMsg) {
            call("nativeResultPurchase", resultMsg);
        }

        @Implementation
        protected static void nativeResultDetails(boolean success, boolean isSubscription, float price, String priceString, String productId, String description, String title, String currencyCode, String subscriptionPeriod, String freeTrialPeriod) {
            call("nativeResultDetails", success, isSubscription, price, priceString, productId, description, title, currencyCode, subscriptionPeriod, freeTrialPeriod);
        }
    }

    @Implements(AdsPlugin.class)
    public static class AdsPluginNatives {
        @Implementation
        protected static void nativeStartVideo(boolean showed) {
            call("nativeStartVideo", showed);
        }

        @Implementation
        protected static void nativeFinishedVideo(boolean completed) {
            call("nativeFinishedVideo", completed);
        }

        @Implementation
        protected static void nativeOnRewardedVideoLoaded(boolean loaded) {
            call("nativeOnRewardedVideoLoaded", loaded);
        }

        @Implementation
        protected static void nativeOnInterstitialLoaded(boolean loaded) {
            call("nativeOnInterstitialLoaded", loaded);
        }

        @Implementation
        protected static void nativeStartInterstital() {
            call("nativeStartInterstital");
        }
    }

    @Implements(Utils.class)
    public static class UtilsNatives {
        @Implementation
        protected static void setInstallSource(String value, boolean googlePlay, boolean amazon) {
            call("setInstallSource", value, googlePlay, amazon);
        }
    }
}
