/*
 * Carries the server plan list from BillingSetupListener to ActivityPlans.onProductDetails when
 * the product query answers, pairing the query result with the plans fetched just before it.
 */
package com.garsanex.app;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.garsanex.api.PlanList;

import java.util.List;

class ProductDetailsListener
    implements ProductDetailsResponseListener {

    final BillingSetupListener listener;
    final PlanList planList;

    ProductDetailsListener(BillingSetupListener l, PlanList p) {
        this.listener = l;
        this.planList = p;
    }

    @Override
    public void onProductDetailsResponse(
            BillingResult billingResult,
            QueryProductDetailsResult productDetailsResult) {
        // A null or empty list stops here, so onProductDetails never runs and no price is shown.
        // The response code itself is checked in onProductDetails.
        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

        // Process the result.
        if (productDetailsList == null || productDetailsList.isEmpty()) {
            // no items
            return;
        }
        listener.plans.onProductDetails(
                billingResult.getResponseCode(), productDetailsList, planList);
    }
}
