/*
 * Lets the user write a poll question with up to five answer options and post it to the server.
 * onCreateView inflates the layout into the view field. onActivityCreated then uses that view to
 * show the stored name and picture and to wire up the options list, the character counter and the
 * add-option dialog. The action-bar item goes through onOptionsItemSelected to postQuestion.
 * postQuestion validates on the UI thread, sends the request on a worker thread, and comes back
 * through the shared handler to open the new question or report failure.
 */
package alnero.confused;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import alnero.confused.custom_widgets.ConfusedEditText;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rHTTP;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.json.JSONObject;

public class AskFragment extends ConfusedFragment {
	EditText questionET;
	TextView charsLimitTV;
	CheckBox allowCommentCB;
	/**
	 * Bound to the thread that constructs the fragment, so Runnables posted from the worker thread
	 * in postQuestion run there instead of on the worker.
	 */
	Handler handler = new Handler();
	OptionsAdapter optionsAdapter;
	/**
	 * Root layout assigned in onCreateView; every findViewById here goes through it, so it must
	 * only be used after onCreateView has run.
	 */
	View view;
	/**
	 * Assigned in onActivityCreated; postQuestion checks it for null before popping the "ask"
	 * back-stack entry.
	 */
	Fragment thisFragment = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment, and the post button would not exist.
		setHasOptionsMenu(true);
		super.onActivityCreated(savedInstanceState);
		
		SharedPreferences prefs = ConfusedSettings.getPreferences(getActivity());
		thisFragment = this;

		
		TextView fullNameTV = (TextView)view.findViewById(R.id.ask_fullname);
		questionET = (EditText)view.findViewById(R.id.ask_text);
		charsLimitTV = ((TextView) view.findViewById(R.id.ask_chars_left));
		ImageView askPicture =  (ImageView)view.findViewById(R.id.ask_picture);
		allowCommentCB = (CheckBox)view.findViewById(R.id.ask_allow_comments);
		
		// Shows the literal "none" when no full name is stored.
		fullNameTV.setText(prefs.getString("full_name", "none"));
        
        new ImageLoader(getActivity()).DisplayImage(prefs.getString("profile_picture", "none"), askPicture);
        
        ListView optionsLV = (ListView) view.findViewById(R.id.ask_answers_lv);
        optionsAdapter = new OptionsAdapter(getActivity());
        optionsLV.setAdapter(optionsAdapter);
        
        
        // Limit the question length and show the remaining characters near the limit
        
