/*
 * Shows the plan the user picked and starts card payment for it. onCreate needs both a UserInfo
 * and a PlanData parcelable in the launching intent, and finishes at once if either is absent.
 * Otherwise it sets the layout, builds the toolbar and fills the plan row through bindPlanView.
 * requestCardPayment is bound as a click handler. It asks the server on a background executor for
 * a redirect URL built from the "/plans" path and the user. Back on the main thread it opens that
 * URL externally and broadcasts the close action, or logs and toasts the error.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.RequestBuilder;
import com.garsanex.api.PlanData;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.util.concurrent.Executor;

public class ActivityCheckout extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent. requestCardPayment relies on it being non-null, which
     * onCreate ensures by finishing when it is missing.
     */
    private UserInfo userInfo = null;
    private PlanData planData = null;

    /**
     * The intent goes through LocalBroadcastManager, so only receivers registered in this process
     * for the "com.garsanex.app.closeApp" action get it. requestCardPayment sends it after the
     * payment page has been opened externally.
     */
    public static void sendCloseAppBroadcast(Context applicationContext) {
        Intent closeBroadcast = new Intent(applicationContext, ActivityBrowser.class);
        closeBroadcast.setAction("com.garsanex.app.closeApp");
        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(closeBroadcast);
    }

    /**
     * Static so any activity can use it. It inflates the plan row layout into rootLayout, then
     * looks up each child view inside rootLayout. If rootLayout already held a row, findViewById
     * returns the first matching view in the tree.
     */
    static void bindPlanView(Activity activity, LinearLayout rootLayout, PlanData data) {
        activity.getLayoutInflater().inflate(R.layout.plan_list_row, rootLayout);
        if (rootLayout == null) {
            return;
        }
        TextView titleView = rootLayout.findViewById(R.id.plan_name);
        TextView priceView = rootLayout.findViewById(R.id.plan_price);
        TextView periodView = rootLayout.findViewById(R.id.plan_period);
        TextView storageView = rootLayout.findViewById(R.id.plan_storage);
        TextView bandwidthView = rootLayout.findViewById(R.id.plan_traffic);
        TextView pricelineEndView = rootLayout.findViewById(R.id.priceline_end);
        Button undoButton = rootLayout.findViewById(R.id.plan_list_row_undo_btn);
        ImageView planImageView = rootLayout.findViewById(R.id.plan_image);

        titleView.setText(data.getTitle());
        // The price string combines the currency from PlanUtils.formatCurrency with the server's
        // human-readable price.
        priceView.setText(activity.getString(R.string.plan_price,
                PlanUtils.formatCurrency(data), data.getPrice_human()));
        String period;
        String periodEnd;
        // Period codes map to text: "1M" gives the month prefix and "1Y" the year prefix. Any
        // other value, including an unknown code, gives "/life". Every branch uses the per-month
        // suffix. getPeriod() must not return null, since equals is called on its result.
        if (data.getPeriod().equals("1M")) {
            period = activity.getString(R.string.month_prefix);
            periodEnd = activity.getString(R.string.per_month);
        } else if (data.getPeriod().equals("1Y")) {
            period = activity.getString(R.string.year_prefix);
            periodEnd = activity.getString(R.string.per_month);
        } else {
            periodEnd = activity.getString(R.string.per_month);
            period = "/life";
        }
        periodView.setText(period);
        storageView.setText(activity.getString(R.string.plan_storage, data.getStorage_human()));
        bandwidthView.setText(activity.getString(R.string.traffic, data.getBandwidth_human()));
        pricelineEndView.setText(periodEnd);
        // The undo button is optional in the row layout, so it is hidden only when present.
        if (undoButton != null) {
            undoButton.setVisibility(View.GONE);
        }
        String imageUrl = data.getImage_url();
        // A null or empty image URL shows the default thumbnail. Otherwise Glide loads the image,
        // and a null request from PlanUtils leaves the view as inflated.
        if (imageUrl == null || imageUrl.isEmpty()) {
            // use placeholder
            planImageView.setImageResource(R.drawable.thumb_def_file);
        } else {
            RequestBuilder requestBuilder = PlanUtils.getImageRequest(data);
            if (requestBuilder != null) {
                requestBuilder.into(planImageView);
            }
        }
    }

    /**
     * The action bar comes from the layout's toolbar. The title uses ResourceMapper.boldTypeface
     * when that is loaded and falls back to the plain string, and it is drawn in white.
     */
    void setupToolbar() {
        Toolbar sampleToolbar = findViewById(R.id.sample_toolbar);
        setSupportActionBar(sampleToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getString(R.string.purchase_plan);
            if (ResourceMapper.boldTypeface != null) {
                SpannableString s = new SpannableString(title);
                s.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(s);
            } else {
                actionBar.setTitle(title);
            }
            int textColor = getResources().getColor(R.color.whiteColor);
            sampleToolbar.setTitleTextColor(textColor);
        }
        AppUtils.tintNavigationIcon(this, sampleToolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        if (userInfo == null) {
            finish();
            return;
        }
        planData = intent.getParcelableExtra("com.garsanex.app.planData");
        if (planData == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_checkout);
        setupToolbar();
        // bindPlanView runs only after setContentView, since findViewById returns null before the
        // layout exists.
        bindPlanView(this, findViewById(R.id.checkout_plan_layout), planData);
    }

    /**
     * The URL and the Handler are prepared on the main thread. The network call runs on the
     * executor, and its result is posted back to the main looper for the UI and toast calls.
     */
    public void requestCardPayment(View view) {
        Context appContext = getApplicationContext();
        String redirectTarget = APIRequest.buildTokenRedirectUrl("/plans", userInfo);
        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            APIRequest api = new APIRequest(userInfo);
            api.setActivity(ActivityCheckout.this);
            StatusResponse status = api.requestRedirect(redirectTarget);
            handler.post(() -> {
                // Success needs a non-null status without the error flag. A null status shows the
                // generic exception_error string, while a server error shows its own message; both
                // are also written to the log.
                if (status != null && !status.isError()) {
                    AppUtils.openExternalUrl(ActivityCheckout.this, status.getUrl());
                    sendCloseAppBroadcast(appContext);
                } else {
                    String msg;
                    if (status != null) {
                        msg = status.getMessage();
                    } else {
                        msg = ActivityCheckout.this.getString(R.string.exception_error);
                    }
                    AppUtils.writeLog("redirect error (1): " + msg);
                    AppUtils.showToastText(ActivityCheckout.this, msg);
                }
            });
        });
    }
}
