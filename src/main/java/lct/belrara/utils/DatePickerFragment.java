/*
 * Dialog fragment that builds a DatePickerDialog set to the current date and hands the chosen date
 * straight to the listener given at construction.
 */
package lct.belrara.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog, opened on today, reporting to the given listener.
 */
public class DatePickerFragment extends SherlockDialogFragment {

	private final Context context;
	private final DatePickerDialog.OnDateSetListener listener;

	public DatePickerFragment(Context context, DatePickerDialog.OnDateSetListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0 and DatePickerDialog expects the same, so no adjustment is
		// needed.
		return new DatePickerDialog(context, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
