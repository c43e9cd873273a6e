package host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play's billing service, which BillingProcessor binds to (not rebuilt). It
 * lists the products of stubs/catalogue.json and answers unpaid: nothing is owned until a test's
 * own call to own adds it, and the buy intent opens a screen that the host cancels.
 */
public class BillingService extends IInAppBillingService.Stub
{
    public static final String BUY_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final Map<String, JSONObject> catalogue = new HashMap<>();
    /** Owned purchases in Play's purchase-data JSON, by purchase token. */
    private static final Map<String, JSONObject> owned = new HashMap<>();

    private final Application app;

    private BillingService(Application app) {
        this.app = app;
    }

    /** Binds the service for BillingProcessor's intent, with its catalogue and nothing owned. */
    public static void install(Application app) throws Exception {
        JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), "UTF-8"));
        for (int i = 0; i < products.length(); i++) {
            catalogue.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i));
        }
        owned.clear();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()), new BillingService(app));
    }

    /** Adds an owned purchase. Only tests call it: the stand-in itself answers unpaid. */
    public static void own(String productId, String token, boolean autoRenewing) throws JSONException {
        owned.put(token, new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                .put("purchaseToken", token).put("purchaseState", 0).put("autoRenewing", autoRenewing));
    }

    /** Whether the purchase with this token is held for this product. */
    public static boolean holds(String productId, String token) {
        JSONObject purchase = owned.get(token);
        return purchase != null && purchase.optString("productId").equals(productId);
    }

    private static boolean listed(String productId, String type) {
        JSONObject product = catalogue.get(productId);
        return product != null && product.optString("type").equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (listed(productId, type)) {
                details.add(catalogue.get(productId).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", Constants.BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!listed(sku, type)) {
            result.putInt("RESPONSE_CODE", Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        // The buy intent names an action that no shown activity handles, while Play's intent opens
        // its payment screen.
        Intent buy = new Intent(BUY_SCREEN).putExtra("productId", sku);
        result.putInt("RESPONSE_CODE", Constants.BILLING_RESPONSE_RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (listed(purchase.optString("productId"), type)) {
                data.add(purchase.toString());
                // Signatures are empty strings, while Play signs the data of each purchase.
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", Constants.BILLING_RESPONSE_RESULT_OK);
        // No INAPP_PURCHASE_ITEM_LIST, which Play's bundle also carries, and the continuation
        // token is ignored.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? Constants.BILLING_RESPONSE_RESULT_OK : Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        // Returns null, while Play returns a response bundle.
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }
}
