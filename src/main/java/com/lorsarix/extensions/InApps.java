/*
 * Bridges an in-app billing library's BillingProcessor to native game code for product listings,
 * purchases, consumption and subscription checks. The constructor creates the processor and stores
 * itself in the static me, which most static entry points check before touching instance state.
 * Product ids collected with addProduct are queried in batches of up to 20 by requestDetails and
 * each listing is reported through nativeResultDetails. A purchase records the product id and
 * raises waitPurchaseResult; when the library reports success, the purchase goes either to an
 * optional ValidatePurchase, whose handler callbacks end in sendResultPurchaseToNative, or
 * straight to that method, while onBillingError reports failures only while a purchase is pending.
 */
package com.lorsarix.extensions;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

public class InApps implements BillingProcessor.IBillingHandler, ValidatePurchase.Handler
{
    /**
     * The single live instance; static methods that check it return early until the constructor
     * has run.
     */
    private static InApps me = null;
    private static Activity app;
    private static BillingProcessor billingProcessor;
    private static String  licenseKey;
    /**
     * Optional; when null, a completed purchase is reported at once as unvalidated.
     */
    public  ValidatePurchase validatePurchase;

    /**
     * True from purchase until the first result is sent; onBillingError ignores errors while it is
     * false.
     */
    private boolean waitPurchaseResult = false;
    private String productId;
    /**
     * Shared across calls and emptied at the end of every requestDetails, so ids must be added
     * again before the next request.
     */
    private static ArrayList<String> products = new ArrayList<String>();
    private String purchaseToken = "";
    private String orderId = "";
    public InappListener inappListener = null;

    public InApps(Activity a, String key) {
        app = a;
        licenseKey = key;
        billingProcessor = new BillingProcessor(app, licenseKey, this);
        me = this;
    }

    public void onDestroy() {
        if (me == null) return;
        if (billingProcessor != null) {
            billingProcessor.release();
        }
    }

    public static void addProduct(String id) {
        products.add(id);
    }

    /**
     * requestDetails never passes more than 20 ids, so this guard does not trip from there.
     */
    private static List<SkuDetails> _requestDetails(ArrayList<String> idList) {
        if (idList.size() > 20) {
            throw new RuntimeException(); // не оптимально, но не больше 20и ...
        }
        return billingProcessor.getPurchaseListingDetails(idList);
    }

    private static List<SkuDetails> _requestSubscriptionDetails(ArrayList<String> idList) {
        if (idList.size() > 20) {
            throw new RuntimeException(); // не оптимально, но не больше 20и ...
        }
        return billingProcessor.getSubscriptionListingDetails(idList);
    }

    public static void requestDetails() {
        if (me == null) return;

        try {
            List<SkuDetails> allDetails = new ArrayList<SkuDetails>();
            ArrayList<String> idList = new ArrayList<String>();

            // Flushes every 20 ids; for example 45 ids make batches of 20 and 20 here and a last
            // batch of 5 below. Each batch is queried both as in-app products and as
            // subscriptions.
            for (String id: products) {
                idList.add(id);

                if (idList.size() == 20) {
                    allDetails.addAll(_requestDetails(idList));
                    allDetails.addAll(_requestSubscriptionDetails(idList));

                    idList.clear();
                }
            }


            if (idList.size() > 0) {
                allDetails.addAll(_requestDetails(idList));
                allDetails.addAll(_requestSubscriptionDetails(idList));

                idList.clear();
            }

            // Reporting happens only after all batches, so an exception in any batch means no
            // listing is sent at all.
            for (SkuDetails skuDetail : allDetails) {
                if (skuDetail != null) {
                    nativeResultDetails(true, skuDetail.isSubscription, skuDetail.priceValue.floatValue(), skuDetail.priceText, skuDetail.productId, skuDetail.description, skuDetail.title, skuDetail.currency, skuDetail.subscriptionPeriod, skuDetail.subscriptionFreeTrialPeriod);
                }
            }

            // A single failure callback with empty fields is sent when the combined list is empty.
            if (allDetails.size() == 0) {
                nativeResultDetails(false, false, 0, "", "", "", "", "","","");
            }

        }
        catch (Exception e) {
            Log.d("InApps", e.toString());
        }
        // Runs after success and after a caught exception alike.
        products.clear();
    }

    public static void purchase(String id) {
        if (me == null) return;

        // Reset before the flow starts so a result never carries the previous purchase's token or
        // order id.
        me.waitPurchaseResult = true;
        me.productId = id;
        me.purchaseToken = "";
        me.orderId = "";

        // The id is looked up as an in-app product first, then as a subscription, to choose
        // between purchase and subscribe; if neither lookup finds it, no flow starts and no result
        // is sent while waitPurchaseResult stays true.
        SkuDetails skuDetails = billingProcessor.getPurchaseListingDetails(id);
        if (skuDetails == null) {
            skuDetails = billingProcessor.getSubscriptionListingDetails(id);
        }

        if (skuDetails != null && billingProcessor != null ) {
            if (skuDetails.isSubscription) {
                billingProcessor.subscribe(app, id);
            } else {
                billingProcessor.purchase(app, id);
            }
        }
    }

    public static void consume(String productID) {
        if (me == null) return;

        if (billingProcessor != null) {
            billingProcessor.consumePurchase(productID);
        }
    }

    public static boolean isSubscription(String productId) {
        SkuDetails skuDetails = billingProcessor.getSubscriptionListingDetails(productId);
        if (skuDetails != null && billingProcessor != null ) {
            return skuDetails.isSubscription;
        }
        return false;
    }

