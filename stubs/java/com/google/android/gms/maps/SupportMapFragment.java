// Stand-in for Google Play services (the real library is not runnable here).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows only a labelled TextView, where the library's fragment shows an interactive map view.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	/** Creates the map on first call (with the activity as context) and returns the same one after. */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setText("Map (stand-in)");
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.rgb(0xE6, 0xEE, 0xE0));
		view.setTextColor(Color.rgb(0x20, 0x20, 0x20));
		return view;
	}
}
