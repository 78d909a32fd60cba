/*
 * List adapter that fills one row per Favorite with its description and address, reusing recycled
 * rows.
 */
package lct.belrara.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lct.belrara.app.R;
import lct.belrara.models.Favorite;

public class FavoriteAdapter extends ArrayAdapter<Favorite> {
	/**
	 * Layout inflated for each new row; it must contain tvFavDesc and tvFavAddress.
	 */
	private final int resource;

	public FavoriteAdapter(Context context, int resource, List<Favorite> objects) {
		super(context, resource, objects);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Only a row that is not recycled is inflated; a recycled row just gets new text.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		Favorite f = getItem(position);
		((TextView) row.findViewById(R.id.tvFavDesc)).setText(f.getDesc());
		((TextView) row.findViewById(R.id.tvFavAddress)).setText(f.getAddress());
		return row;
	}
}
