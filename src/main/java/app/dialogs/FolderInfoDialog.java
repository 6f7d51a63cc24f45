/*
 * Shows a read-only dialog with a folder's name, modification date, file and folder counts, total
 * size and share owner. newInstance puts a FolderProperties and a UserInfo into the fragment
 * arguments under fixed keys. onCreateDialog reads them back, fills the inflated layout and
 * returns an AlertDialog with a single OK button. If the arguments, the folder properties or the
 * host activity are missing, it returns a bare dialog from the same builder. When the folder has
 * no named owner, the owner row shows a generic label and the signed-in user's avatar.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garsanex.api.FolderProperties;
import com.garsanex.api.OwnerProperties;
import com.garsanex.api.UserInfo;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.AppUtils;
import com.garsanex.app.FileCipher;
import com.garsanex.app.GlideHelper;
import com.garsanex.app.R;
import com.garsanex.app.TheApplication;

import images.ImageOptions;

public class FolderInfoDialog extends DialogFragment {

    /**
     * Builds and returns a separate new fragment rather than configuring this one. Both Bundle
     * keys must match the ones read in onCreateDialog.
     */
    public FolderInfoDialog newInstance(FolderProperties properties, final UserInfo userInfo) {

        FolderInfoDialog fragment = new FolderInfoDialog();

        Bundle params = new Bundle();

        params.putParcelable("com.garsanex.app.folderProperties", properties);

        params.putParcelable("com.garsanex.app.userinfo", userInfo);

        fragment.setArguments(params);

        return fragment;

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        LayoutInflater inflater = getLayoutInflater();

        View dialogContent = inflater.inflate(R.layout.dialog_folder_options, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialogStyle);

        // Without arguments the dialog carries only the theme: no title, no content and no
        // buttons.
        if (getArguments() == null) {

            return builder.create();

        }

        FolderProperties folderProps = getArguments().getParcelable("com.garsanex.app.folderProperties");

        UserInfo userInfo = getArguments().getParcelable("com.garsanex.app.userinfo");

        Context context = getActivity();

        // A null folder or a detached fragment (no activity) also gives the bare dialog. userInfo
        // may still be null past this point and is checked before it is used.
        if (folderProps == null || context == null) {

            return builder.create();

        }

        final TextView name = dialogContent.findViewById(R.id.folder_dialog_filename);

        final TextView lastModified = dialogContent.findViewById(R.id.folder_dialog_last_modified);

        final TextView count = dialogContent.findViewById(R.id.folder_dialog_total);

        final ImageView shareOwnerAvatar = dialogContent.findViewById(R.id.folder_dialog_avatar);

        final String lastModDate = AppUtils.formatLongDate(folderProps.getModdate());

        final String totalSize = AppUtils.formatFileSize(folderProps.getTotal_size());

        lastModified.setText(lastModDate);


        // getQuantityString takes each count twice, once to pick the plural form and once as the
        // format argument. So 1 file and 3 folders give the singular file string, then the plural
        // folder string, then the formatted size, joined by commas.
        count.setText(
                context.getResources()
                        .getQuantityString(R.plurals.folder_dialog_files,
                                folderProps.getNum_files(),
                                folderProps.getNum_files()
                        ) + ", " + context.getResources()
                        .getQuantityString(R.plurals.folder_dialog_folders, folderProps.getNum_folders(), folderProps.getNum_folders()) + ", " + totalSize);


        String decodedName = folderProps.getFilename();

        // Only a crypto value of exactly 1 sends the stored filename through AppUtils.hexToBytes
        // and then FileCipher.decryptString with the static ActivityBrowser.encryptionKey. Any
        // other value shows the filename as stored.
        if (folderProps.getCrypto() == 1) {

            decodedName = FileCipher.decryptString(AppUtils.hexToBytes(folderProps.getFilename()), ActivityBrowser.encryptionKey);

        }

        name.setText(decodedName);


        TextView shareOwner = dialogContent.findViewById(R.id.folder_dialog_share_owner);

        String avatarURL = null;

        // The owner name and avatar are taken from the folder only while TheApplication.appContext
        // is set. Otherwise this block is skipped and the fallback below decides.
        if (TheApplication.appContext != null && folderProps.getOwner() != null) {

            OwnerProperties properties = folderProps.getOwner();

            avatarURL = properties.getAvatar();

            shareOwner.setText(properties.getName());

        }

        // Runs after the block above and overrides it. With no owner, or an owner whose name is
        // null or empty, the label becomes the generic owner string and the avatar switches to the
        // user's own. This happens even when the owner had an avatar URL.
        if (folderProps.getOwner() == null || folderProps.getOwner()
                .getName() == null || folderProps.getOwner()
                .getName()
                .isEmpty()) {

            shareOwner.setText(R.string.folder_dialog_owner);

            if (userInfo != null) {

                avatarURL = userInfo.getAvatar_url();

            }

        }


        // No image request is made for a null or empty URL or when the application context is
        // unset, so the layout's own avatar image stays in place. Glide is given the application
        // context, not the activity.
        if (avatarURL != null && !avatarURL.isEmpty()) {

            if (TheApplication.appContext != null) {

                GlideHelper.getGlide(TheApplication.appContext)
                        .load(avatarURL)
                        .apply(ImageOptions.avatarOptions())
                        .into(shareOwnerAvatar);

            }

        }


        Dialog dialog = builder.setTitle(R.string.folder_dialog_title)
                .setView(dialogContent)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        }
                )

                .create();

        // getWindow can return null, so the transparent background is set only when a window
        // exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dialog;

    }


}
