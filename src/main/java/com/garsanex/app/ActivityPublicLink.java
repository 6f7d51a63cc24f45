/*
 * Shows and edits the public-link settings of one resource, which arrives with the user info in
 * the launching intent. onCreate reads the intent, and loadShareDetails fetches a ShareDetail on a
 * background executor. It then posts back to the main looper to swap in the main layout, copy the
 * link and public flag into the resource, broadcast the resource locally to ActivityBrowser and
 * redraw the views. Each edit (public switch, expiry, download cap, download restriction, password
 * removal) runs one APIRequest call on a new cached executor and posts its result back through a
 * main-looper Handler. The shared shareDetail field is read by every handler and overwritten by
 * each reload; the methods that take a View ignore it and open dialogs or start those edits.
 */
package com.garsanex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialogs.ExpiryDateDialog;
import app.dialogs.PublicLinkDialog;
import app.dialogs.PublicLinkModeDialog;

import com.garsanex.api.PublinkDetail;
import com.garsanex.api.ShareDetail;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.ToggleResult;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class ActivityPublicLink extends AppCompatActivity {

    /**
     * Resource and user read from the intent extras by readIntent; either may be null, and
     * loadShareDetails then does nothing.
     */
    private ResourceRow resource = null;
    private UserInfo userInfo = null;
    /**
     * Latest server share state, or the one restored from saved state. It is null until the first
     * fetch finishes, and a reload that returns null sets it back to null, so the handlers below
     * check it before use.
     */
    private ShareDetail shareDetail = null;

    /**
     * Enabled from construction and registered in onCreate, so Back always finishes the activity.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finish();
        }
    };

    /**
     * Returns without any UI when the resource has no share URL, or when loaded share details say
     * the link is not public. If details are not loaded yet, the resource's own URL is shared. The
     * chooser is titled with share_link_info, and a missing handler is only printed.
     */
    private void shareLink(@NonNull ResourceRow chosenResource) {
        String sLink = chosenResource.getShareUrl();
        if (sLink == null || sLink.isEmpty())
            return;

        if (this.shareDetail != null && !this.shareDetail.isPublic()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Subject reads as the app name, a colon and the file name, for example "AppName:
        // photo.jpg".
        String sTemp = getString(R.string.app_name) + ": " + chosenResource.getFilename();
        intent.putExtra(Intent.EXTRA_SUBJECT, sTemp);
        // Must follow setFlags, because setFlags replaces every flag; in the other order the read
        // grant would be wiped out.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, sLink);

        sTemp = getString(R.string.share_link_info);

        Intent chooser = Intent.createChooser(intent, sTemp);

        try {
            startActivity(chooser);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null intent leaves both fields unchanged; otherwise both are overwritten and become null
     * when their extra is absent.
     */
    void readIntent(@Nullable Intent intent) {
        if (intent == null)
            return;

        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        resource = intent.getParcelableExtra("com.garsanex.app.imageResource");
    }

    /**
     * Sets the switch and the link text from shareDetail, attaches the switch listener, then
     * redraws the detail panels. On the first call no listener is attached yet, so setting the
     * switch state here does not call togglePublic.
     */
    void refreshShareViews () {
        if (this.shareDetail == null)
            return;

        TextView tvLink = findViewById(R.id.url_text);
        SwitchCompat sw = findViewById(R.id.public_share);

        if (this.shareDetail.isPublic()) {
            sw.setChecked(true);
            tvLink.setText(this.shareDetail.getLink());
        } else {
            sw.setChecked(false);
            tvLink.setText("");
        }

        tvLink.setSelected(true);

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean enabled) {
                togglePublic(enabled);
            }
        });

        // Redraw the public or private containers from the same shareDetail.
        refreshShareDetails();
    }

    void showMainLayout () {
        inflateMainLayout();
    }

    /**
     * findViewById returns null when the current layout has no progressBar, so both progress
     * methods then do nothing.
     */
    void hideProgress() {
        ProgressBar pb = findViewById(R.id.progressBar);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    void showLoadingLayout() {
        setContentView(R.layout.activity_load);
        setupToolbar();
    }

    void showProgress() {
        ProgressBar pb = findViewById(R.id.progressBar);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }

        // The ice_blue tint is applied only when AppUtils.usesFileProvider() reports false.
        if (!AppUtils.usesFileProvider()) {
            if (pb != null) { //adjust color
                int color = ContextCompat.getColor(this, R.color.ice_blue);
                pb.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Needs loaded details with a public_link, whose id names the link on the server. The activity
     * reaches the worker and the toasts through a WeakReference, so get() may yield null. On
     * success the reload passes true, so the current layout stays and only the views are redrawn.
     */
    void clearSharePassword(final ResourceRow row, final UserInfo userInfo) {
        if (this.shareDetail == null || this.shareDetail.getPublic_link() == null) {
            AppUtils.writeLog("setSharePassword: no share detail");
            return;
        }

        Executor cachedExecutor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> mParent = new WeakReference<>(this);

        cachedExecutor.execute(() -> {
            APIRequest apiRequest = new APIRequest(userInfo);
            apiRequest.setActivity(mParent.get());
            final StatusResponse statusResponse = apiRequest.removePublicPassword(row, shareDetail.getPublic_link().getId());

            uiHandler.post(() -> {
                if (statusResponse == null || statusResponse.isError()) {
                    AppUtils.showToast(mParent.get(), R.string.generic_error_text);
                } else {
                    AppUtils.showToast(mParent.get(), R.string.link_password_removed);
                    loadShareDetails(true);
                }
            });
        });
    }

    /**
     * Must run after every setContentView, because each layout brings its own toolbar view. The
     * title uses details_title with the file name when a resource is known, otherwise the generic
     * section title.
     */
    void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);

            String sTitle = getString(R.string.section_public_link);
            if (resource != null) {
                sTitle = getString(R.string.details_title, resource.getFilename());
            }

            actionbar.setTitle(sTitle);

            toolbar.setTitleTextColor(getResources().getColor(R.color.ez_toolbar_text));
        }

        AppUtils.tintNavigationIcon(this, toolbar);
    }

    /**
     * Copies only when loaded details say the link is public. The clip has a null label, and the
     * confirming toast appears only when the clipboard service exists.
     */
    public void copyLink(View view) {
        if (this.shareDetail == null || !this.shareDetail.isPublic())
            return;

        String sLink = shareDetail.getLink();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(null, sLink);
            clipboard.setPrimaryClip(clip);
            AppUtils.showToast(this, R.string.copy_link_message);
        }
    }

    /**
     * download_cap is the text typed in the setDownloadCap dialog, already checked to lie between
     * 0 and 999999. The server's message is toasted whenever a response arrives, even on error.
     */
    void applyDownloadCap(final String download_cap) {
        if (this.shareDetail == null || this.shareDetail.getPublic_link() == null) {
            AppUtils.writeLog("no publink detail!!");
            return; //sanity
        }

        final PublinkDetail linkDetail = this.shareDetail.getPublic_link();
        Executor cachedExecutor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());

        cachedExecutor.execute(() -> {
            APIRequest apiRequest = new APIRequest(userInfo);
            apiRequest.setActivity(ActivityPublicLink.this);
            final StatusResponse apiResponse = apiRequest.setDownloadCap(download_cap, linkDetail.getId());

            uiHandler.post(() -> {
                if (apiResponse == null) {
                    AppUtils.showToast(ActivityPublicLink.this, R.string.op_pressed_error);
                } else {
                    AppUtils.showToastText(ActivityPublicLink.this, apiResponse.getMessage());

                    TextView tv = findViewById(R.id.publink_download_cap);
                    // The field is written directly instead of waiting for a reload. The
                    // comparison is on the text, so only the exact string "0" shows the no-cap
                    // label, and "250" shows "250".
                    if (!apiResponse.isError()) {//re-flect the change directly
                        if (download_cap.equals(String.valueOf(0))) {
                            tv.setText(R.string.no_download_cap_applies);
                        } else {
                            tv.setText(download_cap);
                        }
                    } else {
                        // On an error response the field is cleared rather than left at a value
                        // the server refused.
                        tv.setText("");
                    }
                }
            });
        });
    }

    /**
     * Sends the restriction code for the current public_link. Like refreshShareDetails, it labels
     * code 1 as the no-sign-in restriction and any other code as no restriction.
     */
    public void applyDownloadRestriction(final int dl_restrict) {
        final PublinkDetail linkDetail = this.shareDetail == null ? null : this.shareDetail.getPublic_link();
        if (linkDetail == null) {
            AppUtils.writeLog("no publink detail!!");
            return; //sanity
        }

        Executor cachedExecutor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());

        cachedExecutor.execute(() -> {
            APIRequest apiRequest = new APIRequest(userInfo);
            apiRequest.setActivity(ActivityPublicLink.this);
            final StatusResponse apiResponse = apiRequest.setDownloadRestriction(dl_restrict, linkDetail.getId());

            uiHandler.post(() -> {
                if (apiResponse == null) {
                    AppUtils.showToast(ActivityPublicLink.this, R.string.op_pressed_error);
                } else {
                    AppUtils.showToastText(ActivityPublicLink.this, apiResponse.getMessage());

                    TextView tv = findViewById(R.id.publink_download_restrict);
                    if (!apiResponse.isError()) {//re-flect the change directly
                        if (dl_restrict == 1) {
                            tv.setText(ActivityPublicLink.this.getString(R.string.publink_restr_no_sign_in));
                        } else {
                            tv.setText(ActivityPublicLink.this.getString(R.string.publink_restr_none));
                        }
                    } else {
                        tv.setText("");
                    }
                }
            });
        });
    }
    /**
     * Checking the switch fires the listener attached by refreshShareViews, which calls
     * togglePublic(true). If the switch is already checked, nothing changes and nothing is sent.
     */
    public void enablePublicLink(View view) {
        SwitchCompat sw = findViewById(R.id.public_share);
        sw.setChecked(true);
    }

    /**
     * Replaces the whole view tree, so earlier view references and contents are gone until
     * refreshShareViews fills them again.
     */
    void inflateMainLayout() {
        setContentView(R.layout.activity_public_link);
        setupToolbar();
    }

    /**
     * ymd_date is logged, sent as given, and shown verbatim in the expiration field once the
     * server accepts it.
     */
    public void applyLinkExpiry(final String ymd_date) {
        AppUtils.writeLog("chosen date: " + ymd_date);

        final PublinkDetail linkDetail = this.shareDetail == null ? null : this.shareDetail.getPublic_link();
        if (linkDetail == null) {
            AppUtils.writeLog("no publink detail!");
            return; //sanity
        }

        Executor cachedExecutor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());

        cachedExecutor.execute(() -> {
            APIRequest apiRequest = new APIRequest(userInfo);
            apiRequest.setActivity(ActivityPublicLink.this);
            final StatusResponse statusResponse = apiRequest.setLinkExpiry(ymd_date, linkDetail.getId());

            uiHandler.post(() -> {
                if (statusResponse == null) {
                    AppUtils.showToast(ActivityPublicLink.this, R.string.op_pressed_error);
                } else {
                    AppUtils.showToastText(ActivityPublicLink.this, statusResponse.getMessage());

                    TextView tvExpiryDate = findViewById(R.id.publink_expiration);

                    if (!statusResponse.isError()) {//re-flect the change directly
                        tvExpiryDate.setText(ymd_date);
                    } else { //let's start over incase of error and drop the 'temp' date
                        tvExpiryDate.setText("");
                    }
                }
            });
        });
    }

    /**
     * Shows the progress bar, asks the API to toggle the resource, then hides the bar on the main
     * thread. The enable value is not part of the request; on success a full reload with the
     * loading layout redraws the switch from the server state.
     */
    void togglePublic(final boolean enable) {
        Executor cachedExecutor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        showProgress();

        cachedExecutor.execute(() -> {
            APIRequest apiRequest = new APIRequest(userInfo);
            apiRequest.setActivity(ActivityPublicLink.this);
            final ToggleResult toggleResult = apiRequest.togglePublic(resource);

            uiHandler.post(() -> {
                hideProgress();

                if (toggleResult == null || toggleResult.isError()) {
                    showGenericError();
                } else {
                    loadShareDetails(false);
                }
            });
        });
    }

    /**
     * Used for a failed or missing toggle result.
     */
    void showGenericError() {
        AppUtils.showToast(ActivityPublicLink.this, R.string.op_pressed_error);
    }

    /**
     * Skipped while the activity is finishing, because a dialog cannot be shown for a window that
     * is going away. The title is fixed to the quota text and the message comes from the caller;
     * the positive button opens the plans screen.
     */
    void showErrorDialog(@StringRes int id_msg_res) {
        if (isFinishing())
            return;

        //Construct the alert
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.quota_depleted_title)
                .setMessage(id_msg_res)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityBrowser.openPlans(ActivityPublicLink.this, userInfo);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();

        // The window background is made transparent only when the dialog already has a window.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        alertDialog.show();
    }

    /**
     * A null or non-public share shows only the not-shared container and stops there. Otherwise
     * exactly one of the two password labels is visible, and the expiry, cap and restriction
     * fields are filled only when a public_link exists.
     */
    void refreshShareDetails() {
        View containerPrivate = findViewById(R.id.layout_not_shared);
        View containerPublic = findViewById(R.id.layout_shared);

        if (this.shareDetail == null || !this.shareDetail.isPublic()) {
            containerPublic.setVisibility(View.GONE);
            containerPrivate.setVisibility(View.VISIBLE);
            return;
        }

        containerPrivate.setVisibility(View.GONE);
        containerPublic.setVisibility(View.VISIBLE);

        final TextView tvNoPassword = findViewById(R.id.link_no_password);
        final TextView tvPassword = findViewById(R.id.link_with_password);

        if (this.shareDetail.isPassword()) {
            tvNoPassword.setVisibility(View.GONE);
            tvPassword.setVisibility(View.VISIBLE);
        } else {
            tvNoPassword.setVisibility(View.VISIBLE);
            tvPassword.setVisibility(View.GONE);
        }

        PublinkDetail linkDetail = this.shareDetail.getPublic_link();
        if (linkDetail == null)
            return;

        TextView tvExpiryDate = findViewById( R.id.publink_expiration );
        // A null or empty expiry string shows publink_no_expires instead of a date.
        if (linkDetail.getExpires() != null && !linkDetail.getExpires().isEmpty()) {
            tvExpiryDate.setText(linkDetail.getExpires());
        } else {
            tvExpiryDate.setText(R.string.publink_no_expires);
        }

        TextView tvDownloadCap = findViewById( R.id.publink_download_cap );
        // max_dl of 0 or less counts as no cap; 25 shows as "25".
        if (linkDetail.getMax_dl() > 0) {
            tvDownloadCap.setText(Integer.toString(linkDetail.getMax_dl()));
        } else {
            tvDownloadCap.setText(R.string.no_download_cap_applies);
        }

        TextView tvDownloadRestrict = findViewById(R.id.publink_download_restrict);
        String sRestrict = getString(linkDetail.getDl_block() == 1 ?
                                        R.string.publink_restr_no_sign_in : R.string.publink_restr_none);
        tvDownloadRestrict.setText(sRestrict);
    }

    /**
     * With bUpdateOnly false the loading layout is shown first and the main layout after the
     * fetch; true keeps the current layout, as after a password removal. Does nothing without user
     * and resource.
     */
    public void loadShareDetails(final boolean bUpdateOnly) {
        if( userInfo == null || resource == null)
            return;

        Executor cachedExecutor = AppUtils.newCachedExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());

        if (!bUpdateOnly) {
            showLoadingLayout();
        }

        cachedExecutor.execute(() -> {
            APIRequest apiRequest = new APIRequest(userInfo);
            apiRequest.setActivity(ActivityPublicLink.this);
            // Written on the worker thread and read only inside the post below. The post is queued
            // after this assignment, so the main thread sees the fetched value, including a null
            // that clears earlier details.
            shareDetail = apiRequest.getShareDetails(resource);

            uiHandler.post(() -> {
                if (!bUpdateOnly) {
                    // The main layout comes back even when the fetch failed, but its views are
                    // filled only when details arrived.
                    showMainLayout();
                }
                if (shareDetail != null) {
                    // The resource keeps the server's link and public flag, so the copy broadcast
                    // below and later shares use current values.
                    resource.setShareUrl(shareDetail.getLink());
                    resource.setPublic(shareDetail.isPublic());
                    
                    //notify the browser of the change
                    Intent intent = new Intent(ActivityPublicLink.this, ActivityBrowser.class);
                    intent.setAction("com.garsanex.app.fileSharedPublic");
                    intent.putExtra("com.garsanex.app.imageResource", resource);
                    
                    // Local broadcast only, with the updated resource, so a listening browser can
                    // refresh that row.
                    LocalBroadcastManager.getInstance(ActivityPublicLink.this).sendBroadcast(intent);

                    refreshShareViews();
                }
            });
        });
    }

    /**
     * A fresh start fetches the details behind the loading layout. On recreation only the main
     * layout is inflated, and onRestoreInstanceState, which runs later, restores shareDetail and
     * fills the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(backCallback);
        readIntent(getIntent());

        if (savedInstanceState == null) {
            loadShareDetails(false);
        } else {
            inflateMainLayout();
        }
    }

    /**
     * Replaces the resource and user but triggers no reload and no new toolbar title.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The key must match the one written in onSaveInstanceState character for character.
        this.shareDetail = savedInstanceState.getParcelable("com.garsanex.app.shareDetais");
        if (this.shareDetail != null) {
            refreshShareViews();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // May store null when no details were loaded, which makes the restore skip
        // refreshShareViews.
        outState.putParcelable( "com.garsanex.app.shareDetais", this.shareDetail);
    }

    /**
     * Removes the password of the current resource on behalf of the current user.
     */
    public void removeSharePassword(View ignored) {
        clearSharePassword(resource, userInfo);
    }

    /**
     * A low quota shows the upgrade dialog instead of the editor. OK with empty text changes
     * nothing. Text that fails to parse becomes -1 and, like anything outside 0 to 999999, only
     * shows an error toast; for example "1000000" is refused, while "1500" is sent as typed.
     */
    public void setDownloadCap(View ignored) {
        if (ResourceMapper.isQuotaLow(userInfo)) {
            showErrorDialog(R.string.quota_depleted_text);
            return;
        }

        if (ActivityPublicLink.this.isFinishing())
            return;

        LayoutInflater inflater = LayoutInflater.from(this);

        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_publink_dl_cap, null);

        final EditText editText = view.findViewById(R.id.dl_cap);

        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                                    .setTitle(R.string.edit_link_download_cap)
                                    .setView(view)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String sCap = editText.getText().toString();
                                            if (sCap.isEmpty()) {
                                                dialog.dismiss();
                                                return; //no change
                                            }
                                            int iCap = -1;
                                            try {
                                                iCap = Integer.parseInt(sCap);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            if (iCap < 0 || iCap > 999999) {
                                                //show error
                                                AppUtils.showToastText(ActivityPublicLink.this, getString(R.string.publink_msg_bad_download_cap));
                                            } else {
                                                applyDownloadCap(sCap);
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        alertDialog.show();
    }

    /**
     * Shows the restriction mode dialog for this user only when the fragment manager has not saved
     * state, since committing after that point throws.
     */
    public void setDownloadRestriction(View ignored) {
        if (ResourceMapper.isQuotaLow(userInfo)) {
            showErrorDialog(R.string.quota_depleted_text);
            return;
        }

        DialogFragment dlRestrict = new PublicLinkModeDialog().newInstance(this.userInfo);

        if( dlRestrict != null) {
            dlRestrict.setCancelable(true);
            FragmentManager fm = getSupportFragmentManager();

            if ( !fm.isStateSaved()){
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dlRestrict, "com.garsanex.app.dlRestrDialog");
                ft.commit();
            }
        }
    }

    /**
     * Same quota check and state-saved guard as the restriction dialog, here for the expiry date
     * picker.
     */
    public void setExpirationDate(View ignored) {
        if (ResourceMapper.isQuotaLow(userInfo)) {
            showErrorDialog(R.string.quota_depleted_text);
            return;
        }

        DialogFragment expiryDialog = new ExpiryDateDialog().newInstance(this.userInfo);

        if( expiryDialog != null) {
            expiryDialog.setCancelable(true);
            FragmentManager fm = getSupportFragmentManager();
            if ( !fm.isStateSaved()){
                @SuppressLint("CommitTransaction") FragmentTransaction ft = fm.beginTransaction();
                ft.add(expiryDialog, "com.garsanex.app.expDateDialog");
                ft.commit();
            }
        }
    }

    /**
     * Acts as a toggle: with a password set it removes it, otherwise it opens the dialog to set
     * one. Does nothing before details load.
     */
    public void setRemoveSharePassword(View ignored) {
        if (this.shareDetail == null)
            return;
        if (this.shareDetail.isPassword() ) {
            removeSharePassword(null);
        } else {
            setSharePassword(null);
        }
    }

    /**
     * Uses a different quota message from the other editors. The password dialog receives the
     * resource, the user and the public_link id it applies to, and it is not shown after state is
     * saved.
     */
    public void setSharePassword(View ignored) {
        if (ResourceMapper.isQuotaLow(userInfo)) {
            showErrorDialog(R.string.quota_depleted_text2);
            return;
        }

        if (this.shareDetail == null || this.shareDetail.getPublic_link() == null) {
            AppUtils.writeLog("setSharePassword: no share detail");
            return;
        }

        DialogFragment passwordDialog = new PublicLinkDialog().newInstance(this.resource, this.userInfo,
                                                                this.shareDetail.getPublic_link().getId());

        passwordDialog.setCancelable(true);
        FragmentManager fm = getSupportFragmentManager();
        if ( !fm.isStateSaved()){
            passwordDialog.show(fm, "com.garsanex.app.sharePasswordDialog");
        }
    }

    /**
     * Shares the current resource's link through the system chooser.
     */
    public void showShareOptions(View ignored) {
        shareLink(this.resource);
    }
}
