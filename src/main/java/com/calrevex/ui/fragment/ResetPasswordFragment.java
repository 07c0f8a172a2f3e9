/*
 * Asks for a user name and queues a password reset request for it. A Continue click checks that
 * the name is not empty, hides the keyboard, shows a progress dialog and queues a
 * UserPasswordResetJob with the reseller id and data scheme from resources. The ResultResponse
 * arrives through EventBus while the fragment is resumed. Status "ok" shows the server's result
 * text in a message dialog; any other status shows a network dialog when offline and puts the
 * server text on the field. As IVpnChatDialogCallbackHolder it hands itself out as the dialog
 * callback, and any dialog button finishes the activity.
 */
package com.calrevex.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.calrevex.R;
import com.calrevex.VpnChatApp;
import com.calrevex.api.job.UserPasswordResetJob;
import com.calrevex.api.response.ResultResponse;
import com.calrevex.ui.dialog.IVpnChatDialogCallback;
import com.calrevex.ui.dialog.IVpnChatDialogCallbackHolder;
import com.calrevex.ui.dialog.VpnChatMessageDialogFragment;
import com.calrevex.ui.dialog.VpnChatProgressBarDialogFragment;

import de.greenrobot.event.EventBus;

/**
 *  Asks the user for a user name and requests a password reset for it.
 */
public final class ResetPasswordFragment extends Fragment implements View.OnClickListener, IVpnChatDialogCallbackHolder, IVpnChatDialogCallback {
	
	/**
	 * Tag under which the progress dialog is looked up, so a second show is skipped while one
	 * exists.
	 */
	public final static String PROGRESS_DIALOG_TAG = "PROGRESS_DIALOG_TAG";
	private EditText editUsername;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onOptionsItemSelected to receive the home item.
		setHasOptionsMenu(true);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reset_password_fragment, container, false);
		editUsername = (EditText) v.findViewById(R.id.etForgotPassUsername);
		Button btnStep1Continue = (Button) v.findViewById(R.id.btnForgotFassStep1Continue);
		btnStep1Continue.setOnClickListener(this);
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

	@Override
	public void onClick(View view) {
		String userName = editUsername.getText().toString();
		if(TextUtils.isEmpty(userName)){
			editUsername.setError(getString(R.string.empty_username_error_message));
		} else {
			// perform step1 forgot password request 
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    // HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not open it explicitly.
		    imm.hideSoftInputFromWindow(editUsername.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		    	
			showProgressDialog(getString(R.string.please_wait_title));
			VpnChatApp app = (VpnChatApp) getActivity().getApplication();
			// Reseller id and data scheme come from app resources and are sent with the name.
			app.getJobManager().addJob(new UserPasswordResetJob(userName, getResources().getInteger(R.integer.app_reseller_id), 
					getString(R.string.app_datasheme)));			
		}
	}

	public void onEventMainThread(ResultResponse response) {
		closeProgressDialog();
		// TextUtils.equals accepts null, so a missing status takes the failure branch.
		if (TextUtils.equals(response.getStatus(), "ok")) {
			// Shown in the child fragment manager; its button ends up in onClickDialogButton,
			// which closes the screen.
			DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(getActivity(), getString(R.string.res_pass_scr_reset_password_label), response.getResult());
			dialog.show(getChildFragmentManager(), "confirm");
		} else {
			VpnChatApp app = (VpnChatApp) getActivity().getApplication();
			// Both steps can run: an offline device gets the dialog and also the field error when
			// the result has text.
			if(!app.isNetworkConnected()){
				showErrorDialog(getString(R.string.state_nonetwork));
			}
			if (!TextUtils.isEmpty(response.getResult())) {
				editUsername.setError(response.getResult());
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {

			case android.R.id.home:
				getActivity().finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;			
		}
		return result;
	}

	@Override
	public IVpnChatDialogCallback getMqDialogCallback() {		
		// Dialogs that look up this holder get this fragment as their callback.
		return this;
	}

	@Override
	public void onClickDialogButton(String tag, VpnChatDialogButtonType buttonType) {
		// The tag and button type are not checked, so any button of any dialog shown here finishes
		// the activity, an error dialog included.
		getActivity().finish();
	}
	
	public void showProgressDialog(String message){
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fr = fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);
		// A dialog already present keeps its first message; the new one is dropped.
		if(fr==null){
			fr = VpnChatProgressBarDialogFragment.newInstance(message);
			((DialogFragment)fr).show(fragmentManager, PROGRESS_DIALOG_TAG);
		}
	}
	
	public void closeProgressDialog(){
		Fragment fr = getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
		if(fr!=null){
			((DialogFragment)fr).dismiss();
		}
	}
	
	public void showErrorDialog(String errorName) {
		this.showErrorDialog(errorName, VpnChatMessageDialogFragment.ERROR_DIALOG_TAG);
	}
	
	public void showErrorDialog(String errorName, String dialogTag) {
		
		// Titled with the reset-password label, not a generic error title.
		DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(getActivity(), getString(R.string.res_pass_scr_reset_password_label), errorName);
		dialog.show(getChildFragmentManager(), dialogTag);
	}
}
