/*
 * Reuses the confirmation screen for estimates; it hides the booking button after super.onCreate
 * has built the screen, so only the trip and its price remain.
 */
package lct.belrara.activities;

import android.os.Bundle;
import android.view.View;

/**
 * The confirmation screen for an estimate: same trip and price, booking hidden.
 */
public class EstimateTripActivity extends ConfirmationActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnBookNow.setVisibility(View.GONE);
	}
}
