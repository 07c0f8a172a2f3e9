/*
 * Shows a sign-up form and registers a new account. The button checks the fields in order
 * (non-empty user name, an email matching Patterns.EMAIL_ADDRESS, a non-empty password), stores a
 * new User with all three as the app account, hides the keyboard, queues a UserSignupJob and shows
 * progress. A RegisterResponse arrives through EventBus while the fragment is resumed; its status
 * is copied into the stored user. A status other than ERROR reaches checkUser, which sets
 * RESULT_OK and leaves the screen; otherwise per-field server messages go on the fields and an
 * error dialog follows. The user is stored again at the end, so the login screen can read its
 * status.
 */
package com.calrevex.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrevex.R;
import com.calrevex.api.job.UserSignupJob;
import com.calrevex.api.model.User;
import com.calrevex.api.model.VpnChatStatus;
import com.calrevex.api.response.RegisterResponse;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment that shows a SignUp UI
 */
public final class SignUpFragment extends VpnChatBaseFragment {
	private EditText mUserName;
	private EditText mEmail;
	private EditText mPassword;
	/**
	 * Kept as a field so the password editor listener can click it; the listener runs only after
	 * onCreateView has assigned it below.
	 */
	private Button mSignUpBtn;
	
	public SignUpFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sign_up_fragment, container, false);

		mUserName = (EditText) v.findViewById(R.id.etSignUpScrUsername);
		mUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mUserName.setError(null);			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		
		mEmail = (EditText) v.findViewById(R.id.etSignUpSrcEmail);
		mEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mEmail.setError(null);			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		
		mPassword = (EditText) v.findViewById(R.id.etPassword);
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's action comes without an event; Enter comes twice, down and up.
                if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Goes through the button's click listener, so the keyboard action runs the
                    // same checks.
                    mSignUpBtn.performClick();
                }
                return false;
			}
		});
		mPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mPassword.setError(null);			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		
		mSignUpBtn = (Button) v.findViewById(R.id.btnSignUp);
		mSignUpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userName = mUserName.getText().toString();
				if (TextUtils.isEmpty(userName)) {
					mUserName.setError(getString(R.string.empty_username_error_message));
				}
				else {
					String email = mEmail.getText().toString();
					Pattern pattern = Patterns.EMAIL_ADDRESS;

					// The whole text must be an address.
					if (TextUtils.isEmpty(email)||!pattern.matcher(email).matches()) {
						// Used both for an empty email and for one that does not match the
						// pattern.
						mEmail.setError(getString(R.string.empty_email_error_message));
					}
					else {
						String password = mPassword.getText().toString();
						if (TextUtils.isEmpty(password)) {
							mPassword.setError(getString(R.string.empty_password_error_message));
						} else {
							// Any earlier account is replaced by the one holding the typed values.
							User user = pApp.getUserAccount();
							if (user != null){
								pApp.removeUserAccount();
							}
							user = new User();
							user.setEmail(email);
							user.setPassword(password);
							user.setUsername(userName);
							pApp.setUserAccount(user);
							
							//hide virtual keyboard
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(mUserName.getWindowToken(), 0);
						    
						    // The reseller id is read through pApp's resources and sent with the
						    // three values.
						    pApp.getJobManager().addJob(new UserSignupJob(userName, password, email, pApp.getResources().getInteger(R.integer.app_reseller_id)));

						    showProgressDialog(getString(R.string.please_wait_title));
						}
					}
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(RegisterResponse response) {
		
		closeProgressDialog();
		// This is the user stored in the click handler, which the response updates.
		User user = pApp.getUserAccount();
		
		// The server status is copied when the response has one. valueOf throws
		// IllegalArgumentException if the upper-cased text is no VpnChatStatus name.
		if(response.getStatus()!=null){
			user.setStatus(VpnChatStatus.valueOf(response.getStatus().toUpperCase()));
		}
		// A null status (the response has none and the new user has none) takes the failure
		// branch.
		if (user.getStatus() != VpnChatStatus.ERROR &&
             user.getStatus() != null) {
			checkUser(user);
		}
		else {
			// Each field's list holds server messages; the first one is shown on that field, and
			// an empty list clears the field's error.
			RegisterResponse.RegisterResponseFail result = response.getResult();
			boolean isCredentialsFail = false;
			if(result != null){
				List<String> emailVal = result.getEmail();
				if(!emailVal.isEmpty()){
					// Set when any field has a message, which picks the credentials dialog text
					// below.
					isCredentialsFail = true;
					mEmail.setError(emailVal.get(0));
				}
				else{
					mEmail.setError(null);
				}
				List<String> userNameVal = result.getUsername();
				if(!userNameVal.isEmpty()){
					isCredentialsFail = true;
					mUserName.setError(userNameVal.get(0));
				}
				else{
					mUserName.setError(null);
				}
				List<String> passwordVal = result.getPassword();
				if(!passwordVal.isEmpty()){
					isCredentialsFail = true;
					mPassword.setError(passwordVal.get(0));
				}
				else{
					mPassword.setError(null);
				}										
			}
			// Offline is checked first, so the connection message wins over the credentials or
			// generic message.
			if(!pApp.isNetworkConnected()){
				showErrorDialog(getString(R.string.error_no_internet_connection_message));
			}else{							
				showErrorDialog((isCredentialsFail)?getString(R.string.error_credentials):getString(R.string.error_generic_message));
			}
		}
		// Written back with the new status, so LoginFragment's status check after RESULT_OK reads
		// it.
		pApp.setUserAccount(user);		
	}

	/**
	 * For an ERROR status, puts the user's stored email, name and password as error text on the
	 * matching fields; for any other status, reports success to the caller.
	 */
	private void checkUser(User user) {
		if (user == null) {
			showErrorDialog(getString(R.string.error_generic_message));
		} else {
			if(user.getStatus() == VpnChatStatus.ERROR){
				String email = user.getEmail();
				if(!TextUtils.isEmpty(email)){
					mEmail.setError(email);
				}
				else{
					mEmail.setError(null);
				}
				String userName = user.getUsername();
				if(!TextUtils.isEmpty(userName)){
					mUserName.setError(userName);
				}
				else{
					mUserName.setError(null);
				}				
				String password = user.getPassword();
				if(!TextUtils.isEmpty(password)){
					mPassword.setError(password);
				}
				else{
					mPassword.setError(null);
				}
			}else{				
				// RESULT_OK is set before leaving, so the starting fragment's onActivityResult
				// gets it for request 1001.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().onBackPressed();				
			}		
		}
	}
}
