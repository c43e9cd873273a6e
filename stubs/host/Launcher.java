package host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lorsarix.extensions.InApps;
import com.stereo7games.syndicate3.R;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host: Android (Robolectric) launches AppActivity, then each line of standard
 * input is a call that the game makes through JNI, or a host action, and what the device did is
 * printed after it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    public static ActivityController<AppActivity> controller;
    private static NetworkInfo network;
    private static ShadowActivity.IntentSenderRequest answered;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Launcher.class, "session"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Installs the stand-ins, gives the device its facts and launches AppActivity. */
    public static AppActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NativeSide.calls.clear();
        BillingService.install(app);
        ValidationServer.start(Uri.parse(app.getString(R.string.validate_purchase_url)).getPort());
        // A fixed id, while ANDROID_ID differs from one real device to another.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a7e21d04b68");
        // The installer is always Play's package, so the install source always reads as Play.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // A fixed certificate takes the place of the signing certificate that a real installed
        // package carries.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("5374616e642d696e206365727469666963617465") };
        ShadowAlarmManager.setAutoSchedule(true);
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        answered = null;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Runs what is due on the main thread; the store's buy screen answers unpaid. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentSenderRequest buy = activity.getLastIntentSenderRequest();
        if (buy != null && buy != answered) {
            answered = buy;
            // Every new buy screen is answered as cancelled by the user, while Play's screen lets
            // the user pay.
            activity.callOnActivityResult(buy.requestCode, AppActivity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", Constants.BILLING_RESPONSE_RESULT_USER_CANCELED));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets seconds pass: background work runs, the clock advances and due alarms go off. */
    public static void pass(double seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 10; step++) {
            // Only 20 ms of real time per 100 ms of looper time: pass(2) runs 20 steps and gives
            // background threads about 0.4 s of wall clock, while posts and alarms see 2 s.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** BillingProcessor's part once a purchase has passed its signature check. */
    public static void purchased(String productId, String token) throws Exception {
        InApps inApps = ReflectionHelpers.getField(controller.get(), "inApps");
        String data = new JSONObject().put("productId", productId).put("purchaseToken", token).put("orderId", "GPA." + token).toString();
        // No Play round trip and an empty signature: InApps is called as if a verified purchase
        // had arrived.
        inApps.onProductPurchased(productId, new TransactionDetails(new PurchaseInfo(data, "")));
    }

    public static void setNetwork(boolean connected) {
        // Changes only the status of the network info captured at launch; no real connection
        // changes.
        shadowOf(network).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void session() throws Exception {
        launch();
        Set<Notification> shown = new HashSet<>();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = input.readLine()) != null) {
            List<String> words = new ArrayList<>();
            Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            if (words.isEmpty()) {
                continue;
            }
            try {
                act(words);
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            settle();
            report(shown);
        }
        controller.pause().stop().destroy();
        System.out.println("services unbound: " + shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    private static void act(List<String> words) throws Exception {
        String command = words.get(0);
        List<String> args = words.subList(1, words.size());
        if (command.equals("pause")) {
            controller.pause().stop();
        } else if (command.equals("resume")) {
            controller.restart().resume();
        } else if (command.equals("network")) {
            setNetwork(args.get(0).equals("on"));
        } else if (command.equals("purchased")) {
            purchased(args.get(0), args.get(1));
        } else if (command.equals("wait")) {
            pass(Double.parseDouble(args.get(0)));
        } else {
            Object value = call(command, args);
            if (value != null) {
                System.out.println("= " + value);
            }
        }
    }

    /** Calls the public static method Class.method of the plug-ins with the arguments converted. */
    private static Object call(String target, List<String> args) throws Exception {
        String[] name = target.split("\\.");
        Class<?> type;
        try {
            type = Class.forName("com.lorsarix.extensions." + name[0]);
        } catch (ClassNotFoundException e) {
            type = Class.forName("com.lorsarix.appodeal." + name[0]);
        }
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name[1]) || !Modifier.isStatic(method.getModifiers())
                    || (method.isVarArgs() ? args.size() < params.length - 1 : args.size() != params.length)) {
                continue;
            }
            Object[] values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                values[i] = method.isVarArgs() && i == params.length - 1
                        ? args.subList(i, args.size()).toArray(new String[0])
                        : convert(params[i], args.get(i));
            }
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String value) throws Exception {
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == float.class) {
            return Float.parseFloat(value);
        } else if (type == byte[].class) {
            return value.getBytes("UTF-8");
        }
        return value;
    }

    /** Prints what the device did: activities started, notifications, vibrations, finishing. */
    private static void report(Set<Notification> shown) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("device: activity started, " + started.getAction() + " " + started.getData());
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (shown.add(notification)) {
                System.out.println("device: notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.getMilliseconds() > 0) {
            System.out.println("device: vibrates " + vibrator.getMilliseconds() + " ms");
            ShadowVibrator.reset();
        }
        if (controller.get().isFinishing()) {
            System.out.println("device: the app finishes");
        }
    }
}
