/*
 * Adapter over saved trips. Each row shows the trip's route, pickup time and car, and its cancel
 * button runs CancelApkTrip with this adapter, the trip and the database.
 */
package lct.belrara.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import lct.belrara.app.R;
import lct.belrara.models.Trip;

/**
 * The saved trips, each with a cancel action that removes it from this list and the db.
 */
public class PastBookAdapter extends ArrayAdapter<Trip> {
	/**
	 * The same list handed to the superclass, so changes made through it change what the adapter
	 * shows.
	 */
	public List<Trip> data;
	private final int resource;
	private final SQLiteDatabase db;

	public PastBookAdapter(Context context, int resource, List<Trip> data, SQLiteDatabase db) {
		super(context, resource, data);
		this.data = data;
		this.resource = resource;
		this.db = db;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		final Trip trip = data.get(position);
		((TextView) row.findViewById(R.id.tvBookFrom)).setText(trip.getFrom());
		((TextView) row.findViewById(R.id.tvBookTo)).setText(trip.getTo());
		((TextView) row.findViewById(R.id.tvBookDate)).setText(DateFormat.getDateTimeInstance().format(trip.getPickupDateTime()));
		((TextView) row.findViewById(R.id.tvBookCar)).setText(trip.getCarDescription());
		row.findViewById(R.id.btnCancelBook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guid is "<company>-<phone>-<seq>", as TrackDriverActivity reads it.
				String phone = trip.getGuid().split("\\-")[1];
				// The guid and the phone are the task's two string parameters.
				new CancelApkTrip(PastBookAdapter.this, trip, db).execute(trip.getGuid(), phone);
			}
		});
		return row;
	}
}
