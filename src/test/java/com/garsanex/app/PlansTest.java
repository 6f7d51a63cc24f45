/*
 * Robolectric tests of the upgrade and payment screens, run against the test server in the
 * `server` field. Each test logs in a new account and reaches a plans or checkout screen the way a
 * user would: from settings, from a push notification, or by a direct intent. It then checks what
 * the app hands on, which is the web page it loads, the purchase it reports to the server, or the
 * activity it starts next. Play billing is absent here, so `withoutPlay` waits for the screen to
 * drop its billing client, and purchases are fed straight into `onPurchasesUpdated`. Static app
 * state a test changes is put back in finally blocks.
 */
package com.garsanex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.garsanex.api.PlanData;
import com.garsanex.api.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlansTest extends AppTest {
    /**
     * Shared password for every account these tests log in with.
     */
    static final String PW = "pw12345678";

    static String newEmail(String tag) { return "f-" + tag + "-" + System.nanoTime() + "@example.com"; }

    /** Play is absent here: the real billing client reports billing unavailable and the screen drops it. */
    static ActivityPlans withoutPlay(ActivityPlans plans) {
        // Polls until the screen has set its `billingClient` to null. Only after that is the
        // not-supported alert expected to be the latest dialog.
        waitFor(() -> plans.billingClient == null);
        assertEquals(plans.getString(R.string.not_supported_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return plans;
    }

    /**
     * Follows settings, then upgrade, then plans, and checks that checkout without Play falls back
     * to a web page that is already signed in.
     */
    @Test
    public void upgradeFromSettingsWithoutPlayOpensTheAccountPageThroughTokenRedirect() {
        String email = newEmail("web");
        ActivityBrowser browser = logIn(email, PW);
        browser.onNavigationItemSelected(browser.navigationView.getMenu().findItem(R.id.nav_settings));
        ActivitySettings settings = next(browser, ActivitySettings.class);
        settings.upgradeAccount(null);
        ActivityPlans plans = withoutPlay(next(settings, ActivityPlans.class));

        plans.doCheckout(null);
        // The checkout starts `ActivityWeb`, and its `WebView` is expected to have loaded a URL
        // under `/page/` on the test server.
        ActivityWeb web = waitFor(() -> next(plans, ActivityWeb.class));
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/page/"));
        // The page is fetched with `APIRequest(null)`, so without the app's session. It can only
        // know the user through what the `/page/` URL itself carries, and it must show them signed
        // in with a link to `/account`.
        String page = new APIRequest(null).httpGet(url);
        assertTrue(page, page.contains("Signed in as " + email) && page.contains("/account"));
    }

    /**
     * Builds a Play purchase from its JSON form with the given token and raw `purchaseState`. The
     * signature is a fixed string; the test shows the server decides by looking up the token.
     */
    static Purchase purchase(String token, int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.0001\",\"packageName\":\"com.garsanex.app\",\"productId\":\"73_life\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":false}", "signature");
    }

    @Test
    public void purchaseFromThePushOfferGoesToTheServerWhichAnswersUnpaidUntilItKnowsThePurchase() throws Exception {
        // Must be set before `logIn` so the login registers it. The finally block puts it back
        // because the field is static and would carry into later tests.
        AppUtils.pushToken = "push-f1";
        try {
            String email = newEmail("buy");
            logIn(email, PW); // registers the push token: the session is known to the push service
            int id = AppUtils.getSavedUser().getUserId();
            // Waits until `ServiceMessaging` holds this user's id, the same id the push below
            // carries in its `userId` extra.
            waitFor(() -> ServiceMessaging.currentUserId == id);
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "push").putExtra("type", "upgrade")
                    .putExtra("userId", "" + id).putExtra("title", "More space").putExtra("message", "Upgrade now");
            // Delivers the push by calling `handleIntent` on a service built by Robolectric.
            Robolectric.buildService(ServiceMessaging.class).create().get().handleIntent(push);
            NotificationManager nm = (NotificationManager) TheApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note = waitFor(() -> shadowOf(nm).getAllNotifications().stream().findFirst().orElse(null));
            // The notification's `PendingIntent` is unwrapped to the Intent it saved, and the
            // plans screen is started with exactly that Intent, as a tap on the notification would
            // do.
            Intent open = shadowOf(note.contentIntent).getSavedIntent();
            ActivityPlans plans = withoutPlay(Robolectric.buildActivity(ActivityPlans.class, open).setup().get());

            BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
            String token = "play-" + System.nanoTime();
            // Play reports the purchase as bought, but the server has no record of this token yet.
            // The screen is therefore expected to toast "Purchase not found".
            plans.onPurchasesUpdated(ok, List.of(purchase(token, Purchase.PurchaseState.PURCHASED)));
            waitFor(() -> "Purchase not found".equals(ShadowToast.getTextOfLatestToast()));

            // Once the server knows the token, the same report succeeds. The toast becomes
            // `plan_subc`, and the account's `level_type` reads back as `paid`.
            server.addPurchase(token);
            plans.onPurchasesUpdated(ok, List.of(purchase(token, Purchase.PurchaseState.PURCHASED)));
            waitFor(() -> plans.getString(R.string.plan_subc).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("paid", new APIRequest(AppUtils.getSavedUser()).fetchUserInfo().getLevel_type());

            // A raw `purchaseState` of 4 is expected to end in the `plan_pending` dialog.
            plans.onPurchasesUpdated(ok, List.of(purchase("pending", 4)));
            // Runs the queued main-thread work so the dialog exists before its message is read.
            ShadowLooper.idleMainLooper();
            assertEquals(plans.getString(R.string.plan_pending), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            AppUtils.pushToken = "";
        }
    }

    @Test
    public void checkoutShowsThePlanAndHandsTheCardPaymentPageToTheBrowser() {
        String email = newEmail("card");
        ActivityBrowser browser = logIn(email, PW);
        UserInfo user = browser.controller.apiRequest.getUser();
        // The plans come from the server and the one with period "1M" is used. `findFirst().get()`
        // throws if the server offers none.
        PlanData monthly = new APIRequest(user).getPlans().getPlans().stream().filter(p -> p.getPeriod().equals("1M")).findFirst().get();
        Intent intent = new Intent(browser, ActivityCheckout.class).putExtra("com.garsanex.app.userinfo", user);
        // Without a `planData` extra the checkout screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ActivityCheckout.class, intent).setup().get().isFinishing());

        ActivityCheckout checkout = Robolectric.buildActivity(ActivityCheckout.class,
                new Intent(intent).putExtra("com.garsanex.app.planData", monthly)).setup().get();
        // The plan layout's visible text is expected to show the monthly plan: Pro 500 at 4.99
        // /month with 500 GB storage.
        String shown = visibleText(checkout.findViewById(R.id.checkout_plan_layout));
        assertTrue(shown, shown.contains("Pro 500") && shown.contains("4.99") && shown.contains("/month") && shown.contains("500 GB storage"));
        // Card payment goes to an external browser through an `ACTION_VIEW` intent. Its URL,
        // fetched without a session, must show the user signed in on the plans page.
        checkout.requestCardPayment(null);
        Intent view = waitFor(() -> shadowOf(checkout).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String page = new APIRequest(null).httpGet(view.getDataString());
        assertTrue(page, page.contains("Signed in as " + email) && page.contains("/plans"));
        // Once the main looper has run, the browser that logged in is finishing, so leaving for
        // the card page closes it.
        ShadowLooper.idleMainLooper();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void checkoutSuccessRestartsTheAppOrElseRefreshesTheBrowserAndFailureReturnsToIt() {
        ActivityBrowser browser = logIn(newEmail("back"), PW);
        String token = "web-" + System.nanoTime(); // the account becomes paid meanwhile
        // Verifying a purchase the server knows makes the account paid before the success screen
        // opens.
        server.addPurchase(token);
        assertFalse(new APIRequest(AppUtils.getSavedUser()).verifyPurchase("73_life", token, "GPA.0002").isError());
        ActivityCheckoutSuccess success = Robolectric.buildActivity(ActivityCheckoutSuccess.class).setup().get();
        // the restart ends the process (System.exit): refused here, so the code's own fallback runs too
        SecurityManager before = System.getSecurityManager();
        // Allows every permission, including restoring the previous manager in the finally block,
        // but throws on `checkExit`. A `System.exit` inside `showFileBrowser` therefore raises a
        // `SecurityException` instead of ending the test JVM, and the screen's fallback path runs.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            success.showFileBrowser(null);
        } finally {
            System.setSecurityManager(before);
        }
        // The restart is scheduled as an alarm whose `PendingIntent` opens `ActivitySplash`, and
        // the fallback also starts `ActivityBrowser` directly.
        AlarmManager alarms = (AlarmManager) success.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), restart.getComponent().getClassName());
        assertEquals(ActivityBrowser.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        // The browser from `logIn` is refreshed in place. Its header shows the paid quota ("of 1
        // TB"), and its `userinfo` extra is replaced by one whose `level_type` is `paid`.
        waitFor(() -> visibleText(browser.navigationView.getHeaderView(0)).contains("of 1 TB")
                && "paid".equals(((UserInfo) browser.getIntent().getParcelableExtra("com.garsanex.app.userinfo")).getLevel_type()));
        assertTrue(success.isFinishing());

        // Failure returns to the existing browser with `FLAG_ACTIVITY_CLEAR_TOP` instead of
        // restarting, and closes itself.
        ActivityCheckoutFailure failure = Robolectric.buildActivity(ActivityCheckoutFailure.class).setup().get();
        failure.showFileBrowser(null);
        Intent back = shadowOf(failure).getNextStartedActivity();
        assertEquals(ActivityBrowser.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(failure.isFinishing());
    }
}
