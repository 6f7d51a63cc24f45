/*
 * RecyclerView adapter over a raw List of UserDetail, where each row shows a name, an email and a
 * remove button. Rows are inflated from share_user_row and filled in onBindViewHolder. The click
 * listener is set again on every bind, which replaces the one left from the row's earlier use, so
 * each listener reads the list through its own holder.
 */
package com.garsanex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsanex.api.UserDetail;

import java.util.List;

/**
 * Binds the users an item is shared with. The list is kept as passed, so ActivityShare changes it
 * in place and notifies. The remove button stops the share through ActivityShare.removeUser.
 */
class ShareUserAdapter extends RecyclerView.Adapter {

    /**
     * Raw List whose elements are cast to UserDetail when read, so any other element type fails
     * with ClassCastException at bind or click time.
     */
    private final List users;
    private final ActivityShare activity;

    ShareUserAdapter(ActivityShare activity, List users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_user_row, parent, false);
        return new UserViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final UserViewHolder viewHolder = (UserViewHolder) holder;
        UserDetail user = (UserDetail) users.get(position);

        // Users without a name are shown by their email alone.
        String name = user.getName();
        // Example: a user whose name is empty shows the email on both lines.
        viewHolder.nameView.setText(name == null || name.isEmpty() ? user.getEmail() : name);
        viewHolder.emailView.setText(user.getEmail());

        viewHolder.removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, because the list may have changed since
                // binding.
                int pos = viewHolder.getBindingAdapterPosition();
                // NO_POSITION means the row is no longer bound; the size check also covers a click
                // that comes after the list shrank but before the adapter was notified.
                if (pos != RecyclerView.NO_POSITION && pos < users.size()) {
                    activity.removeUser((UserDetail) users.get(pos));
                }
            }
        });
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView emailView;
        View removeView;

        UserViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.share_user_name);
            this.emailView = itemView.findViewById(R.id.share_user_email);
            this.removeView = itemView.findViewById(R.id.share_user_remove);
        }
    }
}