        questionET
		.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ConfusedSettings.questionCharactersLimit) });
        TextWatcher mTextEditorWatcher = new TextWatcher() {
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Remaining characters count down from the limit; the counter shows only when
		    	// fewer than 15 remain. For example, 14 left shows "14 characters left", while 15
		    	// left hides it again.
		    	int left = ConfusedSettings.questionCharactersLimit-s.length();
		    	if(left<15) {
		        	charsLimitTV.setVisibility(View.VISIBLE);
		        	charsLimitTV.setText(left+" "+getString(R.string.x_characters_left));
		        } else {
		        	charsLimitTV.setVisibility(View.GONE);
		        }
			}
		    public void afterTextChanged(Editable s) {}
		};
		
		questionET.addTextChangedListener(mTextEditorWatcher);
		
		Button addOption = (Button) view.findViewById(R.id.ask_add_option);
		addOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caps the list at five options: with 0 to 4 present the dialog opens, and at 5 an
				// info crouton appears instead.
				if(optionsAdapter.getCount()>4) {
					Crouton.makeText(getActivity(), R.string.exceeded_maximum_options, Style.INFO).show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							getActivity());

					alert.setTitle(R.string.add);

					// Set an EditText view to get user input
					final ConfusedEditText input = new ConfusedEditText(
							getActivity());
					alert.setView(input);
					// Each option is limited separately from the question, by
					// optionCharactersLimit.
					input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ConfusedSettings.optionCharactersLimit) });
					alert.setPositiveButton(R.string.add,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Blank input is dropped silently, and the dialog still closes
									// as usual for a positive button.
									if (Validation.hasText(input)) {
										optionsAdapter.addOption(input
												.getText().toString());
										InputMethodManager imm = (InputMethodManager) getActivity()
												.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												input.getWindowToken(), 0);
									}
								}
							});

					alert.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
								}
							});

					alert.show();

					// The 200 ms delay gives the dialog and its EditText time to attach to the
					// window before the soft keyboard is requested for it.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
						}
					}, 200);
				}
			}
		});
	}
	/**
	 * Needs non-empty question text and at least two options; otherwise a crouton names what is
	 * missing and nothing is sent.
	 */
	public void postQuestion() {
		final ArrayList<String> options = optionsAdapter.getOptions();
        if(questionET.getText().toString().length()<1) {
        	Crouton.makeText(getActivity(), R.string.please_type_question, Style.INFO).show();
        } else if(options.size()<2) {
        	Crouton.makeText(getActivity(), R.string.please_add_options, Style.INFO).show();
        } else {
        	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(questionET.getWindowToken(), 0);
        	
        	// Indeterminate dialog that blocks the screen; each branch of the worker dismisses it
        	// from a handler-posted Runnable.
        	final ProgressDialog loadingDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.loading), getActivity().getString(R.string.please_wait), true);
			new Thread(new Runnable() { @Override public void run() {
				String answers = "";
				// Each option is encoded with the separator appended, then concatenated. For
				// options a and b, answers is encode("a[{fa9ela}]") followed by
				// encode("b[{fa9ela}]").
				for(String s : options) {
					answers+=el7rHTTP.encodeParameter(s+"[{fa9ela}]");
				}
				// Only post when the encoded option separator is present in the answers
				if(answers.contains(el7rHTTP.encodeParameter("[{fa9ela}]"))) {
					// Expiry defaults to 1440 when no listed radio button is checked. Each extra
					// day adds 1440, the number of minutes in a day.
					int time = 1440;
					
					RadioGroup rg = (RadioGroup)view.findViewById(R.id.ask_time);
		        	switch(rg.getCheckedRadioButtonId()) {
		        	case R.id.ask_one_day:
		        		time = 1440;
		        		break;
		        	case R.id.ask_two_days:
		        		time = 2880;
		        		break;
		        	case R.id.ask_three_days:
		        		time = 4320;
		        		break;
		        	}
		        	
		        	// Sent as the literal text true or false.
		        	String allowComments = "false";
		        	if(allowCommentCB.isChecked())
		        		allowComments = "true";
		        	
					// The stored token authenticates the request; an empty string is sent when
					// none is stored.
					final String request = ConfusedAPI.APIRequest("?type=questions&action=new_question"
							+"&expire_after="+time
							+"&question="+el7rHTTP.encodeParameter(questionET.getText().toString())
							+"&answers="+answers
							+"&comments_enabled="+allowComments
							, ConfusedSettings.getPreferences(getActivity()).getString("token", ""));
					Log.e("request returned", request);
					
					// Parsing and navigation run on the handler's thread, because they touch the
					// activity and its fragment manager.
					handler.post(new Runnable() { @Override public void run() {
						try {
							// A non-JSON response, or one without a success field, lands in the
							// catch and shows the same toast as success=false.
							JSONObject data = new JSONObject(request);
							if(data.getBoolean("success")) {
								if(thisFragment!=null) {
									FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
									// This fragment's "ask" entry is popped before navigating, so
									// neither it nor the entry is left behind the new question screen.
									fragmentManager.popBackStack("ask", FragmentManager.POP_BACK_STACK_INCLUSIVE);
								}
					        	
								
								// The raw response is passed on as question_json, and new=true
								// marks it as just created.
								Fragment questionItSelfFragment = new QuestionItselfFragment();
								Bundle bundle = new Bundle();
								bundle.putString("question_json", request);
								bundle.putBoolean("new", true);
								questionItSelfFragment.setArguments(bundle);
								((MainActivity) getActivity()).navigateTo(questionItSelfFragment, "question", true);
								
								// Add it to newQuestionsCache without notifying the adapter
								ConfusedSettings.newQuestionsCache.add(request);
							} else {
								Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
						}
		            	// Runs after either outcome, including the exception path.
		            	loadingDialog.dismiss();
					}});
				} else {
					// Reached when the assembled answers lack the encoded separator; the user is
					// asked for options again.
					handler.post(new Runnable() { @Override public void run() {
						Toast.makeText(getActivity(), R.string.please_add_options, Toast.LENGTH_SHORT).show();
						loadingDialog.dismiss();
					}});
					

				}
			}}).start();
		
        }
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		view = inflater.inflate(R.layout.fragment_ask, container, false);
        return view;	
    }
	@Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Clearing first stops items already in the menu from stacking with this fragment's own
		// items.
		menu.clear();
		inflater.inflate(R.menu.fragment_ask, menu);

		final MenuItem item = menu.findItem(R.id.fragment_ask_menu_ask);
		// Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so they
		// are forwarded as a menu action, which then calls postQuestion.
		MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      menu.performIdentifierAction(item.getItemId(), 0);
		    }
		});
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.fragment_ask_menu_ask:
			postQuestion();
			break;
		}

		// Reports every item as handled, including ids the switch does not match.
		return true;
	}
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Sets the title and highlights the ask entry each time the fragment resumes.
		getActivity().setTitle(R.string.ask);
		((MainActivity) getActivity()).setSelected("ask");
	}
}
