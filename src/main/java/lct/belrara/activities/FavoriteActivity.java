/*
 * Shows a list of saved places. onCreate fills data with two fixed Favorite entries, labelled Home
 * and Work, that share the same address and coordinates. It binds them to lvFavorites through
 * FavoriteAdapter using the item_favorite row layout.
 */
package lct.belrara.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import lct.belrara.app.R;
import lct.belrara.models.Favorite;
import lct.belrara.utils.FavoriteAdapter;

public class FavoriteActivity extends BaseActivity {
	
	Context context = this;
	ListView lvFavorites;
	List<Favorite> data;
	FavoriteAdapter adapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

		lvFavorites = (ListView) findViewById(R.id.lvFavorites);

		// Nothing is read from storage or input, so the list always holds exactly the two entries
		// built below.
		data = new ArrayList<Favorite>();
		
		Favorite f = new Favorite();
		f.setDesc("Home"); 
		f.setAddress("100 Sample St, Example City, NY 00000");
		f.setLat("18.00");
		f.setLng("-63.00");
		data.add(f);
		
		f = new Favorite();
		f.setDesc("Work"); 
		f.setAddress("100 Sample St, Example City, NY 00000");
		f.setLat("18.00");
		f.setLng("-63.00");
		data.add(f);
		
		adapter = new FavoriteAdapter(context, R.layout.item_favorite, data);
    	
    	lvFavorites.setAdapter(adapter);
        
    }

}
