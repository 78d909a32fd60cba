/*
 * Shows the date_time layout as a BaseActivity, with no behaviour of its own.
 */
package lct.belrara.activities;

import android.os.Bundle;

import lct.belrara.app.R;

public class DateTimeActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time); 

		
	}
}
