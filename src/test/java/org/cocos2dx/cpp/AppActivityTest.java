/*
 * Robolectric tests drive the plug-ins through their static entry points and check what they tell
 * the game through NativeSide.calls, a shared list with one formatted string for each native
 * callback. Each test starts from Launcher.launch, which clears that list, installs the billing
 * service and validation server and settles the main looper. Launch leaves three calls, so several
 * assertions count from index 3. Asynchronous work runs only when a test calls Launcher.settle or
 * Launcher.pass, because the main looper does nothing until it is idled.
 */
package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.anjlab.android.iab.v3.Constants;
import com.applovin.mediation.MaxAdListener;
import com.lorsarix.appodeal.AdsPlugin;
import com.lorsarix.extensions.InApps;
import com.lorsarix.extensions.NotificationsPlugin;
import com.lorsarix.extensions.Utils;

import host.BillingService;
import host.Launcher;
import host.NativeSide;
import host.ValidationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    private AppActivity activity;
    /**
     * Shared with NativeSide and cleared by each launch, so tests can read calls by position and
     * by count.
     */
    private final List<String> calls = NativeSide.calls;

    @Before
    public void start() throws Exception {
        activity = Launcher.launch();
    }

    private String last() {
        // Gives an empty string instead of throwing when nothing was recorded, so assertions on
        // last() fail with a readable mismatch.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }

    private String purchased(String productId, String token) throws Exception {
        // The count is taken first so the loop can tell when the validation answer has arrived.
        int before = calls.size();
        Launcher.purchased(productId, token);
        // Up to 250 steps of 0.1 s: 25 s of looper time and about 5 s of real sleep (250 × 20 ms).
        // The loop stops at the first new call; if none comes, the previous last call is returned.
        for (int i = 0; i < 250 && calls.size() == before; i++) {
            Launcher.pass(0.1);
        }
        return last();
    }

    @Test
    public void startJoinsThePlugins() {
        // The install source is first because onCreate reports it directly, while ad load results
        // are always posted to the main looper. The two load calls may arrive in either order,
        // hence contains.
        assertEquals("setInstallSource(com.android.vending, true, false)", calls.get(0));
        assertTrue(calls.contains("nativeOnInterstitialLoaded(true)"));
        assertTrue(calls.contains("nativeOnRewardedVideoLoaded(true)"));
    }

    @Test
    public void openStorePageViewsTheMarket() {
        Utils.openStorePage();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.stereo7games.syndicate3", started.getDataString());
    }

    @Test
    public void internetFollowsTheNetwork() {
        assertTrue(Utils.isInternetAvailable());
        Launcher.setNetwork(false);
        assertFalse(Utils.isInternetAvailable());
    }

    @Test
    public void vibrateTakesSeconds() {
        Utils.vibrate(0.25f);
        // Seconds become milliseconds: 0.25 × 1000 = 250.
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void deviceAndAppFacts() {
        // The id is the value Launcher.launch writes to Settings.Secure.
        assertEquals("5f3c9a7e21d04b68", Utils.getDeviceId());
        assertEquals("Robolectric", Utils.getDeviceName());
        assertEquals("US", Utils.getCountry());
        assertEquals("com.stereo7games.syndicate3", Utils.getPackageName());
        assertEquals("1.0", Utils.getVersionName());
        assertEquals(1, Utils.getVersionCode());
    }

    @Test
    public void validateFinishesUnlessTheCertificateIsListed() throws Exception {
        Utils.Validate();
        assertFalse(activity.isFinishing());
        // Flag 64 is PackageManager.GET_SIGNATURES, and the first signature is the one
        // Launcher.launch installed. No listed values passes, a list holding the certificate's
        // uppercase SHA-1 passes, and a list without it finishes the activity.
        byte[] certificate = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 64).signatures[0].toByteArray();
        Utils.Validate("00ff", Utils.getSHA1(certificate).toUpperCase());
        assertFalse(activity.isFinishing());
        Utils.Validate("00ff");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestDetailsSendsEachListedProduct() {
        // unknown is not in the catalogue, so two details come back; subtracting 3 skips the calls
        // left by launch.
        InApps.addProduct("gems_100");
        InApps.addProduct("vip_month");
        InApps.addProduct("unknown");
        InApps.requestDetails();
        assertEquals(2, calls.size() - 3);
        // A one-off product reports false for the second flag and empty period fields, unlike
        // vip_month below.
        assertTrue(calls.contains("nativeResultDetails(true, false, 0.99, $0.99, gems_100, A pouch of gems, 100 gems, USD, , )"));
        assertEquals("nativeResultDetails(true, true, 4.99, $4.99, vip_month, Double rewards every day, VIP, USD, P1M, P3D)", last());
    }

    @Test
    public void requestDetailsQueriesBatchesOfTwenty() {
        // Exactly twenty unknown ids make one full batch in which nothing is found, reported as a
        // single failed details call.
        for (int i = 0; i < 20; i++) {
            InApps.addProduct("unknown" + i);
        }
        InApps.requestDetails();
        assertEquals("nativeResultDetails(false, false, 0.0, , , , , , , )", last());
        for (int i = 0; i < 20; i++) {
            InApps.addProduct("unknown" + i);
        }
        // gems_500 comes after at least twenty ids, whether InApps keeps or drops the duplicates,
        // so it is found only if a later batch is queried.
        InApps.addProduct("gems_500");
        InApps.requestDetails();
        assertTrue(last().contains("gems_500"));
    }

    @Test
    public void purchaseEndsUnpaidThroughActivityResult() {
        InApps.purchase("gems_100");
        // settle answers the buy screen with USER_CANCELED, which InApps reports as errorcode 1.
        Launcher.settle();
        assertEquals("nativeResultPurchase(result:fail,errorcode:1,id:gems_100)", last());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // unknown is not listed, so getBuyIntent answers ITEM_UNAVAILABLE and no screen opens. A
        // count of 4 (three from launch plus the failure above) shows nothing was reported for it.
        InApps.purchase("unknown");
        Launcher.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(4, calls.size());
    }

    @Test
    public void validationAnswersThePurchase() throws Exception {
        BillingService.own("gems_100", "T1", false);
        assertEquals("nativeResultPurchase(purchaseToken:T1,orderId:GPA.T1,is_test:yes,result:ok,id:gems_100,valid:yes)",
                purchased("gems_100", "T1"));
        assertEquals("nativeResultPurchase(purchaseToken:forged,orderId:GPA.forged,is_test:not_validated_or_failed,result:fail,id:gems_100,errormsg:not_validated,valid:no)",
                purchased("gems_100", "forged"));
        // With the server down the connection fails, ValidatePurchase keeps onValidatedAndIgnore,
        // and the purchase stays ok with valid:no.
        ValidationServer.stop();
        BillingService.own("gems_100", "T2", false);
        assertEquals("nativeResultPurchase(purchaseToken:T2,orderId:GPA.T2,is_test:not_validated_or_failed,result:ok,id:gems_100,valid:no)",
                purchased("gems_100", "T2"));
    }

    @Test
    public void consumeRemovesTheOwnedProduct() throws Exception {
        BillingService.own("gems_100", "T3", false);
        InApps.isSubscribed("vip_month"); // reloads owned purchases
        // Depends on the line above having loaded T3 into InApps, because own changes only the
        // service's map.
        InApps.consume("gems_100");
        assertFalse(BillingService.holds("gems_100", "T3"));
    }

    @Test
    public void alreadyOwnedErrorConsumes() throws Exception {
        BillingService.own("gems_100", "T4", false);
        InApps.isSubscribed("vip_month");
        InApps.purchase("gems_100");
        InApps inApps = ReflectionHelpers.getField(activity, "inApps");
        // Calls the billing error callback directly on the activity's private instance.
        inApps.onBillingError(Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
        assertFalse(BillingService.holds("gems_100", "T4"));
        // errorcode 7 is the ITEM_ALREADY_OWNED code passed in, and T4 was consumed on the way.
        assertEquals("nativeResultPurchase(result:fail,errorcode:7,id:gems_100)", last());
    }

    @Test
    public void subscriptionState() throws Exception {
        assertTrue(InApps.isSubscription("vip_month"));
        assertFalse(InApps.isSubscription("gems_100"));
        assertFalse(InApps.isSubscribed("vip_month"));
        // Owned with autoRenewing true, which is the flag subscriptionIsAutoRenew is checked
        // against.
        BillingService.own("vip_month", "T5", true);
        assertTrue(InApps.isSubscribed("vip_month"));
        assertTrue(InApps.subscriptionIsAutoRenew("vip_month"));
    }

    @Test
    public void notificationPostsOnlyInTheBackground() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // The assertions show the arguments are text, delay in seconds and id. The app is in
        // front, so when the 1 s alarm goes off during pass(2) nothing is posted.
        NotificationsPlugin.show("In front", 1, 3);
        Launcher.pass(2);
        assertEquals(0, notifications.size());
        NotificationsPlugin.show("Old news", 5, 1);
        NotificationsPlugin.show("Come back", 5, 1);
        NotificationsPlugin.show("Never", 5, 2);
        NotificationsPlugin.cancel(2);
        // Id 1 is scheduled twice and id 2 is cancelled, which leaves one alarm; the In front
        // alarm already went off.
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // Pausing runs onPause, which clears the foreground flag, so the alarm due after 5 s posts
        // during pass(6).
        Launcher.controller.pause();
        Launcher.pass(6);
        Notification notification = notifications.getNotification(1);
        assertEquals(1, notifications.size());
        // The later text replaced Old news under the same id.
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rewardedVideoPlaysAndReloads() {
        assertTrue(AdsPlugin.isVideoAvailabled());
        AdsPlugin.playAd();
        Launcher.settle();
        // Entries 3 to 5, after the three from launch: the video starts, finishes, and a fresh
        // load reports ready.
        assertEquals("[nativeStartVideo(true), nativeFinishedVideo(true), nativeOnRewardedVideoLoaded(true)]", calls.subList(3, 6).toString());
    }

    @Test
    public void interstitialShowsAndReloads() {
        assertTrue(AdsPlugin.isInterstitialAvailabled());
        AdsPlugin.showInterstitial();
        Launcher.settle();
        // An interstitial reports only its start and the reload that follows.
        assertEquals("[nativeStartInterstital(), nativeOnInterstitialLoaded(true)]", calls.subList(3, calls.size()).toString());
    }

    @Test
    public void failedLoadRetriesAfterTwoSeconds() throws Exception {
        // Offline, the load fails; the plug-in's own retry comes during pass(2), after the network
        // is back.
        Launcher.setNetwork(false);
        AdsPlugin.playAd();
        Launcher.settle();
        assertEquals("nativeOnRewardedVideoLoaded(false)", last());
        Launcher.setNetwork(true);
        Launcher.pass(2);
        assertEquals("nativeOnRewardedVideoLoaded(true)", last());
    }

    @Test
    public void failedDisplayReportsAndReloads() {
        // The registered listener is reached by reflection, because showAd always plays through
        // and never fails a display.
        Object rewardedAd = ReflectionHelpers.getStaticField(AdsPlugin.class, "rewardedAd");
        MaxAdListener plugin = ReflectionHelpers.getField(rewardedAd, "listener");
        plugin.onAdDisplayFailed((com.applovin.mediation.MaxAd) rewardedAd, -1);
        Launcher.settle();
        assertEquals("[nativeStartVideo(false), nativeOnRewardedVideoLoaded(true)]", calls.subList(3, calls.size()).toString());
    }

    @Test
    public void debugViewShowsTheAdUnits() {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Captures the debugger's printed line; System.out is restored before asserting.
        System.setOut(new PrintStream(shown));
        AdsPlugin.debugView();
        System.setOut(out);
        assertTrue(shown.toString().contains("REWARDED syndicate3_rewarded ready"));
    }

    @Test
    public void destroyReleasesBilling() {
        Launcher.controller.pause().stop().destroy();
        // One unbound connection: the billing binding released through onDestroy.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
