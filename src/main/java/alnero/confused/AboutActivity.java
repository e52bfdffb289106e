/*
 * Shows the app's name and the installed package's version name in two text views. The up arrow
 * closes the screen.
 */
package alnero.confused;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and its version name.
 */
public class AboutActivity extends ConfusedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.main_menu_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		((TextView)findViewById(R.id.about_name)).setText(R.string.app_name);
		// Stays empty if the package lookup fails, so about_version is formatted with an empty
		// version instead of the screen failing.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow only finishes the activity; the superclass still handles the item, and its
		// result is returned.
		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
}
