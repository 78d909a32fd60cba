/*
 * Supplies place suggestions for a text field from the Geocoder. The filter looks up the typed
 * text and replaces the adapter's items with up to five Address results. Each row, and each chosen
 * value, is shown as the address lines joined by AddressUtil.
 */
package lct.belrara.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

/**
 * Place suggestions for typed text, asked from the Geocoder.
 */
public class AutoCompleteAdapter extends ArrayAdapter<Address> {

	private final Geocoder geocoder;

	public AutoCompleteAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line);
		geocoder = new Geocoder(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setText(AddressUtil.createFormattedAddressFromAddress(getItem(position)));
		return tv;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint, or a lookup that throws, leaves count at 0, and the list is
				// then cleared.
				if (constraint != null) {
					try {
						// Runs on the filter's worker thread, which keeps the blocking geocoder
						// call off the main thread; it returns at most 5 matches.
						List<Address> addresses = geocoder.getFromLocationName(constraint.toString(), 5);
						results.values = addresses;
						results.count = addresses.size();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Old suggestions are always removed, even when the new lookup found nothing.
				clear();
				if (results.count > 0) {
					addAll((List<Address>) results.values);
				}
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return AddressUtil.createFormattedAddressFromAddress((Address) resultValue);
			}
		};
	}
}
