/*
 * Shows and edits who a resource is shared with. The intent supplies the user info and the
 * resource, and the resource's filename becomes the toolbar title. loadShareDetail fetches the
 * share details on a background executor and posts the result back to the main thread. The result
 * is copied into the users list that the recycler adapter reads, and refreshShareList redraws the
 * rows and adjusts the label and button text for the empty case. removeUser and toggleShare follow
 * the same pattern: show the spinner, call the API off the main thread, then hide the spinner and
 * update state on the main thread.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.dialogs.ShareDialogFragment;

import com.garsanex.api.ShareDetail;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.ToggleResult;
import com.garsanex.api.UserDetail;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;

public class ActivityShare extends AppCompatActivity
{

  /**
   * Created in setupRecyclerView and null before that, which is why refreshShareList checks it.
   */
  private ShareUserAdapter adapter = null;
  private ResourceRow resource = null;
  private UserInfo userInfo = null;
  /**
   * Last detail loaded from the server or restored from the saved bundle; it stays null until one
   * of those happens.
   */
  private ShareDetail shareDetail = null;

  /**
   * The list the adapter displays. It is cleared and refilled in place, never replaced, so the
   * adapter built in setupRecyclerView keeps seeing current data.
   */
  private final ArrayList users = new ArrayList<>();

  /**
   * Back press only finishes the activity.
   */
  OnBackPressedCallback backCallback = new OnBackPressedCallback(true)
  {
    @Override
    public void handleOnBackPressed()
    {
      finish();
    }
  };

  /**
   * Binds the adapter to users and attaches the empty view. It must run before refreshShareList
   * can redraw any rows.
   */
  private void setupRecyclerView()
  {
    RecyclerViewEmptySupport recyclerView = findViewById(R.id.share_user_recycler_view);
    adapter = new ShareUserAdapter(this, users);
    CustomLinearLayoutManager llm = new CustomLinearLayoutManager(this);
    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
    recyclerView.setLayoutManager(llm);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
    recyclerView.setEmptyView(findViewById(R.id.share_list_empty_view), this);
  }

  /**
   * Callers run this after every change to users. It redraws the rows when the adapter exists and
   * always updates the users label and add button text.
   */
  void refreshShareList()
  {
    if(adapter != null)
      adapter.notifyDataSetChanged();
    updateEmptyState();
  }

  /**
   * Both fields are overwritten, even with null when an extra is absent. The title is set only
   * when a resource and an action bar exist, and a bold span covers the whole title only when a
   * bold typeface is loaded.
   */
  void handleIntent(Intent intent)
  {
    if(intent == null) return;

    userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
    resource = intent.getParcelableExtra("com.garsanex.app.imageResource");
    ActionBar actionBar = getSupportActionBar();
    if(resource != null && actionBar != null) {
      String resourceName = getString(R.string.sharetitle, resource.getFilename());
      if(ResourceMapper.boldTypeface != null) {
        SpannableString titleSpan = new SpannableString(resourceName);
        titleSpan.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, titleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(titleSpan);
      } else {
        actionBar.setTitle(resourceName);
      }
    }
  }

  /**
   * Swaps the spinner back for the add-user button once a request has finished.
   */
  void hideProgress()
  {
    ProgressBar progressBar = findViewById(R.id.progress_bar);
    Button addUserButton = findViewById(R.id.add_user_share);
    progressBar.setVisibility(View.INVISIBLE);
    addUserButton.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the add button while a request runs so it cannot start another one. The spinner is
   * tinted only when AppUtils.usesFileProvider() returns false.
   */
  void showProgress()
  {
    ProgressBar progressBar = findViewById(R.id.progress_bar);
    Button addUserButton = findViewById(R.id.add_user_share);
    if(progressBar != null) {
      addUserButton.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      if(!AppUtils.usesFileProvider()) {
        int progressTintColor = ContextCompat.getColor(this, R.color.MD_Brown_300);
        progressBar.getIndeterminateDrawable().setColorFilter(progressTintColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  void setupToolbar()
  {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    toolbar.setTitleTextColor(getResources().getColor(R.color.garsanex_white));
    AppUtils.tintNavigationIcon(this, toolbar);
  }

  /**
   * Asks the server on a worker thread to stop sharing resource with the user's sid. Only a
   * non-null response without an error counts as success. On success a toast shows, the first
   * entry with the same user id is removed from users, and the detail's user list is set to users.
   * On failure a snackbar shows instead.
   */
  public void removeUser(final UserDetail user)
  {
    Executor execService = AppUtils.newCachedExecutor();
    Handler uiHandler = new Handler(Looper.getMainLooper());
    WeakReference weakActivity = new WeakReference(this);
    showProgress();

    execService.execute(() -> {
      APIRequest apiRequest = new APIRequest(userInfo);
      apiRequest.setActivity((Activity) weakActivity.get());
      boolean deleteOK = false;
      StatusResponse response = apiRequest.stopShare(resource, user.getSid());
      if(response != null) deleteOK = !response.isError();
      // Copied into an effectively final local so the main-thread lambda can capture it.
      boolean finalDeleteOK = deleteOK;
      uiHandler.post(() -> {
        hideProgress();
        if(finalDeleteOK) {
          AppUtils.showToast((Activity) weakActivity.get(), R.string.success_stop_share);
          // Matches by user id rather than by object, and the break means only the first match is
          // removed.
          Iterator<UserDetail> iter = users.iterator();
          while(iter.hasNext()) {
            UserDetail userDetail = iter.next();
            if(userDetail.getUserId() == user.getUserId()) {
              iter.remove();
              refreshShareList();
              break;
            }
          }
          shareDetail.setUsers(users);
        } else {
          AppUtils.showSnackbar((Activity) weakActivity.get(), R.string.error_logging);
        }
      });
    });
  }

  /**
   * Flips the resource's public state on the server. On success it reloads the share details so
   * the link and the list match the new state. On failure it only hides the spinner.
   */
  void toggleShare()
  {
    Executor execService = AppUtils.newCachedExecutor();
    Handler uiHandler = new Handler(Looper.getMainLooper());
    WeakReference weakActivity = new WeakReference(this);
    showProgress();

    execService.execute(() -> {
      APIRequest apiRequest = new APIRequest(userInfo);
      apiRequest.setActivity((Activity) weakActivity.get());
      ToggleResult toggleResult = apiRequest.togglePublic(resource);
      uiHandler.post(() -> {
        hideProgress();
        if(toggleResult != null && !toggleResult.isError()) {
          loadShareDetail();
        }
      });
    });
  }

  /**
   * Does nothing without user info. A null result leaves the earlier detail, list and share URL
   * untouched.
   */
  public void loadShareDetail()
  {
    if(userInfo == null) {
      return;
    }
    Executor execService = AppUtils.newCachedExecutor();
    Handler uiHandler = new Handler(Looper.getMainLooper());
    WeakReference weakActivity = new WeakReference(this);
    showProgress();

    execService.execute(() -> {
      APIRequest apiRequest = new APIRequest(userInfo);
      apiRequest.setActivity((Activity) weakActivity.get());
      ShareDetail loadedDetail = apiRequest.getShareDetails(resource);
      uiHandler.post(() -> {
        hideProgress();
        if(loadedDetail != null) {
          shareDetail = loadedDetail;
          // The list is refilled only when the count is positive and the list is non-null; a zero
          // count empties it even if a list came back.
          if(shareDetail.getNumUsers() > 0 && shareDetail.getUsers() != null) {
            users.clear();
            users.addAll(shareDetail.getUsers());
          } else {
            users.clear();
          }
          // Keeps the resource's share URL in step with the link from the latest detail.
          resource.setShareUrl(shareDetail.getLink());
          refreshShareList();
        }
      });
    });
  }

  /**
   * With no users the label is hidden and the button reads share_file. With one or more users the
   * label shows and the button reads share.
   */
  void updateEmptyState()
  {
    TextView usersLabel = findViewById(R.id.share_users_label);
    if(users != null && !users.isEmpty()) {
      usersLabel.setVisibility(View.VISIBLE);
    } else {
      usersLabel.setVisibility(View.GONE);
    }

    Button addUserButton = findViewById(R.id.add_user_share);
    if(users == null || users.isEmpty()) {
      addUserButton.setText(R.string.share_file);
    } else {
      addUserButton.setText(R.string.share);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_share);
    getOnBackPressedDispatcher().addCallback(this.backCallback);
    setupToolbar();
    setupRecyclerView();
    handleIntent(getIntent());
    if(savedInstanceState == null) {  //savedInstanceState == null -> activity is created the first time
      // On recreation the list comes from onRestoreInstanceState instead of a new request.
      loadShareDetail();
    }
    // Sets the label and button for the still-empty list before the first fetch returns.
    updateEmptyState();
  }

  /**
   * Changes only the title, user info and resource; the share list is not reloaded here.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Uses the same key that onSaveInstanceState writes.
    shareDetail = savedInstanceState.getParcelable("com.garsanex.app.shareDetais");
    if(shareDetail != null) {
      users.clear();
      ArrayList<UserDetail> shareUsers = shareDetail.getUsers();
      if(shareUsers != null) users.addAll(shareUsers);
      refreshShareList(); //updates also empty view!
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stores the last loaded detail, which may be null, so a recreated screen can rebuild the list
    // without a request.
    outState.putParcelable("com.garsanex.app.shareDetais", shareDetail);
  }

  /**
   * Opens the share dialog for this resource and user. Showing it after the fragment manager has
   * saved state would throw, so the dialog is skipped in that case.
   */
  public void shareWithUser(View view)
  {
    DialogFragment fragment = new ShareDialogFragment().newInstance(resource, userInfo);
    fragment.setCancelable(true);
    FragmentManager fragmentManager = getSupportFragmentManager();
    if(!fragmentManager.isStateSaved()) {
      String transactionTag = "com.garsanex.app.userShareDialog";
      fragment.show(fragmentManager, transactionTag);
    }
  }

}
