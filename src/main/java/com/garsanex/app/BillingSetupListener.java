/*
 * Handles the billing connection result for ActivityPlans. On success it marks billing as ready,
 * loads the server plan list on a background executor, and then, on the main looper, queries
 * product details with a ProductDetailsListener that carries those plans. When billing is
 * unavailable it drops the activity's client and shows an alert. A disconnect only hides the
 * spinner.
 */
package com.garsanex.app;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.garsanex.api.PlanList;

import java.util.concurrent.Executor;

class BillingSetupListener
        implements BillingClientStateListener {

    final ActivityPlans plans;

    BillingSetupListener(ActivityPlans activity) {
        this.plans = activity;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ActivityPlans.billingReady = true;
            Executor executor = AppUtils.newCachedExecutor();
            Handler uiThread = new Handler(Looper.getMainLooper());
            final BillingSetupListener listener = this;

            executor.execute(() -> {
                // getPlans may return null; onProductDetails then returns without showing a price.
                PlanList backendPlans = new APIRequest(listener.plans.userInfo).getPlans();
                uiThread.post(() -> {
                    listener.plans.hideProgress();
                    // The activity's client may have been cleared while the plan request ran.
                    if (listener.plans.billingClient == null) {
                        // no billing client
                        return;
                    }
                    // Query SKU details from Google Play
                    listener.plans.queryProductDetails(
                            new ProductDetailsListener(listener, backendPlans)
                    );
                });

            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            AppUtils.writeLog("billing unavailable");
            // Clearing the client makes doCheckout fall back to the web account page.
            plans.billingClient = null;
            AppUtils.showAlertDialog(
                    plans.getString(R.string.not_supported_alert), plans);
        }
        // This runs for every result, including OK, so the spinner is hidden before the background
        // plan request finishes.
        plans.hideProgress();
    }

    @Override
    public void onBillingServiceDisconnected() {
        AppUtils.writeLog("Billing service disconnected");
        plans.hideProgress();
    }
}
