/*
 * Base map fragment that gives subclasses shared error, no-network and progress dialogs, plus a
 * connectivity check. Every dialog is added to the child fragment manager under a tag, and that
 * tag is looked up later to avoid duplicates or to dismiss the dialog.
 * isNetworkConnectionAvailable reads the active network through isOnline and can raise the
 * no-connection dialog on its own. pApp is set only in onActivityCreated, so subclasses must not
 * use it before that callback.
 */
package com.calrevex.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.calrevex.R;
import com.calrevex.VpnChatApp;
import com.calrevex.ui.dialog.VpnChatMessageDialogFragment;
import com.calrevex.ui.dialog.VpnChatProgressBarDialogFragment;

public abstract class VpnMapBaseFragment extends SupportMapFragment {

    public static final String ERROR_NO_NETWORK_TAG = "ERROR_NO_NETWORK_TAG";
    public static final String PROGRESS_DIALOG_TAG = "PROGRESS_DIALOG_TAG";
    /**
     * Key under which onSaveInstanceState stores pApiCallId in the outgoing bundle.
     */
    protected static final String STATE_PARAM_API_CALL_ID = "STATE_PARAM_API_CALL_ID";

    /**
     * Null until onActivityCreated runs.
     */
    protected VpnChatApp pApp;
    protected String pApiCallId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        pApp = (VpnChatApp) getActivity().getApplication();
    }

    public void showNetworkErrorDialog() {

        // A second call while the error dialog is still attached shows nothing. showErrorDialog's
        // default tag is the same, so it also blocks this dialog.
        if (!isDialogAvailable(VpnChatMessageDialogFragment.ERROR_DIALOG_TAG)) {
            DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(getActivity(), R.string.error_generic_title,
                    R.string.error_generic_message);
            dialog.show(getChildFragmentManager(), VpnChatMessageDialogFragment.ERROR_DIALOG_TAG);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_PARAM_API_CALL_ID, pApiCallId);
    }

    /**
     * True when any fragment with this tag is attached to the child manager, whether or not it is
     * a dialog.
     */
    protected boolean isDialogAvailable(String tag) {
        Fragment fr = getChildFragmentManager().findFragmentByTag(tag);
        return fr != null;
    }

    public void showErrorDialog(String error) {
        showErrorDialog(error, VpnChatMessageDialogFragment.ERROR_DIALOG_TAG);
    }

    /**
     * No tag check is made here, so each call adds one more dialog, even under a tag already in
     * use.
     */
    public void showErrorDialog(String error, String tag) {
        DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(getActivity(), getActivity().getString(R.string.error_generic_title),
                error);
        dialog.show(getChildFragmentManager(), tag);
    }

    public void showProgressDialog(String message) {
        Fragment dialog = getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        // Keeps a single progress dialog, so a call made while one is showing leaves the first
        // message on screen.
        if (dialog == null) {
            dialog = VpnChatProgressBarDialogFragment.newInstance(message);
            ((DialogFragment) dialog).show(getChildFragmentManager(), PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * Does nothing when no progress dialog is present. A show still pending is carried out first,
     * so an answer that comes before the dialog was added still closes it.
     */
    public void closeProgressDialog() {
        getChildFragmentManager().executePendingTransactions();
        Fragment dialog = getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    public boolean isNetworkConnectionAvailable(boolean isNeedShowNetworkDialog) {

        boolean isNetworkAvailable;
        Activity activity = getActivity();
        // A fragment that is not attached reports no network and shows no dialog.
        if (activity == null) {
            return false;
        }
        isNetworkAvailable = isOnline(activity);

        // The dialog is only a side effect, and the result is returned either way. For example,
        // (offline, true) shows the dialog and returns false, while (offline, false) returns false
        // silently.
        if (!isNetworkAvailable && isNeedShowNetworkDialog) {

            if (!isDialogAvailable(ERROR_NO_NETWORK_TAG)) {

                DialogFragment dialog = VpnChatMessageDialogFragment.newInstance(activity,
                        activity.getString(R.string.error_generic_title), activity.getString(R.string.no_data_connection_msg));

                dialog.show(getChildFragmentManager(), ERROR_NO_NETWORK_TAG);
            }
        }
        return isNetworkAvailable;
    }

    public boolean isOnline(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);
        // With no active network the info is null, so the result is false.
        return netInfo != null && netInfo.isConnected();
    }

    private NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
