/*
 * RecyclerView adapter that inflates upload_row for each upload and fills in the name, the
 * formatted size and the progress bar from an UploadFileInfo. It keeps no state beyond the list
 * reference, so new progress shows only after the owner notifies the adapter and the rows are
 * bound again.
 */
package com.garsanex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsanex.api.UploadFileInfo;

import java.util.List;

/**
 * Binds the active uploads listed by TransferManager.getActiveUploads: file name, size and
 * progress. The list is kept as passed and refilled in place by UploadListSheet.
 */
public class UploadAdapter extends RecyclerView.Adapter {

    /**
     * Raw List, read by position and cast to UploadFileInfo, so it must hold only those.
     */
    private final List uploads;

    /**
     * The activity argument is not kept; only the list is stored.
     */
    public UploadAdapter(ActivityUploadManager activity, List uploads) {
        this.uploads = uploads;
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_row, parent, false);
        return new UploadViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return uploads.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UploadViewHolder viewHolder = (UploadViewHolder) holder;
        UploadFileInfo upload = (UploadFileInfo) uploads.get(position);

        viewHolder.nameView.setText(upload.getFilename());
        viewHolder.sizeView.setText(AppUtils.formatFileSize(upload.getFilesize()));
        // The value is passed as is and measured against the bar's maximum from upload_row.
        viewHolder.progressView.setProgress(upload.getProgress());
    }

    static class UploadViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView sizeView;
        ProgressBar progressView;

        UploadViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.upload_name);
            this.sizeView = itemView.findViewById(R.id.upload_size);
            this.progressView = itemView.findViewById(R.id.upload_progress);
        }
    }
}