    /**
     * Refreshes owned purchases from Google Play first and returns false when that refresh fails.
     */
    public static boolean isSubscribed(String productId) {
        if ( !billingProcessor.loadOwnedPurchasesFromGoogle() ) {
            return false;
        }
        TransactionDetails subscriptionDetails = billingProcessor.getSubscriptionTransactionDetails(productId);
        return subscriptionDetails != null;
    }

    /**
     * True only when the subscription is owned and its purchase data has autoRenewing set.
     */
    public static boolean subscriptionIsAutoRenew(String productId) {
        if ( !billingProcessor.loadOwnedPurchasesFromGoogle() ) {
            return false;
        }

        TransactionDetails subscriptionTransactionDetails = billingProcessor.getSubscriptionTransactionDetails(productId);

        if ( subscriptionTransactionDetails != null ) {
            if (subscriptionTransactionDetails.purchaseInfo.purchaseData.autoRenewing)
                return true;
        }

        return false;
    }

    private static native void nativeResultPurchase(String resultMsg);
    private static native void nativeResultDetails(boolean success, boolean is_subscription, float price, String price_string, String productId, String description, String title, String currencyCode, String subscrPeriod, String subscrFreeTrialPeriod);


    //-----------------------  Обработчики BillingProcessor
    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        if (me == null) return;

        // Kept on the instance so sendResultPurchaseToNative can include them, including when
        // validation answers later through the handler callbacks.
        purchaseToken = details.purchaseToken;
        orderId = details.orderId;

        SkuDetails skuDetails = billingProcessor.getPurchaseListingDetails(productId);
        if (skuDetails == null) {
            skuDetails = billingProcessor.getSubscriptionListingDetails(productId);
        }

        if (validatePurchase != null) {
            // This object is the handler, so onValidate, onValidatedAndIgnore or onFailed sends
            // the result later.
            validatePurchase.requestValidatePurchase(this, details.productId, details.purchaseToken, skuDetails.priceValue, skuDetails.currency);
        } else {
            // Without a validator the purchase is reported as a success with valid:no and
            // is_test:not_validated_or_failed.
            sendResultPurchaseToNative(productId,true,false, -1);
        }
        if (inappListener != null) {
            if (details.purchaseInfo != null) {
                String originalJson = details.purchaseInfo.responseData;
                String signature = details.purchaseInfo.signature;
                // The listener receives a quantity of 1 plus the raw purchase JSON and its
                // signature.
                inappListener.onPurchased(productId, 1, skuDetails.priceValue, originalJson, signature, skuDetails.currency);
            }
        }
    }

    // ---------------- ValidatePurchase.Handler

    @Override
    public void onValidate(String purchaseId, int flag) {
        sendResultPurchaseToNative(purchaseId,true,true, flag);
    }

    @Override
    public void onValidatedAndIgnore(String purchaseId) {
        sendResultPurchaseToNative(purchaseId,true,false, -1);
    }

    @Override
    public void onFailed(String purchaseId) {
        sendResultPurchaseToNative(purchaseId,false,false, -1);
    }

    /**
     * Example: with token t and order o, onValidate("gem", 0) sends
     * purchaseToken:t,orderId:o,is_test:yes,result:ok,id:gem,valid:yes. Flag 0 maps to
     * is_test:yes, -1 to not_validated_or_failed, and any other value to is_test:no.
     */
    private void sendResultPurchaseToNative(String productId, boolean success, boolean is_validate_ok, int flag) {
        me.waitPurchaseResult = false;

        String resultMsg = "";
        resultMsg += "purchaseToken:" + purchaseToken;
        resultMsg += ",orderId:" + orderId;

        if (flag == 0) {
            resultMsg += ",is_test:yes";
        }
        else if (flag == -1) {
            resultMsg += ",is_test:not_validated_or_failed";
        }
        else {
            resultMsg += ",is_test:no";
        }

        // A null productId is reported as a failure even when success is true.
        if (success == true && productId != null) {
            resultMsg += ",result:ok";
            resultMsg += ",id:" + productId;
        } else {
            resultMsg += ",result:fail";
            resultMsg += ",id:" + productId;
            resultMsg += ",errormsg:not_validated";
        }

        if (is_validate_ok == true) {
            resultMsg += ",valid:yes";
        }
        else {
            resultMsg += ",valid:no";
        }

        nativeResultPurchase(resultMsg);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (me == null) return;
        // Errors that arrive while no purchase is pending are dropped.
        if (waitPurchaseResult == false) return;
        waitPurchaseResult = false;

        if (errorCode == Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED && me.productId.equals("") == false) { // Ошибка покупки товара которое уже куплено - необходимо вызвать consume
            // The consume runs before the failure is sent, so native code still receives
            // result:fail for this attempt.
            consume(me.productId);
        }

        String resultMsg = "";
        resultMsg += "result:fail";
        resultMsg += ",errorcode:" + errorCode;
        resultMsg += ",id:" + me.productId;

        // Both branches report the failure; the error message is appended only when a Throwable is
        // given, e.g. code c for id gem gives result:fail,errorcode:c,id:gem.
        if (error != null) {
            resultMsg += ",errormsg:" + error.getMessage();
            nativeResultPurchase(resultMsg);
        } else {
            nativeResultPurchase(resultMsg);
        }
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    // -------------------------------- Обработчики событий Packages ---------------------------------------------------------
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The activity's onActivityResult has to be forwarded here so the processor can finish the
        // purchase flows it launched.
        if (me == null) return;

        if (billingProcessor != null) {
            billingProcessor.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
