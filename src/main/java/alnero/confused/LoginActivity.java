/*
 * Checks both fields, then sends the login action on a worker thread with the encoded e-mail and
 * password and the stored guest token. The reply is handled on the UI thread through the handler.
 * On success the guest session is cleared, the account record stored, and this screen replaced by
 * a new MainActivity. A reply with an "error" key gets a crouton (a specific one for
 * wrong_credentials), and an unparseable reply gets a toast. The second button opens
 * CreateAccountActivity.
 */
package alnero.confused;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * Logs in with an e-mail and password, sending the stored guest token along, the same way
 * CreateAccountActivity creates an account.
 */
public class LoginActivity extends ConfusedActivity {
	EditText emailET;
	EditText passwordET;
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle(R.string.main_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		emailET = (EditText)findViewById(R.id.login_email);
		passwordET = (EditText)findViewById(R.id.login_password);
		Button loginBtn = (Button)findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkValidation()) {
					final ProgressDialog loadingDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loading), true);
					new Thread(new Runnable() { public void run() {
						// Empty when no guest token is stored; it is appended to the query as is,
						// without encodeParameter.
						String guestToken = ConfusedSettings.getPreferences(LoginActivity.this).getString("token", "");
						final String result = ConfusedAPI.APIRequest("?type=auth&action=login"
								+"&email="+el7rHTTP.encodeParameter(emailET.getText().toString())
								+"&password="+el7rHTTP.encodeParameter(passwordET.getText().toString())
								+"&guest_token="+guestToken
								,null);
						
						// As in CreateAccountActivity: the guest session is cleared before the
						// account's record is stored.
						handler.post(new Runnable() { public void run() {
							try {
								JSONObject data = new JSONObject(result);
								if(data.getBoolean("success")) {
									ConfusedSettings.logout(LoginActivity.this);
									ConfusedSettings.loginUserRecord(LoginActivity.this, data);
									finish();
									Intent intent = new Intent(LoginActivity.this, MainActivity.class);
									startActivity(intent);
								} else if(data.has("error")){
									if(data.getString("error").equals("wrong_credentials"))
										Crouton.makeText(LoginActivity.this, getString(R.string.login_wrong_credentials), Style.ALERT).show();
									else
										Crouton.makeText(LoginActivity.this, getString(R.string.error), Style.ALERT).show();
								}
							} catch (Exception e) {
								// Also reached when ConfusedAPI returns "" after a network
								// failure, since that is not valid JSON.
								e.printStackTrace();
								Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
							}
							// Dismissed after the result is handled, in the same post.
							loadingDialog.dismiss();
						}});
					} }).start();
				}
			}
		});
		
		Button createAccountBtn = (Button)findViewById(R.id.login_create_account);
		createAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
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
	/**
	 * Both checks run, so each invalid field shows its own error.
	 */
	private boolean checkValidation() {
		// Example: an empty e-mail and password "x" give the e-mail field its required error, the
		// password none, and the result false.
		boolean ret = true;
		if (!Validation.isEmailAddress(emailET, true)) ret = false;
		if (!Validation.hasText(passwordET)) ret = false;
		return ret;
	}
}
