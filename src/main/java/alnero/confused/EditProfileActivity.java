/*
 * Prefills three fields from the stored preferences and, on save, sends them to the edit_profile
 * action on a worker thread with the stored token. The reply is handled on the UI thread through
 * the handler. A "success" reply replaces the stored user record and closes the screen, while any
 * other outcome leaves the screen open with an error crouton.
 */
package alnero.confused;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rHTTP;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONObject;

/**
 * Edits the full name, bio and location of one's own account. On success the reply is stored as
 * the user record, so ProfileFragment shows the new values when it resumes.
 */
public class EditProfileActivity extends ConfusedActivity {
	EditText fullNameET;
	EditText bioET;
	EditText locationET;
	/**
	 * Created on the UI thread with the activity, so runnables posted from the worker thread run
	 * where the dialog and views may be touched.
	 */
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		setTitle(R.string.profile_menu_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		fullNameET = (EditText)findViewById(R.id.edit_full_name);
		bioET = (EditText)findViewById(R.id.edit_bio);
		locationET = (EditText)findViewById(R.id.edit_location);
		// Reads the keys "full_name", "bio" and "location"; a missing key leaves its field empty.
		SharedPreferences prefs = ConfusedSettings.getPreferences(this);
		fullNameET.setText(prefs.getString("full_name", ""));
		bioET.setText(prefs.getString("bio", ""));
		locationET.setText(prefs.getString("location", ""));
		
		Button saveBtn = (Button)findViewById(R.id.edit_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the full name is required, so bio and location may be sent empty; hasText
				// also puts the error on the field.
				if(!Validation.hasText(fullNameET)) return;
				// Indeterminate dialog, dismissed first in the posted runnable, so it goes away on
				// success and on error alike.
				final ProgressDialog loadingDialog = ProgressDialog.show(EditProfileActivity.this, "", getString(R.string.loading), true);
				new Thread(new Runnable() { public void run() {
					// Each value is encoded on its own, so an "&" or "=" typed into a bio cannot
					// split the query; the field texts are read on the worker thread.
					final String result = ConfusedAPI.APIRequest("?type=user&action=edit_profile"
							+"&full_name="+el7rHTTP.encodeParameter(fullNameET.getText().toString())
							+"&bio="+el7rHTTP.encodeParameter(bioET.getText().toString())
							+"&location="+el7rHTTP.encodeParameter(locationET.getText().toString())
							,ConfusedSettings.getToken(EditProfileActivity.this));
					
					handler.post(new Runnable() { public void run() {
						loadingDialog.dismiss();
						try {
							JSONObject data = new JSONObject(result);
							if(data.getBoolean("success")) {
								ConfusedSettings.loginUserRecord(EditProfileActivity.this, data);
								finish();
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A refusal, a missing key or an unparseable reply all end here.
						Crouton.makeText(EditProfileActivity.this, getString(R.string.error), Style.ALERT).show();
					}});
				} }).start();
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
}
