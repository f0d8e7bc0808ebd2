/*
 * Connects to Play Billing as soon as it is built, and keeps AppPreference's Pro flag in step with
 * the in-app purchases. After a successful setup, and after every purchase update, it re-queries
 * owned purchases and sets or clears the flag. The activity constructor also enables purchase and
 * a callback that runs after each update.
 */
package com.peldanor.android.keyboard.payment;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.peldanor.android.keyboard.payment.preference.AppPreference;
import com.peldanor.android.keyboard.util.AppConstant;
import com.peldanor.android.keyboard.util.MyLg;

import java.util.List;

/**
 * Connects to Play Billing and keeps AppPreference's Pro flag in step with the purchases of
 * SKU_PELDANOR_y199: owned makes the user Pro, none clears it. The activity constructor can also
 * start a purchase, and is told of each purchase update.
 */
public class BillingHandler implements BillingClientStateListener, PurchasesUpdatedListener {
    private static final String TAG = "BillingHandler";

    public interface OnPurchaseUpdate {
        void onPaymentUpdate();
    }

    private final Context context;
    private final BillingClient billingClient;
    private Activity activity;
    private OnPurchaseUpdate onPurchaseUpdate;

    /**
     * Chains to the context constructor, which already starts the connection. purchase needs the
     * activity, so only handlers made here can launch a purchase.
     */
    public BillingHandler(Activity activity, OnPurchaseUpdate onPurchaseUpdate) {
        this((Context) activity);
        this.activity = activity;
        this.onPurchaseUpdate = onPurchaseUpdate;
    }

    public BillingHandler(Context context) {
        // The application context is kept for preferences, so the handler holds no activity
        // through it.
        this.context = context.getApplicationContext();
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // Returns at once; the result arrives later in onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On any other response code the Pro flag stays as it was.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            updateProUser();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged; no reconnect is attempted here.
        MyLg.e(TAG, "Billing service disconnected");
    }

    public void purchase() {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(AppConstant.SKU_PELDANOR_y199)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The result and the list passed in are not read; purchases are queried again, so every
        // update, cancelled or failed ones included, refreshes the flag.
        updateProUser();
        if (onPurchaseUpdate != null) {
            onPurchaseUpdate.onPaymentUpdate();
        }
    }

    private void updateProUser() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // A failed query changes nothing, so an existing Pro flag is kept.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        for (Purchase purchase : result.getPurchasesList()) {
            // The first purchase whose SKU matches sets the flag to 1 and ends the scan.
            if (AppConstant.SKU_PELDANOR_y199.equals(purchase.getSku())) {
                AppPreference.setProUser(context, 1);
                return;
            }
        }
        // Reached only when no purchase matches, including when the list is empty.
        AppPreference.clearProUser(context);
    }
}
