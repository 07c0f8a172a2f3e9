/*
 * Base dialog fragment that holds a title, a message and a button callback for its subclasses. The
 * callback can be set directly. If it is still unset when the fragment attaches, it is taken from
 * the hosting activity, or else from the parent fragment, provided that host implements the holder
 * interface. onCreate then copies the title and message from the arguments bundle, so subclass
 * factories must call setArguments before the fragment is shown.
 */
package com.calrevex.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class AbsVpnChatDialog extends DialogFragment implements IVpnChatDialog {

    public static final String TITLE_KEY = "title_key";
    public static final String MESSAGE_KEY = "message_key";

    protected String title;
    protected String message;

    protected IVpnChatDialogCallback pCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A callback set through setMqDialogCallback before attach takes precedence. Among hosts,
        // the activity is checked before the parent fragment.
        if (pCallback == null) {
            if (activity instanceof IVpnChatDialogCallbackHolder) {
                pCallback = ((IVpnChatDialogCallbackHolder) activity).getMqDialogCallback();
            }
            else if (getParentFragment() instanceof IVpnChatDialogCallbackHolder) {
                pCallback = ((IVpnChatDialogCallbackHolder) getParentFragment()).getMqDialogCallback();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys missing from the bundle leave the title or message null.
        final Bundle b = getArguments();
        setTitle(b.getString(TITLE_KEY));
        setMessage(b.getString(MESSAGE_KEY));
    }

    @Override
    public void setMqDialogCallback(IVpnChatDialogCallback pCallback) {
        this.pCallback = pCallback;
    }

    @Override
    public void removeMqDialogCallback() {
        pCallback = null;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDialogTag(){
        // A fragment shown with a null or empty tag reports its class simple name instead, e.g.
        // "VpnChatMessageDialogFragment".
        return TextUtils.isEmpty(getTag())?getClass().getSimpleName():getTag();
    }

}
