/*
 * Shows the active uploads in a bottom sheet list that refreshes itself on a timer. The sheet gets
 * its ActivityUploadManager from newInstance or, after re-creation, from its host activity, and
 * builds a recycler view whose adapter shares the uploads list. onCreateView starts a handler loop
 * that reloads the list from TransferManager and reposts itself every refreshIntervalMs. onDismiss
 * removes all pending callbacks, which ends the loop.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.garsanex.app.ActivityUploadManager;
import com.garsanex.app.CustomLinearLayoutManager;
import com.garsanex.app.R;
import com.garsanex.app.TransferManager;
import com.garsanex.app.UploadAdapter;
import com.garsanex.app.RecyclerViewEmptySupport;

import java.util.ArrayList;
import java.util.List;

public class UploadListSheet extends BottomSheetDialogFragment {
    private UploadAdapter adapter = null;
    ActivityUploadManager uploadManager = null;
    /**
     * Shared with the adapter by reference, so loadUploads refills it in place instead of
     * replacing it.
     */
    private final ArrayList uploads = new ArrayList<>();
    /**
     * Built with no looper argument, so it runs callbacks on the looper of the thread that creates
     * the sheet.
     */
    Handler handler = new Handler();

    /**
     * The manager is set directly, not through arguments; after system re-creation it is taken from the host activity.
     */
    public static UploadListSheet newInstance(@NonNull final ActivityUploadManager ref) {
        UploadListSheet instance = new UploadListSheet();
        instance.uploadManager = ref;
        return instance;
    }

    /**
     * Uses the host activity when newInstance's manager was lost, for example after the system
     * re-creates the fragment.
     */
    private void setupRecycler(View v) {
        final RecyclerViewEmptySupport recycler = v.findViewById(R.id.upload_recycler);
        if (uploadManager == null && getActivity() instanceof ActivityUploadManager) {
            uploadManager = (ActivityUploadManager) getActivity();
        }
        adapter = new UploadAdapter(uploadManager, uploads);
        final CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(uploadManager);
        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(recycler.getContext(), DividerItemDecoration.VERTICAL);
        recycler.addItemDecoration(itemDecoration);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        // The empty view is shown by the recycler when the uploads list has no entries.
        recycler.setEmptyView(v.findViewById(R.id.upload_recycler_empty), uploadManager);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (handler != null) {
            // Removing every pending callback stops the self-reposting refresh loop started in
            // onCreateView.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }

    void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    void loadUploads() {
        // Clearing and refilling keeps the adapter's list reference valid while replacing its
        // contents with the current active uploads.
        List items = TransferManager.getActiveUploads();
        uploads.clear();
        uploads.addAll(items);
        refreshAdapter();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_transfer_active, container, false);
        if (v == null) {
            return null;
        }
        setupRecycler(v);

        // First load after 1 ms, then it reposts itself every refreshIntervalMs until onDismiss
        // (dismiss, back or outside tap) clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUploads();
                // Reposting after each load keeps polling until onDismiss removes the pending
                // callback.
                handler.postDelayed(this, ActivityUploadManager.refreshIntervalMs);
            }
        }, 1);
        return v;
    }
}
