/*
 * Sells one lifetime in-app product through the Play Billing library. onCreate builds a
 * BillingClient, and BillingSetupListener, once connected, loads the server's plan list and
 * queries product details. ProductDetailsListener hands those details to onProductDetails, which
 * keeps the intro product and shows its price. doCheckout launches the billing flow for that
 * product, or, when billing is not ready, asks the server for a redirect URL and opens the account
 * page. Completed purchases arrive in onPurchasesUpdated and are verified with the server on a
 * background executor. Only then are they acknowledged and the app returned to the browser.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.garsanex.api.PlanData;
import com.garsanex.api.PlanList;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class ActivityPlans extends AppCompatActivity
        implements PurchasesUpdatedListener {

    /**
     * Server plan IDs plus planSuffix give product IDs; for example, server ID "73" plus "_life"
     * gives "73_life", which equals introPlanId. introPlanId is the only product queried and the
     * only one accepted.
     */
    static String planSuffix = "_life";
    static String introPlanId = "73_life";

    BillingClient billingClient;

    /**
     * Set true by BillingSetupListener when setup succeeds. Being static, it outlives this
     * activity instance, and doCheckout reads it together with billingClient.
     */
    static boolean billingReady = false;

    UserInfo userInfo = null;

    /**
     * Stays null until onProductDetails finds a match; launchBillingFlow returns early while it is
     * null.
     */
    private ProductDetails introProductDetails = null;

    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finish();
        }
    };

    /**
     * Only logs the acknowledgement result; no retry happens here.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = result -> {
        int code = result.getResponseCode();
        String message = result.getDebugMessage();
        AppUtils.writeLog("onAcknowledgePurchaseResponse: code=" + code + ", msg=" + message);
    };

    /**
     * Each returned product is compared against every server plan. A product is kept only when the
     * server ID plus the suffix equals both introPlanId and that product's ID, so products without
     * a matching server plan are ignored. The break ends only the scan of plans for the current
     * product.
     */
    void onProductDetails(
            int code,
            List<ProductDetails> productDetailsList,
            final PlanList planList) {
        AppUtils.writeLog("got product details response(life): " + code);
        // server-side data unavailable
        if (planList == null || planList.getPlans() == null) {
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK) {
            AppUtils.writeLog("can't get SKU data!!! " + code);
            return;
        }
        // Process the result.
        for (ProductDetails details : productDetailsList) {
            for (PlanData planData : planList.getPlans()) {
                AppUtils.writeLog("server ID:" + planData.getId() + ", Gplay ID:" + details.getProductId());
                // match product details to server plan ID
                String planId = planData.getId() + planSuffix;
                if (planId.equals(introPlanId) && planId.equals(details.getProductId())) {
                    introProductDetails = details;
                    break;
                }
            }
        }
        // can't find intro plan details
        if (introProductDetails == null) {
            AppUtils.writeLog("Got no Intro plan details!!!");
            return;
        }
        ProductDetails.OneTimePurchaseOfferDetails offer = introProductDetails.getOneTimePurchaseOfferDetails();
        // can't find intro plan offer
        if (offer == null) {
            AppUtils.writeLog("offer details == null !!!");
            return;
        }
        // The price comes in micros. For example, 4990000 / 1000000 gives 4.99, shown as the
        // currency symbol followed by "4.99"; a whole amount such as 5000000 shows as "5.0".
        double price = (double) offer.getPriceAmountMicros();
        String priceCurrencyCode = offer.getPriceCurrencyCode();
        String priceCurrency = CurrencyUtils.getCurrencySymbol(priceCurrencyCode);
        TextView lifetimePrice = findViewById(R.id.introPrice);
        String priceText = priceCurrency + price / 1000000;
        lifetimePrice.setText(priceText);
    }

    /**
     * Overwrites userInfo only when the intent carries one, so an intent without the extra keeps
     * the current user.
     */
    void loadUserInfo(final Intent intent) {
        if (intent == null) {
            return;
        }
        UserInfo extraUser = intent.getParcelableExtra("com.garsanex.app.userinfo");
        if (extraUser != null) {
            userInfo = extraUser;
        }
    }

    /**
     * Reads only the first product of the purchase. A purchased but unacknowledged purchase is
     * verified with the server off the main thread, and the result is handled on the main looper.
     * The weak reference lets the activity be released while the request runs, so uiRef.get() can
     * return null. A purchase that is already acknowledged matches neither branch and is ignored.
     */
    void handlePurchase(final Purchase purchase) {
        AppUtils.writeLog("handlePurchase: " + purchase);
        // show error
        if (purchase == null) {
            // network error
            AppUtils.showToast(this, R.string.no_network_message);
            return;
        }
        final String purchaseSku = purchase.getProducts().get(0);
        final String purchaseToken = purchase.getPurchaseToken();
        final String orderId = purchase.getOrderId();
        // success
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged()) {
            AppUtils.writeLog("success! purchased SKU: " + purchaseSku + ", order=" + orderId + ", token=" + purchaseToken);
            // call API
            final ActivityPlans plans = this;
            Executor executor = AppUtils.newCachedExecutor();
            Handler uiHandler = new Handler(Looper.getMainLooper());
            final WeakReference<Activity> uiRef =
                    new WeakReference<>(plans);
            executor.execute(() -> {
                APIRequest request = new APIRequest(userInfo);
                request.setActivity(uiRef.get());
                final StatusResponse response = request.verifyPurchase(purchaseSku, purchaseToken, orderId);
                uiHandler.post(() -> {
                    if (response == null) {
                        AppUtils.showToast(uiRef.get(), R.string.no_network_message);
                        return;
                    }
                    if (response.isError()) {
                        AppUtils.showToastText(uiRef.get(), response.getMessage());
                        return;
                    }
                    AppUtils.showToast(uiRef.get(), R.string.plan_subc);
                    // Acknowledgement happens only after the server accepts the purchase. The Play
                    // Billing library refunds purchases left unacknowledged, so this step
                    // completes the sale.
                    if (billingClient != null && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                        onPurchaseComplete();
                        finish();
                    }
                });
            });
            return;
        }
        // pending state
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            AppUtils.showAlertDialog(
                    getString(R.string.plan_pending), this);
        }
    }

    /**
     * Only opens the purchase UI; the purchase result arrives later in onPurchasesUpdated. A
     * non-OK launch code is shown through the billing_unavailable format string.
     */
    void launchBillingFlow() {
        if (billingClient == null) {
            AppUtils.writeLog("Got no billing client!!");
            return;
        }
        if (introProductDetails == null) {
            AppUtils.writeLog("Got no product details!");
            return;
        }
        // An activity reference from which the billing flow will be launched.
        final Activity activity = this;
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(introProductDetails)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int code = billingResult.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            String message = getString(R.string.billing_unavailable, code);
            AppUtils.showToastText(activity, message);
        }
    }

    void hideProgress() {
        ProgressBar spinner = findViewById(R.id.plan_progress);
        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tinting is skipped when AppUtils.usesFileProvider() returns true. The null checks cover
     * layouts without the spinner.
     */
    void showProgress() {
        ProgressBar spinner = findViewById(R.id.plan_progress);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        // tint the spinner
        if (spinner != null && !AppUtils.usesFileProvider()) {
            final int inProgressColor = ContextCompat.getColor(this, R.color.plan_progress);
            Drawable layer = spinner.getIndeterminateDrawable();
            layer.setColorFilter(inProgressColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks for the single INAPP product introPlanId. When billingClient is null the call is
     * skipped and the handler never runs.
     */
    void queryProductDetails(ProductDetailsResponseListener handler) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(introPlanId)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();
        if (billingClient != null) {
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    handler);
        }
    }

    /**
     * The spinner stays visible until BillingSetupListener hides it. Because the listener is this
     * activity, purchase updates reach onPurchasesUpdated. Pending purchases are enabled for
     * one-time products.
     */
    void startBillingClient() {
        showProgress();
        PendingPurchasesParams pendingPurchases = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        final Activity activity = this;
        final PurchasesUpdatedListener updateHandler = this;
        // Create the Google Play billing client.
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(updateHandler)
                .enablePendingPurchases(pendingPurchases)
                .build();
        // setup listener
        final BillingSetupListener listener =
                new BillingSetupListener(this);
        billingClient.startConnection(listener);
    }

    void onPurchaseComplete() {
        returnToBrowser();
    }

    /**
     * When AppUtils.restartApp returns true, nothing else happens here. Otherwise the browser
     * screen is brought to the front with clear-top flags, the updateUserInfo action is broadcast
     * locally, and this screen finishes.
     */
    public void returnToBrowser() {
        if (AppUtils.restartApp(getApplicationContext())) {
            return;
        }
        Intent intent = new Intent(this, ActivityBrowser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Intent update = new Intent(this, ActivityBrowser.class);
        update.setAction("com.garsanex.app.updateUserInfo");
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(update);
        finish();
    }

    // Api 21
    public void closeScreen(View view) {
        if (AppUtils.usesFileProvider()) {
            // When AppUtils.usesFileProvider() is true, the task is also removed from recents.
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * {@link PurchasesUpdatedListener}
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchases) {
        // Cancellation, unavailable item and already-owned each show their own toast. OK with a
        // list hands each purchase to handlePurchase. OK with a null list, and any other code,
        // ends with the generic no-network toast.
        int code = billingResult.getResponseCode();
        String error = billingResult.getDebugMessage();
        AppUtils.writeLog("purchase updated: code: " + code + "; message: " + error);
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppUtils.showToast(this, R.string.in_app_billing_error);
            return;
        }
        if (code == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            AppUtils.showToast(this, R.string.billing_bad_sku);
            return;
        }
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            AppUtils.showToast(this, R.string.billing_already_subscribed_any);
            return;
        }
        if (code == BillingClient.BillingResponseCode.OK &&
                purchases != null) {
            AppUtils.writeLog("Subscription acquired");
        for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            return;
        }
        if (code == BillingClient.BillingResponseCode.NETWORK_ERROR) {
            AppUtils.showToastText(this, "Network error occurred");
            return;
        }
        AppUtils.showToast(this, R.string.no_network_message);
    }

    /**
     * With a ready client, the device must report the subscriptions feature before the flow
     * launches. Without one, a token redirect URL is requested in the background, and on the main
     * looper either the server's error message or a no-network text is shown, or the returned URL
     * is opened.
     */
    public void doCheckout(View view) {
        // use Google Play billing when it is ready
        if (billingClient != null && billingReady) {
            // support subscriptions?
            BillingResult subsResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                AppUtils.showAlertDialog(
                        getString(R.string.billing_subs_error), this);
                AppUtils.writeLog("subscriptions feature not supported, error code:" + subsResult.getResponseCode());
                return;
            }
            launchBillingFlow();
            return;
        }
        // no billing, show online page
        AppUtils.writeLog("purchaseItem(): no billing client!");
        final String targetUrl = getString(R.string.my_account_path);
        final String tokenUrl = APIRequest.buildTokenRedirectUrl(
                targetUrl, userInfo);
        Executor executor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        final ActivityPlans plans = this;
        executor.execute(() -> {
            final APIRequest request = new APIRequest(userInfo);
            request.setActivity(plans);
            final StatusResponse response = request.requestRedirect(tokenUrl);
            uiHandler.post(() -> {
                if (response == null || response.isError()) {
                    // show error message
                    String errorMsg = getString(R.string.no_network_message);
                    if (response != null) {
                        errorMsg = response.getMessage();
                    }
                    AppUtils.writeLog("redirect error (2): " + errorMsg);
                    AppUtils.showToastText(plans, errorMsg);
                    return;
                }
                // success
                AppUtils.openLink(plans, response.getUrl(), getString(R.string.open_site_website));
            });
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        // register back handler
        getOnBackPressedDispatcher()
                .addCallback(backCallback);
        // load user info
        final Intent intent = getIntent();
        // userInfo must be loaded before startBillingClient, because BillingSetupListener uses
        // plans.userInfo for its plan request.
        loadUserInfo(intent);
        // Establish a connection to Google Play.
        startBillingClient();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Picks up a newer userInfo when the running screen is reused.
        loadUserInfo(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keeps the current userInfo if the bundle has none.
        UserInfo savedUser = savedInstanceState.getParcelable("com.garsanex.app.userinfo");
        if (savedUser != null) {
            userInfo = savedUser;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onRestoreInstanceState reads.
        outState.putParcelable("com.garsanex.app.userinfo", userInfo);
    }
}
