/*
 * Manages a file request link for one resource. It reads the user and resource from the launch
 * intent and fetches the request status on a background executor. Depending on whether a request
 * is open, it shows either a create form or the link details. The shared requestStatus field is
 * set by loadRequestStatus and onRestoreInstanceState, and mutated in place by
 * disableRequestFiles. It is saved in onSaveInstanceState, so recreation restores it instead of
 * fetching again. Enabling a request does not use its response body; it reloads the status from
 * the server.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.garsanex.api.RFStatus;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class ActivityRequestFiles extends AppCompatActivity {

    private ResourceRow resource = null;
    private UserInfo userInfo = null;
    /**
     * Stays null until a status is fetched or restored; showLinkMenu and copyRFLink return early
     * while it is null.
     */
    private RFStatus requestStatus = null;

    /**
     * Shows the copy, share and deactivate actions for an existing link, passing the anchor view
     * on to each handler.
     */
    private void showLinkMenu(View view) {
        if (requestStatus == null) {
            return;
        }

        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.menu_share_request_title);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_copy_request) {
                    copyRFLink(view);
                } else if (item.getItemId() == R.id.menu_share_request) {
                    showRFShareOptions(view);
                } else if (item.getItemId() == R.id.menu_deactivate_request) {
                    disableRequestFiles(view);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Without a user nothing is fetched. An error status shows the server message and leaves
     * requestStatus unchanged, and a null result shows a generic error.
     */
    void loadRequestStatus() {
        if (userInfo == null) {
            return;
        }

        Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> weakReference = new WeakReference<Activity>(this);

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(weakReference.get());
            final RFStatus status = request.getFileRequestStatus(resource);

            handler.post(() -> {

                /* A null return value signals connection error */
                if (status != null) {
                    if (status.isError()) {
                        AppUtils.showToastText(ActivityRequestFiles.this, status.getMessage());
                    } else {
                        // Stored before setRequestOpenState, because the open branch reads the
                        // link, expiry and comment from this field.
                        requestStatus = status;
                        setRequestOpenState(status.isRequest_open());
                    }
                } else {
                    AppUtils.showToast(ActivityRequestFiles.this, R.string.unexpected_error);
                }
            });
        });
    }

    /**
     * Replaces userInfo and resource from the intent. The title is set only when a resource is
     * present, spanned in the bold typeface across its full length when one is loaded.
     */
    void readIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }

        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        resource = intent.getParcelableExtra("com.garsanex.app.imageResource");
        ActionBar actionBar = getSupportActionBar();
        String currentTitle = getString(R.string.lbl_request_files);

        if (resource != null && actionBar != null) {
            if (ResourceMapper.boldTypeface != null) {
                SpannableString spanString = new SpannableString(currentTitle);
                spanString.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(spanString);
            } else {
                actionBar.setTitle(currentTitle);
            }
        }
    }

    /**
     * Display request content for an open state
     *
     * @param requestOpen True if an existing request link is displayed
     */
    void setRequestOpenState(boolean requestOpen) {
        // Shows exactly one of the two layouts. The open branch reads requestStatus, so the field
        // must be set before calling with true. The closed branch clears the days and message
        // inputs for a fresh request.
        final LinearLayout createRequestLayout = findViewById(R.id.createRequestLayout);
        final LinearLayout requestLinkLayout = findViewById(R.id.requestLinkLayout);

        if (requestOpen) {
            createRequestLayout.setVisibility(View.GONE);
            requestLinkLayout.setVisibility(View.VISIBLE);
            final LinearLayout shareRFLink = findViewById(R.id.shareRFLink);
            final TextView linkView = findViewById(R.id.linkView);
            final TextView linkDate = findViewById(R.id.linkDate);
            final TextView linkComment = findViewById(R.id.linkComment);
            linkView.setText(requestStatus.getLink());
            shareRFLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLinkMenu(v);
                }
            });
            linkDate.setText(requestStatus.getExpire());
            String comment = requestStatus.getComment();
            // A null or empty comment shows the "no message" placeholder instead of a blank line.
            if (comment == null || comment.isEmpty()) {
                linkComment.setText(R.string.lbl_no_message);
            } else {
                linkComment.setText(comment);
            }
        } else {
            requestLinkLayout.setVisibility(View.GONE);
            createRequestLayout.setVisibility(View.VISIBLE);
            TextInputEditText daysView = findViewById(R.id.daysView);
            TextInputEditText messageView = findViewById(R.id.textView);
            daysView.setText("");
            messageView.setText("");
        }
    }


    /**
     * Copy the request link to the clipboard and show a toast
     *
     * @param v Clicked view
     */
    public void copyRFLink(View v) {

        // Copies only while a request is open, so a deactivated or unloaded status does nothing.
        if (requestStatus == null || !requestStatus.isRequest_open()) {
            return;
        }

        String shareLink = requestStatus.getLink();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(null, shareLink);
            clipboard.setPrimaryClip(clip);
            AppUtils.showToast(ActivityRequestFiles.this, R.string.link_copied_to_clipboard);
        }
    }


    /**
     * Sends the current link id to deactivate the request. On success the local status is reset to
     * a closed state with cleared link fields, instead of being fetched again, and the UI switches
     * back to the create form.
     */
    public void disableRequestFiles(View v) {
        Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final WeakReference<Activity> weakReference = new WeakReference<Activity>(this);

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(weakReference.get());
            StatusResponse response = request.disableFileRequest(requestStatus.getLink_id());

            handler.post(() -> {
                /* A null return value signals connection error */
                if (response != null) {
                    if (response.isError()) {
                        AppUtils.showToastText(ActivityRequestFiles.this, response.getMessage());
                    } else {
                        requestStatus.setRequest_open(false);
                        requestStatus.setComment("");
                        requestStatus.setMessage("");
                        requestStatus.setDate_shared("");
                        requestStatus.setError(false);
                        requestStatus.setLink("");
                        requestStatus.setLink_id("");
                        setRequestOpenState(requestStatus.isRequest_open());
                    }
                } else {
                    AppUtils.showToast(ActivityRequestFiles.this, R.string.unexpected_error);
                }
            });
        });
    }

    public void enableRequestFiles(View v) {
        final AppCompatEditText daysView = findViewById(R.id.daysView);
        final AppCompatEditText messageView = findViewById(R.id.textView);
        int validDays = 0;
        Editable value = daysView.getText();
        if (value != null) {
            try {
                // Unparseable or empty text leaves validDays at 0, which the range check below
                // rejects.
                validDays = Integer.parseInt(value.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Editable valueText = messageView.getText();
        final String message = valueText != null ? valueText.toString() : "";

        // Only 1 to 180 days are accepted: "30" proceeds, while "0", "181" or "abc" show the limit
        // toast and send nothing.
        if (validDays <=0 || validDays > 180) {
            AppUtils.showToast(this, R.string.valid_days_max_180);
            return;
        }

        Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final int expireDays = validDays;
        final WeakReference<Activity> weakReference = new WeakReference<Activity>(this);

        executor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(weakReference.get());
            StatusResponse response = request.enableFileRequest(resource, expireDays, message);

            handler.post(() -> {
                /* A null return value signals connection error */
                if (response != null) {
                    if (response.isError()) {
                        AppUtils.showToastText(ActivityRequestFiles.this, response.getMessage());
                    } else {
                        // Reloads the status so the new link, expiry and comment come from the
                        // server rather than from this response.
                        loadRequestStatus();
                    }
                } else {
                    AppUtils.showToast(ActivityRequestFiles.this, R.string.unexpected_error);
                }
            });
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_requestfiles);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
        }
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        AppUtils.tintNavigationIcon(this, toolbar);

        // Read the intent fields
        readIntentExtras(getIntent());

        // If we dont have a saved state, load the request status
        if (savedInstanceState == null) {
            loadRequestStatus();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the saved status and redraws the matching layout. If the saved value is null,
        // nothing is shown, and onCreate also skips the load because a saved state exists.
        super.onRestoreInstanceState(savedInstanceState);

        /* Put back the retained data from a previous activity state */
        RFStatus status = savedInstanceState.getParcelable("com.garsanex.app.requestFilesDetais");
        if (status != null) {

            requestStatus = status;
            setRequestOpenState(status.isRequest_open());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no status was loaded; the key must match the one read in
        // onRestoreInstanceState.
        outState.putParcelable("com.garsanex.app.requestFilesDetais", requestStatus);
    }


    /**
     * Show the chooser to share the request link
     *
     * @param view Source button that initias the sharing
     */
    public void showRFShareOptions(View view) {

        // Shared link with the resource
        final String shareRequestLink = requestStatus.getLink();

        // An empty link, as left after deactivation, opens no chooser.
        if (shareRequestLink == null || shareRequestLink.isEmpty()) {
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.request_link_with_you));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareRequestLink);

        // The chooser lists every app that handles the plain-text send; if none can be started,
        // the exception is logged and nothing else happens.
        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.lbl_send_link));

        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
