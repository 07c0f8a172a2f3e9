/*
 * Shows a login form and turns its credentials into a queued authentication job. A sign-in click
 * checks that both fields are filled, replaces the stored user account with a new User holding
 * them, and calls requestLogin, which reads that account back, hides the keyboard, queues a
 * UserAuthJob and shows a progress dialog. The answer comes back as a LoginResponse through
 * EventBus, which can reach onEventMainThread only between onResume and onPause, when the fragment
 * is registered. Success opens WelcomeActivity and finishes the activity; failure shows an error
 * dialog. A successful return from the sign-up screen (request 1001) logs in with the account that
 * screen stored.
 */
package com.calrevex.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrevex.R;
import com.calrevex.api.job.UserAuthJob;
import com.calrevex.api.model.User;
import com.calrevex.api.model.VpnChatStatus;
import com.calrevex.api.response.LoginResponse;
import com.calrevex.ui.ResetPasswordActivity;
import com.calrevex.ui.SignUpActivity;
import com.calrevex.ui.WelcomeActivity;

import de.greenrobot.event.EventBus;

/**
 * Fragment that shows a login UI
 */
public final class LoginFragment extends VpnChatBaseFragment implements View.OnClickListener {
	private EditText  mUserName;
	private EditText  mPassword;

	public LoginFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_fragment, container, false);
		
		// Final so the password field's editor listener can click this button.
		final Button btnSignIn = (Button) v.findViewById(R.id.btnLoginScrSignIn);
		btnSignIn.setOnClickListener(this);
		
		Button btnCreateAccount = (Button) v.findViewById(R.id.btnLoginScrCreateAccount);
		btnCreateAccount.setOnClickListener(this);
		
		TextView tvForgotPassword = (TextView) v.findViewById(R.id.tvForgotPassword);
		tvForgotPassword.setOnClickListener(this);
		
		mUserName = (EditText) v.findViewById(R.id.etLoginScrUsername);
		// Clearing the error on every edit removes a message set by onClick as soon as the user
		// types.
		mUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mUserName.setError(null);
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		
		mPassword = (EditText) v.findViewById(R.id.editTextPassword);
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's action comes without an event; Enter comes twice, down and up.
                // Returning false leaves the default editor handling in place.
                if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Goes through onClick, so the keyboard action runs the same checks as a tap
                    // on the button.
                    btnSignIn.performClick();
                }
                return false;
			}
		});
		mPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mPassword.setError(null);
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super runs first because the base class sets pApp there, and pApp is read on the next
		// line.
		super.onActivityCreated(savedInstanceState);		
		User user = pApp.getUserAccount();
		// An account that already has status OK skips the form and goes straight to the welcome
		// screen.
		if (user != null && user.getStatus()==VpnChatStatus.OK) {
			Intent welcome = new Intent(getActivity(), WelcomeActivity.class);
			startActivity(welcome);
			getActivity().finish();
		}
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 1001 is the request code used in onClick when SignUpActivity is started.
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				User user = pApp.getUserAccount();
				// The sign-up screen stores its account with the server status through the shared
				// app object, so OK here means registration succeeded.
				if (user.getStatus() == VpnChatStatus.OK) {
					// Posting defers requestLogin to a later turn of the main thread, after this
					// callback has returned.
					mPassword.post(new Runnable() {
                        @Override
                        public void run() {
                            requestLogin();
                        }
					});
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int buttonId = v.getId();
		switch (buttonId) {
		case R.id.btnLoginScrSignIn:
            // The username is checked first, so one click marks at most one empty field.
            String userName = mUserName.getText().toString();
            if (TextUtils.isEmpty(userName)) {
                mUserName.setError(getString(R.string.empty_username_error_message));
            }
            else {
                String password = mPassword.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    mPassword.setError(getString(R.string.empty_password_error_message));
                } else {
                    User user = pApp.getUserAccount();
                    // Any earlier account is removed before the new one is stored, so requestLogin
                    // reads the credentials just typed.
                    if (user != null) {
                        pApp.removeUserAccount();
                    }
                    user = new User();
                    user.setPassword(password);
                    user.setUsername(userName);
                    pApp.setUserAccount(user);
                    requestLogin();
                }
            }
			break;
		case R.id.btnLoginScrCreateAccount:
			Intent intent = new Intent(getActivity(), SignUpActivity.class);			
			startActivityForResult(intent, 1001);
			break;
		case R.id.tvForgotPassword:
			intent = new Intent(getActivity(), ResetPasswordActivity.class);			
			startActivity(intent);
			break;
		default:
			break;
		}
	}


    /**
     * Takes the credentials from the stored account rather than the fields, so the same method
     * serves both a sign-in click and the return from sign-up.
     */
    private void requestLogin(){
        final User user = pApp.getUserAccount();

        if (user != null) {
            //hide virtual keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUserName.getWindowToken(), 0);

            pApp.getJobManager().addJob(new UserAuthJob(user.getUsername(), user.getPassword(), pApp));
            // Closed in onEventMainThread when the LoginResponse arrives.
            showProgressDialog(getString(R.string.please_wait_title));
        }
    }

	/**
	 * EventBus calls this by name on the main thread, and only while the fragment is registered.
	 */
	public void onEventMainThread(LoginResponse response) {

		if (response == null) {
			showErrorDialog(getString(R.string.error_generic_message));
		} else {
			closeProgressDialog();
			// Failure is either a status equal to the lower-cased ERROR name, or a result whose
			// submit list holds messages. For example, status "error" fails, while status "ok"
			// with an empty submit list goes to the welcome screen.
			if (VpnChatStatus.ERROR.name().toLowerCase().equals(response.getStatus()) || 
					(response!=null&&response.getResult()!=null&&!response.getResult().getSubmit().isEmpty())){
				// The network is checked first, so an offline device gets the connection message
				// instead of a server message.
				if(!pApp.isNetworkConnected()){
					showErrorDialog(getString(R.string.error_no_internet_connection_message));
				}
				else{
					if(response.getResult()!=null && !response.getResult().getSubmit().isEmpty()){
						showErrorDialog(response.getResult().getSubmit().get(0));
					}else{
						showErrorDialog(getString(R.string.error_login_failed)); 
					}
				}			
			}else{
				// isNeedActivate from the response is handed to WelcomeActivity when it builds its
				// intent.
				startActivity(WelcomeActivity.getIntent(getActivity(), response.isNeedActivate()));
	            getActivity().finish();
			}
		}
	}


}
