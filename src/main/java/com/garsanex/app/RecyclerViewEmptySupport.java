/*
 * Extends RecyclerView so that an empty adapter swaps the list for a placeholder view. Inside
 * ActivityBrowser it also sets the floating action menu and the placeholder's image and text from
 * the browser's current root and row ids. setAdapter moves one data observer from the old adapter
 * to the new one, and that observer calls updateEmptyState whenever the item set changes.
 * updateEmptyState does nothing until setEmptyView has supplied the placeholder, so the empty view
 * and activity must both be set for any of this to happen.
 */
package com.garsanex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;

public class RecyclerViewEmptySupport extends RecyclerView
{
    /**
     * Set by setAct or setEmptyView. Only an ActivityBrowser here enables the menu and
     * placeholder-text logic.
     */
    private AppCompatActivity activity;
    private View emptyView;

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AppCompatActivity getAct()
    {
        return activity;
    }

    public void setAct(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    public void setEmptyView(View emptyView, AppCompatActivity activity)
    {
        this.emptyView = emptyView;
        this.activity = activity;
    }

    /**
     * The old adapter is read before super.setAdapter replaces it, so the observer can be detached
     * from it. The final onChanged call syncs visibility at once, since the observer otherwise
     * runs only on later data events.
     */
    @Override
    public void setAdapter(Adapter adapter)
    {
        final Adapter oldAdapter = getAdapter();

        super.setAdapter(adapter);

        if (oldAdapter != null)
            oldAdapter.unregisterAdapterDataObserver(this.dataObserver);

        if (adapter != null)
            adapter.registerAdapterDataObserver(this.dataObserver);

        this.dataObserver.onChanged();
    }

    /**
     * Only count-changing events are handled: inserts, removals and full changes. Item updates and
     * moves leave the count unchanged, so they skip updateEmptyState.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver()
    {

        @Override
        public void onChanged()
        {
            super.onChanged();

            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            super.onItemRangeInserted(positionStart, itemCount);

            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            super.onItemRangeRemoved(positionStart, itemCount);

            updateEmptyState();
        }
    };

    public void updateEmptyState()
    {
        final Adapter adapter = getAdapter();

        // Without an empty view the method returns having changed nothing, including the menu and
        // the placeholder text.
        if (emptyView != null)
        {
            // A null adapter counts as empty, so setAdapter(null) shows the placeholder.
            if (adapter == null || adapter.getItemCount() == 0)
            {
                setVisibility(View.GONE);

                emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyView.setVisibility(View.GONE);

                setVisibility(View.VISIBLE);
            }

            if (activity instanceof ActivityBrowser)
            {
                final ActivityBrowser browser = (ActivityBrowser) activity;

                // The activity layout must contain filebrowser_fab, or close throws NullPointerException.
                FloatingActionMenu fab = activity.findViewById(R.id.filebrowser_fab);

                // The menu is closed and hidden first. Only the root checks below show it again,
                // so any rootId they do not list leaves it hidden.
                fab.close(true);

                long rootId = browser.getCurrentRootId();

                fab.setVisibility(View.GONE);

                // rootId -1 returns here, before the placeholder's image and text are set, so they
                // keep whatever the last call set.
                if (rootId == -1L)
                {
                    AppUtils.writeLog("FAB invisible: no parent dir!");

                    return;
                }

                // Read for the -30 check and the log. equals needs it non-null whenever rootId is
                // -30.
                String parentAccess = browser.getCurrentAccess();

                boolean fabShown = false;

                // For -30 the menu appears only when the current access value is exactly "rw".
                if (rootId == -30L)
                {
                    if (parentAccess.equals("rw"))
                    {
                        fab.setVisibility(View.VISIBLE);

                        fabShown = true;
                    }
                }
                // && binds tighter than ||, so the row check applies only to -20. For example,
                // rootId -20 with row id -20 leaves the menu hidden.
                if (rootId == 0L || rootId == -10L || rootId == -60L ||
                    rootId == -20L && browser.getCurrentRow().getFileID() != -20L)
                {
                    fab.setVisibility(View.VISIBLE);

                    fabShown = true;
                }

                // Example: rootId -40 passes neither check, so fabShown stays false and the log
                // records root=-40 with the current access.
                if (!fabShown)
                    AppUtils.writeLog("FAB invisible! root=" + rootId + ", access=" + parentAccess);

                if (emptyView != null)
                {
                    TextView title = emptyView.findViewById(R.id.title);
                    TextView desc = emptyView.findViewById(R.id.description);

                    // The -20 and -30 branches split on whether this id is 0 or below or is
                    // positive; the else branch checks it for -10 and 0.
                    long currentRowId = browser.getCurrentRow().getFileID();

                    ImageView placeholderImage = emptyView.findViewById(R.id.emptyview_image);

                    // Cleared on every pass so that only the final else branch leaves a click
                    // handler. Without this, a listener set for an earlier root would survive a
                    // switch to another root.
                    placeholderImage.setOnClickListener(null);

                    // Hidden first, then each branch below turns the title back on.
                    title.setVisibility(View.GONE);

                    if (rootId == -20L)
                    {
                        title.setVisibility(View.VISIBLE);

                        if (currentRowId <= 0)
                        {
                            placeholderImage.setImageResource(R.drawable.empty_folder_image);

                            title.setText(R.string.browser_placeholder_title_no_uploads);

                            desc.setText(R.string.browser_placeholder_description_uploads);
                        }
                        else
                        {
                            placeholderImage.setImageResource(R.drawable.rubbish_bin_blank);

                            title.setText(R.string.browser_placeholder_title_empty);

                            desc.setText(R.string.browser_placeholder_description_received_shares);
                        }
                    }
                    else if (rootId == -30L)
                    {
                        title.setVisibility(View.VISIBLE);

                        if (currentRowId <= 0)
                        {
                            placeholderImage.setImageResource(R.drawable.no_sharing);

                            title.setText(R.string.browser_placeholder_title_sharing);

                            desc.setText(R.string.browser_placeholder_description_sharing);
                        }
                        else
                        {
                            placeholderImage.setImageResource(R.drawable.rubbish_bin_blank);

                            title.setText(R.string.browser_placeholder_title_empty);

                            // For a -30 row with a positive id the description is set to an empty
                            // string, clearing text left by an earlier pass.
                            desc.setText("");
                        }
                    }
                    else if (rootId == -40L)
                    {
                        placeholderImage.setImageResource(R.drawable.rubbish_bin_image);

                        title.setVisibility(View.VISIBLE);

                        title.setText(R.string.browser_rubbish_bin_placeholder_title);

                        desc.setText(R.string.browser_rubbish_bin_placeholder_description);
                    }
                    else if (rootId == -60L)
                    {
                        // rootId -60 also passes the menu check above, so here the placeholder
                        // appears alongside a visible menu.
                        placeholderImage.setImageResource(R.drawable.photos_blank);

                        title.setVisibility(View.VISIBLE);

                        title.setText(R.string.browser_placeholder_title_photos);

                        desc.setText(R.string.browser_placeholder_description_photos);
                    }
                    else if (rootId == -5L)
                    {
                        placeholderImage.setImageResource(R.drawable.offline);

                        title.setVisibility(View.VISIBLE);

                        title.setText(R.string.browser_offline_placeholder_title);

                        desc.setText(R.string.browser_offline_placeholder_description);
                    }
                    else
                    {
                        // This covers every other rootId. Row ids -10 and 0 get the home
                        // placeholder; any other row id gets the generic empty text.
                        if (currentRowId == -10L || currentRowId == 0L)
                        {
                            placeholderImage.setImageResource(R.drawable.home_blank);

                            title.setText(R.string.browser_placeholder_title_home);

                            desc.setText(R.string.browser_placeholder_description_home);
                        }
                        else
                        {
                            placeholderImage.setImageResource(R.drawable.rubbish_bin_blank);

                            title.setText(R.string.browser_placeholder_title_empty);

                            desc.setText(R.string.browser_placeholder_description_received_shares);
                        }

                        title.setVisibility(View.VISIBLE);

                        // A tap on the placeholder starts the browser's upload action with a null
                        // view argument.
                        placeholderImage.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                browser.fabUploadClick(null);
                            }
                        });
                    }
                }
            }
        }
    }
}
