/*
 * Hosts the preference fragment in pref_content below a toolbar used as the action bar, showing a
 * title and an up arrow that closes the screen. It reports the screen to Analytics as it starts
 * and stops.
 */
package com.mivorio.dev746621.app851884;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

public class MivorioPreferencesActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_layout);
		// replace puts a new fragment instance in the container on every onCreate.
		getSupportFragmentManager().beginTransaction().replace(R.id.pref_content, new MivorioPreferencesFragment()).commit();
        toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
			Log.e("MivorioPreferencesActivity", "Could not find toolbar in layout.");
		}
		// This runs whether or not the toolbar was found, so the null check covers having no
		// action bar at all.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this activity instead of navigating to a declared parent. The item still
			// goes to super, and that result is returned.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this, "Settings");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
