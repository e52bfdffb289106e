/*
 * Registration screen: it validates email, name and matching passwords, then posts them with any
 * stored guest token on a worker thread. The response comes back through the handler. On success
 * the stored login is replaced with the new account's record and MainActivity opens. On failure an
 * alert crouton or a toast is shown. The up button finishes the activity.
 */
package alnero.confused;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rHTTP;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONObject;

public class CreateAccountActivity extends ConfusedActivity {
	EditText fullNameET;
	EditText passwordET;
	EditText emailET;
	EditText rptPasswordET;
	/**
	 * Created with the activity, so Runnables posted from the request thread run on that
	 * activity's thread.
	 */
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		setTitle(R.string.create_account);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		emailET = (EditText)findViewById(R.id.cacc_email);
		passwordET = (EditText)findViewById(R.id.cacc_password);
		rptPasswordET = (EditText)findViewById(R.id.cacc_password2);
		fullNameET = (EditText)findViewById(R.id.cacc_fullname);
		Button createBtn = (Button)findViewById(R.id.cacc_create);
		createBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A request starts only when every validation passes; otherwise nothing is sent.
				if(checkValidation()) {
					final ProgressDialog loadingDialog = ProgressDialog.show(CreateAccountActivity.this, "", getString(R.string.loading), true);
					 new Thread(new Runnable() { public void run() {  
						 	// Empty when no guest token is stored; it is appended without
						 	// encoding.
						 	String guestToken = ConfusedSettings.getPreferences(CreateAccountActivity.this).getString("token", "");
						 	final String result = ConfusedAPI.APIRequest("?type=auth&action=create_account"
							 		+"&email="+el7rHTTP.encodeParameter(emailET.getText().toString())
									+"&password="+el7rHTTP.encodeParameter(passwordET.getText().toString())
									+"&fullname="+el7rHTTP.encodeParameter(fullNameET.getText().toString())
									+"&guest_token="+guestToken
									,null);
							
							handler.post(new Runnable() { public void run() {
								try {
									JSONObject data = new JSONObject(result);
									if(data.getBoolean("success")) {
										// The prior login is ended before the new account's record
										// from the response is saved.
										ConfusedSettings.logout(CreateAccountActivity.this);
										ConfusedSettings.loginUserRecord(CreateAccountActivity.this, data);
										// Finishing before starting MainActivity means Back from
										// there does not return to this form.
										finish();
										Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
										startActivity(intent);
									} else if(data.has("error")){
										if(data.getString("error").equals("email_used"))
											Crouton.makeText(CreateAccountActivity.this, getString(R.string.error_email_used), Style.ALERT).show();
										else
											Crouton.makeText(CreateAccountActivity.this, getString(R.string.error), Style.ALERT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(CreateAccountActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
								}
								
							}});
							
							Log.e("result", "is: "+result);
							// Queued after the result Runnable on the same handler, so the dialog
							// closes only after the response has been handled, whichever path it
							// took.
							handler.post(new Runnable() { public void run() { 

								loadingDialog.dismiss();
							}});

						} }).start();	
				}
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow just closes this screen.
		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Every check runs instead of stopping at the first failure, so all fields are validated in
	 * one pass. A password mismatch puts its error on the repeat field.
	 */
	private boolean checkValidation() { 
        boolean ret = true; 

        if (!Validation.hasText(passwordET)) ret = false; 
        if (!Validation.isEmailAddress(emailET, true)) ret = false; 
        if (!Validation.hasText(rptPasswordET)) ret = false; 
        if (!Validation.hasText(fullNameET)) ret = false; 
		if (!passwordET.getText().toString().equals(rptPasswordET.getText().toString())) {
			ret = false;
			rptPasswordET.setError (getString(R.string.no_match));}

        return ret; 
    }
}
