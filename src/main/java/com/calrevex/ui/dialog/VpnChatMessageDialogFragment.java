/*
 * Builds a one-button message dialog from either resource ids or strings. The title, message and
 * the platform OK label go into the arguments bundle that the base classes read. Any dismissal is
 * reported to the callback as POSITIVE.
 */
package com.calrevex.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message dialog with one positive button (Ok).
 */
public class VpnChatMessageDialogFragment extends VpnChatSingleButtonDialogFragment {

    public static final String ERROR_DIALOG_TAG = "ERROR_DIALOG_TAG";

    private static final int POS_BTN_TEXT_ID = android.R.string.ok;

    public static VpnChatMessageDialogFragment newInstance(Context context,
                                                           int titleId, int messageId) {
        // Both ids are resolved through the context, then the call delegates to the string
        // overload.
        return newInstance(context, context.getString(titleId),
                context.getString(messageId));
    }

    public static VpnChatMessageDialogFragment newInstance(Context context,
                                                           String title, String message) {
        final VpnChatMessageDialogFragment frag = new VpnChatMessageDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        // The button label always comes from android.R.string.ok, resolved against the caller's
        // context.
        bundle.putString(POSITIVE_BUTTON_TEXT_KEY, context.getString(POS_BTN_TEXT_ID));

        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback is null when none was set and no host implements the holder. Because this
        // runs on every dismiss, closing by back press also reports POSITIVE.
        if (pCallback != null){
            pCallback.onClickDialogButton(getDialogTag(),IVpnChatDialogCallback.VpnChatDialogButtonType.POSITIVE);
        }
    }

}
