/*
 * Base for the login and sign-up fragments: it keeps the application object in pApp and shows
 * dialogs in the child fragment manager under tags. pApp is set in onActivityCreated, so
 * subclasses can use it only after that. Tag lookups keep the network dialogs and the progress
 * dialog from being added twice. The progress helpers pair up: showProgressDialog before a job is
 * queued, closeProgressDialog when its answer arrives.
 */
package com.calrevex.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.calrevex.R;
import com.calrevex.VpnChatApp;
import com.calrevex.ui.dialog.VpnChatMessageDialogFragment;
import com.calrevex.ui.dialog.VpnChatProgressBarDialogFragment;

public abstract class VpnChatBaseFragment extends Fragment {
	
	/**
	 * Null until onActivityCreated runs.
	 */
	protected VpnChatApp pApp;
	public static final String ERROR_NO_NETWORK_TAG = "ERROR_NO_NETWORK_TAG";
	public final static String PROGRESS_DIALOG_TAG = "PROGRESS_DIALOG_TAG";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pApp = (VpnChatApp) getActivity().getApplication();
	}
	
	public void showNetworkErrorDialog() {
		// Checks the error dialog tag, so any error dialog from showErrorDialog also blocks this
		// one.
		if(this.isDialogAvailable(VpnChatMessageDialogFragment.ERROR_DIALOG_TAG)) {
			return;
		}
		DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(getActivity(), R.string.error_generic_title, R.string.error_generic_message);
		dialog.show(getChildFragmentManager(), VpnChatMessageDialogFragment.ERROR_DIALOG_TAG);
	}
	
	/**
	 * True when a fragment with this tag exists in getChildFragmentManager(), where the dialogs are
	 * shown.
	 */
	protected boolean isDialogAvailable(String dialogTag) {
		Fragment fr = getChildFragmentManager().findFragmentByTag(dialogTag);
		return fr != null;
	}
	
	public void showErrorDialog(String errorName) {
		this.showErrorDialog(errorName, VpnChatMessageDialogFragment.ERROR_DIALOG_TAG);
	}
	
	public void showErrorDialog(String errorName, String dialogTag) {
		
		// Titled with the generic error title; errorName is the body text.
		DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(getActivity(), getActivity().getString(R.string.error_generic_title), errorName);
		dialog.show(getChildFragmentManager(), dialogTag);
	}
	
	public void showProgressDialog(String message){
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fr = fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);
		// A dialog already present keeps its first message.
		if(fr==null){
			fr = VpnChatProgressBarDialogFragment.newInstance(message);
			((DialogFragment)fr).show(getChildFragmentManager(), PROGRESS_DIALOG_TAG);
		}
	}
	
	/**
	 * A show still pending is carried out first, so an answer that comes before the dialog was
	 * added still closes it.
	 */
	public void closeProgressDialog(){
		getChildFragmentManager().executePendingTransactions();
		Fragment fr = getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
		if(fr!=null){
			((DialogFragment)fr).dismiss();
		}
	}

	/**
	 * Returns false without an activity. Otherwise it returns the app's connection state, and when
	 * offline with the flag set it adds the no-data dialog unless one is already shown under
	 * ERROR_NO_NETWORK_TAG.
	 */
	public boolean isNetworkConnectionAvailable(boolean isNeedShowNetworkDialog){
		Activity activity = getActivity();
		if(activity==null){
			return false;
		}
		boolean isConnected = pApp.isNetworkConnected();
		if(!isConnected&&isNeedShowNetworkDialog){
			if (!isDialogAvailable(ERROR_NO_NETWORK_TAG)) {
				DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(activity, activity.getString(R.string.error_generic_title),
						activity.getString(R.string.no_data_connection_msg));
				dialog.show(getChildFragmentManager(), ERROR_NO_NETWORK_TAG);
			}
		} 
		return isConnected;
	}
}
