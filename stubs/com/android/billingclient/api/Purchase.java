package com.android.billingclient.api;

import java.util.List;

/**
 * Part of the Play Billing stand-in (see BillingClient).
 */
public final class Purchase {
    private final String sku;

    /**
     * Takes only a SKU; the real one parses store JSON and a signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
