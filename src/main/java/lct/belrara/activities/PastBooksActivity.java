/*
 * Lists past trips. onCreate opens a readable database through DBManager, loads every trip with
 * Trip.getAllTrips and binds the trips to lvPastBooks through PastBookAdapter, which is also given
 * the open database.
 */
package lct.belrara.activities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import java.util.List;

import lct.belrara.app.R;
import lct.belrara.models.Trip;
import lct.belrara.utils.DBManager;
import lct.belrara.utils.PastBookAdapter;

public class PastBooksActivity extends BaseActivity {

	DBManager dbManager;
	Context context = this;
	ListView lvBooks;
	PastBookAdapter adapter;
	List<Trip> data;
	SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pastbooks);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	currentOption = R.id.bookings;
		dbManager = new DBManager(context);
		db = dbManager.getReadableDatabase();
		lvBooks = (ListView) findViewById(R.id.lvPastBooks);

		data = Trip.getAllTrips(db);
		adapter = new PastBookAdapter(context, R.layout.item_booking, data, db);
		lvBooks.setAdapter(adapter);

	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// The data list is not reloaded here. The adapter is only told to redraw its rows whenever
		// the screen becomes visible again.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
