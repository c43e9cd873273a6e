/*
 * One callback carrying a purchase's product, quantity, price, currency, raw JSON and signature.
 */
package com.lorsarix.extensions;

/**
 * Told of each purchase that BillingProcessor reports, for code that embeds InApps.
 */
public interface InappListener
{
    void onPurchased(String productId, int quantity, Double price, String originalJson, String signature, String currency);
}
