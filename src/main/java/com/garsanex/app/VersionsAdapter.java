/*
 * Adapter over a typed List of VersionData that inflates version_row for each item.
 * onBindViewHolder shows the date and the formatted size and sets the download listener again on
 * every bind. That listener looks the version up by position when clicked and passes it to
 * ActivityVersions, which does the download.
 */
package com.garsanex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsanex.api.VersionData;

import java.util.List;

/**
 * Binds the earlier versions of a file: date and size, and a button that downloads the version
 * through ActivityVersions.downloadVersion.
 */
class VersionsAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so changes made to this list show up once the adapter is notified.
     */
    private final List<VersionData> versions;
    private final ActivityVersions activity;

    VersionsAdapter(ActivityVersions activity, List<VersionData> versions) {
        this.activity = activity;
        this.versions = versions;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.version_row, parent, false);
        return new VersionViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return versions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VersionViewHolder viewHolder = (VersionViewHolder) holder;
        VersionData version = versions.get(position);

        // The timestamp is in seconds; without one the server's date text is shown.
        viewHolder.dateView.setText(version.getTimestamp() > 0 ?
                AppUtils.formatLongDate(version.getTimestamp()) : version.getDate());
        viewHolder.sizeView.setText(AppUtils.formatFileSize(version.getFilesize()));

        viewHolder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time because items inserted or removed since binding shift
                // positions; NO_POSITION means the row is unbound, and the size check covers a
                // list that shrank before notification.
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && pos < versions.size()) {
                    activity.downloadVersion(versions.get(pos));
                }
            }
        });
    }

    static class VersionViewHolder extends RecyclerView.ViewHolder {

        TextView dateView;
        TextView sizeView;
        View downloadView;

        VersionViewHolder(View itemView) {
            super(itemView);
            this.dateView = itemView.findViewById(R.id.version_date);
            this.sizeView = itemView.findViewById(R.id.version_size);
            this.downloadView = itemView.findViewById(R.id.version_download);
        }
    }
}
