/*
 * Shows a list of Car objects in a spinner, with the same row layout for the closed view and the
 * drop-down. Both getView and getDropDownView call getCustomView. It reuses the convertView it is
 * given and keeps the row's image and text views in a CarHolder stored as the row tag, so
 * findViewById runs only when a row is first inflated.
 */
package lct.belrara.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lct.belrara.activities.ConfirmationActivity;
import lct.belrara.app.R;
import lct.belrara.models.Car;

public class SpinnerAdapter extends ArrayAdapter<Car> {
	private Activity activity;
	private List<Car> data;
	Car mCar = null;
	LayoutInflater inflater;

	/**
	 * The list is kept by reference, so changes to it show up after notifyDataSetChanged.
	 */
	public SpinnerAdapter(ConfirmationActivity activitySpinner, int textViewResourceId, List<Car> objects) {
		super(activitySpinner, textViewResourceId, objects);
		activity = activitySpinner;
		data = objects;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CarHolder holder;

		// A new row is inflated only when there is no view to recycle. A recycled row already
		// carries its CarHolder.
		if (row == null) {
			row = inflater.inflate(R.layout.spinner_cartype_row, parent, false);
			holder = new CarHolder();
			holder.img = (ImageView)row.findViewById(R.id.image);
			holder.tvCar = (TextView)row.findViewById(R.id.tvCarType);
			holder.tvSeats = (TextView)row.findViewById(R.id.tvSeats);
			 
			row.setTag(holder);
		} else {
			holder = (CarHolder)row.getTag();
		}

		// mCar is overwritten on every call and only holds the car bound most recently.
		mCar = data.get(position);
		holder.img.setImageResource(mCar.getResourceImage());
		holder.tvCar.setText(mCar.getName());
		holder.tvSeats.setText(mCar.getSeatsQty());

		return row;
	}

	/**
	 * Caches a row's child views so that binding a recycled row needs no lookups.
	 */
	public static class CarHolder {
		ImageView img;
		TextView tvCar;
		TextView tvSeats;
	}
}
