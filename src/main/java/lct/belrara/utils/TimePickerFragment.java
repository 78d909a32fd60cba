/*
 * Dialog fragment that builds a TimePickerDialog set to the current hour and minute and sends the
 * chosen time to the listener given at construction.
 */
package lct.belrara.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;

/**
 * Time picker dialog, opened on the current time, reporting to the given listener.
 */
public class TimePickerFragment extends SherlockDialogFragment {

	private final Context context;
	private final TimePickerDialog.OnTimeSetListener listener;

	public TimePickerFragment(Context context, TimePickerDialog.OnTimeSetListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		// HOUR_OF_DAY runs from 0 to 23, and the clock style follows the device's 24-hour setting,
		// so 18:05 appears as 6:05 PM on a 12-hour device.
		return new TimePickerDialog(context, listener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
	}
}
