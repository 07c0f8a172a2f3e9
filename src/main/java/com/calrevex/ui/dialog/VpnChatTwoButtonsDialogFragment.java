/*
 * Builds a two-choice dialog whose texts all travel in the fragment arguments, so a recreated
 * fragment shows the same labels. newInstance fills the bundle, onCreate reads the button labels
 * back, and onCreateDialog wires each button to report(). The title and message keys and fields,
 * the pCallback and getDialogTag are inherited from AbsVpnChatDialog.
 */
package com.calrevex.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog with title, message and a positive and a negative button; a press is reported to the
 * callback as POSITIVE or NEGATIVE with the dialog's tag.
 */
public class VpnChatTwoButtonsDialogFragment extends AbsVpnChatDialog {

    /**
     * These keys are private, so only this class's newInstance and onCreate use them.
     */
    private static final String POSITIVE_BUTTON_TEXT_KEY = "positive_button_text_key";
    private static final String NEGATIVE_BUTTON_TEXT_KEY = "negative_button_text_key";

    private String positiveButtonText;
    private String negativeButtonText;

    public static VpnChatTwoButtonsDialogFragment newInstance(String title, String message,
                                                              String positive, String negative) {
        final VpnChatTwoButtonsDialogFragment frag = new VpnChatTwoButtonsDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(POSITIVE_BUTTON_TEXT_KEY, positive);
        bundle.putString(NEGATIVE_BUTTON_TEXT_KEY, negative);

        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The labels are read here, before onCreateDialog uses them, and a key missing from the
        // arguments gives a null label.
        final Bundle b = getArguments();
        positiveButtonText = b.getString(POSITIVE_BUTTON_TEXT_KEY);
        negativeButtonText = b.getString(NEGATIVE_BUTTON_TEXT_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // AlertDialog dismisses itself after either listener runs, so report() does not need to
        // close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(IVpnChatDialogCallback.VpnChatDialogButtonType.POSITIVE);
                    }
                })
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(IVpnChatDialogCallback.VpnChatDialogButtonType.NEGATIVE);
                    }
                })
                .create();
    }

    private void report(IVpnChatDialogCallback.VpnChatDialogButtonType which) {
        // With no callback set, a press only dismisses the dialog.
        if (pCallback != null) {
            pCallback.onClickDialogButton(getDialogTag(), which);
        }
    }
}
