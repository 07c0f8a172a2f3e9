package com.calrevex.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Dialog with title, message and one positive button labelled by the "positive_button_text_key"
 * argument. The button only dismisses: subclasses report on dismiss (VpnChatMessageDialogFragment
 * reports POSITIVE there), so the press itself is not reported a second time.
 */
public class VpnChatSingleButtonDialogFragment extends AbsVpnChatDialog {

    protected static final String POSITIVE_BUTTON_TEXT_KEY = "positive_button_text_key";

    protected String positiveButtonText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        positiveButtonText = getArguments().getString(POSITIVE_BUTTON_TEXT_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, null)
                .create();
    }
}
