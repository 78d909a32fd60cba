/*
 * Shows the personal account settings screen.
 */
package lct.belrara.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import lct.belrara.app.R;

/**
 * 
 * @Description: Preference fragment for the personal account settings.
 * 
 *
 */
@SuppressLint("NewApi")
public class OpcionesPersonalesFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the screen's preferences from the activity_personal_acc XML each time the
		// fragment is created, after the base setup.
		addPreferencesFromResource(R.xml.activity_personal_acc);
	}
}
