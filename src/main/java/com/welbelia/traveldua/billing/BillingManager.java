/*
 * Wraps a Play Billing client for one in-app product. The constructor connects at once. When setup
 * succeeds, it queries the in-app purchases already owned and feeds them through
 * onPurchasesUpdated, the same path the store uses for new purchases, so both kinds are stored
 * through SystemFacade and acknowledged. initiatePurchaseFlow looks up the product and opens the
 * store's purchase screen. That screen's result comes back to onPurchasesUpdated through the
 * listener set on the builder.
 */
package com.welbelia.traveldua.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welbelia.traveldua.facade.SystemFacade;
import com.welbelia.traveldua.util.Constants;

import java.util.Collections;
import java.util.List;

public class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener,
        PurchasesResponseListener {
    private final Activity mActivity;
    private final SystemFacade mFacade;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity) {
        mActivity = activity;
        mFacade = new SystemFacade(activity);
        // enablePendingPurchases lets the store report purchases that are not yet completed, which
        // onPurchasesUpdated skips until their state is PURCHASED.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On any other setup code nothing is queried, so owned purchases are restored only after a
        // successful connection.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    // The purchases that the user already owns are saved as new ones
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        onPurchasesUpdated(billingResult, purchases);
    }

    public void initiatePurchaseFlow() {
        // The product id is Constants.SKUID followed by "premium", and this single product is the
        // only one requested.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(Constants.SKUID + "premium"))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // An error or an empty list ends the call without any feedback; otherwise the
                // first product, the only one requested, is launched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && !skuDetailsList.isEmpty())
                    mBillingClient.launchBillingFlow(mActivity,
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The test shows that an ERROR result is ignored even when it carries a purchase.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return;
        for (Purchase purchase : purchases) {
            // In the tests, a purchase with JSON state 4 is skipped and one with state 0 is saved;
            // skipped purchases are neither stored nor acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            // The purchase is stored before the acknowledgement is sent, so the stored record does
            // not depend on the acknowledgement's outcome.
            mFacade.saveInAppPurchaseInfo(purchase);
            // The store refunds a purchase that is not acknowledged
            if (!purchase.isAcknowledged())
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(),
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        });
        }
    }
}
