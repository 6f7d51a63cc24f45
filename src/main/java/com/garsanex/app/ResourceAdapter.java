/*
 * Shows a list of ResourceRow entries as name-and-icon rows in a RecyclerView, tinting folder
 * icons by their color code. The list is kept by reference rather than copied, so changes to it
 * need the adapter's notify calls. Clicking a folder row tells an ActivityFileUpload host to
 * navigate into it; other rows and other hosts ignore clicks.
 */
package com.garsanex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garsanex.api.FolderColor;
import com.garsanex.api.FolderColors;

import java.util.List;

class ResourceAdapter extends RecyclerView.Adapter {

    private final List rows;
    private final AppCompatActivity activity;

    ResourceAdapter(AppCompatActivity activity, List rows) {
        this.activity = activity;
        this.rows = rows;
    }

    /**
     * Returns null for any position outside the list, such as the -1 a holder reports once it is
     * no longer bound, so callers must check for null.
     */
    private ResourceRow getRow(int position) {
        ResourceRow row = null;
        if (!rows.isEmpty()) {
            if (position >= 0 && position < rows.size()) {
                row = (ResourceRow) rows.get(position);
            }
        }
        return row;
    }

    public void bindRow(final ResourceViewHolder holder, int position) {

        final ResourceRow row = getRow(position);

        if (row == null) {
            return;
        }
        holder.nameView.setText(row.getFilename());

        int resourceId = row.getIconResource(false);
        holder.iconView.setImageResource(resourceId);
        // Holders are recycled, so the tint from a previously bound folder is cleared before a new
        // one may be set.
        holder.iconView.clearColorFilter();

        if (row.isDirectory()) {
            int color = row.getColor();
            // Only positive color codes tint the icon; 0 or less keeps the plain icon.
            if (color > 0) {
                FolderColor fc = FolderColors.getColor(color);
                holder.iconView.setColorFilter(fc.getCode());
            }
        }

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up again at click time because the list may have changed
                // since this holder was bound.
                ResourceRow row = getRow(holder.getBindingAdapterPosition());
                if (row != null) {
                    if (activity instanceof ActivityFileUpload && row.isDirectory()) {
                        ((ActivityFileUpload) activity).navigateToDir(row);
                    }
                }
            }
        });
    }

    @Override
    public ResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_export_file_list_row, parent, false);  //Inflating the layout
        return new ResourceViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ResourceViewHolder.
        bindRow((ResourceViewHolder) holder, position);
    }

    static class ResourceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView iconView;
        View rowView;

        ResourceViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            this.nameView = itemView.findViewById(R.id.textViewFolderName);
            this.iconView = itemView.findViewById(R.id.imageViewFolderIcon);
        }
    }
}
