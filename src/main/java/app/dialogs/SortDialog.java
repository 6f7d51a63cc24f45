/*
 * Lets the user pick a sort field (name, size, date or type) and a direction with two radio
 * groups, then reports the combined SortMode to the host ActivityBrowser. newInstance stores the
 * UserInfo in the fragment arguments. onCreateDialog inflates the layout and calls bindSortOptions
 * to preselect the current order from AppUtils.getSortOrder. On OK, it maps the two checked button
 * ids back to a single SortMode.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsanex.api.UserInfo;
import com.garsanex.app.ActivityBrowser;
import com.garsanex.app.AppUtils;
import com.garsanex.app.R;
import com.garsanex.app.SortMode;

public class SortDialog extends DialogFragment
{

	/**
	 * Returns a new fragment carrying the UserInfo under the key read back in onCreateDialog.
	 */
	public SortDialog newInstance(UserInfo userInfo)
	{

		SortDialog fragment = new SortDialog();

		final Bundle params = new Bundle();

		params.putParcelable("com.garsanex.app.userinfo", userInfo);

		fragment.setArguments(params);

		return fragment;

	}

	/**
	 * Name ascending is checked first as the default, so a SortMode that matches no case keeps
	 * that selection. sortMode must not be null, because a switch on a null enum throws
	 * NullPointerException.
	 */
	void bindSortOptions(final View root, final UserInfo credentials)
	{

		SortMode sortMode = AppUtils.getSortOrder(credentials);

		RadioGroup sortTypeGroup = root.findViewById(R.id.sort_type_group);

		RadioGroup sortDirectionGroup = root.findViewById(R.id.sort_direction_group);


		sortTypeGroup.check(R.id.sort_name);

		sortDirectionGroup.check(R.id.sort_ascending);


		// Each case checks one button in each group; for example, SIZE_DESC checks sort_size and
		// sort_descending.
		switch (sortMode) {
			case NAME_ASC:
				sortTypeGroup.check(R.id.sort_name);
				sortDirectionGroup.check(R.id.sort_ascending);
				break;
			case NAME_DESC:
				sortTypeGroup.check(R.id.sort_name);
				sortDirectionGroup.check(R.id.sort_descending);
				break;
			case SIZE_ASC:
				sortTypeGroup.check(R.id.sort_size);
				sortDirectionGroup.check(R.id.sort_ascending);
				break;
			case SIZE_DESC:
				sortTypeGroup.check(R.id.sort_size);
				sortDirectionGroup.check(R.id.sort_descending);
				break;
			case DATE_ASC:
				sortTypeGroup.check(R.id.sort_date);
				sortDirectionGroup.check(R.id.sort_ascending);
				break;
			case DATE_DESC:
				sortTypeGroup.check(R.id.sort_date);
				sortDirectionGroup.check(R.id.sort_descending);
				break;
			case TYPE_ASC:
				sortTypeGroup.check(R.id.sort_type);
				sortDirectionGroup.check(R.id.sort_ascending);
				break;
			case TYPE_DESC:
				sortTypeGroup.check(R.id.sort_type);
				sortDirectionGroup.check(R.id.sort_descending);
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstance)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialogStyle);

		if (getArguments() == null) {

			return builder.create();

		}

		final UserInfo credentials = getArguments().getParcelable("com.garsanex.app.userinfo");

		LayoutInflater inflater = getLayoutInflater();

		View dialogContent = inflater.inflate(R.layout.dialog_sort_options, null);

		final RadioGroup sortTypeGroup = dialogContent.findViewById(R.id.sort_type_group);

		final RadioGroup sortDirectionGroup = dialogContent.findViewById(R.id.sort_direction_group);

		// bindSortOptions finds the same two groups in dialogContent. Its preselection is
		// therefore what the OK listener reads if the user changes nothing.
		bindSortOptions(dialogContent, credentials);


		Dialog dialog = builder.setTitle(R.string.sort_dialog_title)
			.setView(dialogContent)
			.setPositiveButton(R.string.dialog_ok,
			  new DialogInterface.OnClickListener()
			  {
				  public void onClick(DialogInterface dialog, int which)
				  {

					  // NAME_ASC is kept when no type button is checked or the checked id matches
					  // none of the four branches.
					  SortMode modeChosen = SortMode.NAME_ASC;

					  int sortTypeSelected = sortTypeGroup.getCheckedRadioButtonId();

					  int sortDirectionSelected = sortDirectionGroup.getCheckedRadioButtonId();

					  // The direction is tested differently per branch. Name becomes descending
					  // only when sort_descending is checked, while size, date and type become
					  // ascending only when sort_ascending is checked. With no direction checked,
					  // getCheckedRadioButtonId returns -1, so size gives SIZE_DESC but name gives
					  // NAME_ASC.
					  if (sortTypeSelected == R.id.sort_name) {

						  if (sortDirectionSelected == R.id.sort_descending) {

							  modeChosen = SortMode.NAME_DESC;

						  }

					  } else if (sortTypeSelected == R.id.sort_size) {

						  modeChosen = (sortDirectionSelected == R.id.sort_ascending) ? SortMode.SIZE_ASC : SortMode.SIZE_DESC;

					  } else if (sortTypeSelected == R.id.sort_date) {

						  modeChosen = (sortDirectionSelected == R.id.sort_ascending) ? SortMode.DATE_ASC : SortMode.DATE_DESC;

					  } else if (sortTypeSelected == R.id.sort_type) {

						  modeChosen = (sortDirectionSelected == R.id.sort_ascending) ? SortMode.TYPE_ASC : SortMode.TYPE_DESC;
					  }

					  // Only an ActivityBrowser host receives the new order; with any other host,
					  // or none, the choice is dropped.
					  FragmentActivity fa = getActivity();

					  if (fa instanceof ActivityBrowser) {

						  ((ActivityBrowser) fa).onSortOrderChanged(modeChosen);

					  }

				  }
			  }
			)
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Closes the dialog without reading either group, so the current order is left
				// unchanged.
				dialog.dismiss();
			}
		}


		).create();

		if (dialog.getWindow() != null) {
			dialog.getWindow()
				.setBackgroundDrawableResource(android.R.color.transparent);
		}

		return dialog;

	}


}
