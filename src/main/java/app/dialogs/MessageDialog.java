/*
 * Shows one message with an OK button that closes it. newInstance stores the text in the argument
 * bundle and onCreateDialog reads it back from there, so the message survives recreation of the
 * fragment.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garsanex.app.R;

/**
 * Simple dialog for displaying messages.
 */
public class MessageDialog extends DialogFragment {
    /**
     * Creates a new MessageDialog instance.
     *
     * @param message The message to display.
     * @return a new instance.
     */
    public MessageDialog newInstance(String message) {
        // The returned dialog holds the message, not the receiver.
        MessageDialog md = new MessageDialog();
        Bundle extras = new Bundle();
        extras.putString("com.garsanex.app.message", message);
        md.setArguments(extras);
        return md;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);

        // With no arguments the dialog is shown empty.
        if (getArguments() == null) {
            return builder.create();
        }

        Dialog dlg = builder.setMessage(getArguments().getString("com.garsanex.app.message"))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // getWindow can return null, so the transparent background is set only when a window
        // exists.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dlg;
    }
}
