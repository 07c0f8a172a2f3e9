/*
 * Shows an indeterminate progress spinner with a message. The message travels in the arguments
 * bundle and is read back in onCreateDialog, so a re-created dialog shows the same text.
 */
package com.calrevex.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

@SuppressWarnings("deprecation")
public class VpnChatProgressBarDialogFragment extends DialogFragment {

    /**
     * Exposed as a tag name callers can use when showing the dialog.
     */
    public static final String TAG = VpnChatProgressBarDialogFragment.class.getSimpleName();

    public static final String MESSAGE_KEY = "message_key";

    private String message;

    public static VpnChatProgressBarDialogFragment newInstance(String message) {
        final VpnChatProgressBarDialogFragment dialogFragment =
                new VpnChatProgressBarDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(MESSAGE_KEY, message);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    @SuppressLint("InlinedApi")
    public Dialog onCreateDialog(Bundle savedState) {
        restoreInstanceState(getArguments());

        final Context context = getActivity();
        final ProgressDialog dialog;

        // On API 11 and above the explicit Holo light theme is applied. Older devices get the
        // default ProgressDialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        }
        else {
            dialog = new ProgressDialog(context);
        }

        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Tapping outside the spinner cancels it.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Despite its name, this is given the arguments bundle, not saved state. A null bundle leaves
     * the message null.
     */
    private void restoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            message = savedState.getString(MESSAGE_KEY);
        }
    }
}
