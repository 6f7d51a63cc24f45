/*
 * Shows a date picker that starts on today and passes the chosen day to the hosting public-link
 * activity, as a timestamp string at the end of that day. onCreateDialog registers this fragment
 * as the picker's callback, so onDateSet runs when the user confirms a date.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.UserInfo;
import com.garsanex.app.ActivityPublicLink;
import com.garsanex.app.AppUtils;

import java.util.Calendar;

/**
 * Dialog for selecting the date of link expiry.
 */
public class ExpiryDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * The last date chosen, as year-month-day text followed by the end-of-day time.
     */
    String selectedDate;

    /**
     * Creates a new ExpiryDateDialog instance.
     *
     * @param info The user info.
     * @return a new instance.
     */
    public ExpiryDateDialog newInstance(UserInfo info) {
        selectedDate = "";
        ExpiryDateDialog edd = new ExpiryDateDialog();
        Bundle extras = new Bundle();
        extras.putParcelable("com.garsanex.app.userinfo", info);
        edd.setArguments(extras);
        return edd;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(),
                this, year, month, day);

        // A Monday week start and a minimum of now are set only when AppUtils.usesFileProvider
        // returns true; otherwise the picker keeps its defaults.
        if (AppUtils.usesFileProvider()) {
            datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        }

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The picker's month is zero-based, hence the +1, and nothing is zero-padded. For example,
        // year Y, month index 2 and day 5 give "Y-3-5 23:59:59".
        selectedDate = year + "-" + (month + 1) + "-" + day + " 23:59:59";
        FragmentActivity fa = getActivity();
        // Only an ActivityPublicLink host receives the value; with any other host it is dropped.
        if (fa instanceof ActivityPublicLink) {
            ((ActivityPublicLink) fa).applyLinkExpiry(selectedDate);
        }
    }
}
