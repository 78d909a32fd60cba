/*
 * Forwards to PickupActivity and finishes at once. It sets closeApp false before starting that
 * screen, the same step BaseActivity takes when one screen opens another.
 */
package lct.belrara.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the booking screen.
 */
public class LoginActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeApp = false;
		startActivity(new Intent(this, PickupActivity.class));
		finish();
	}
}
