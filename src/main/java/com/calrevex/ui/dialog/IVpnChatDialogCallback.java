/*
 * Reports which button closed a dialog, with the dialog identified by its tag.
 */
package com.calrevex.ui.dialog;

public interface IVpnChatDialogCallback {
    public enum VpnChatDialogButtonType{
        POSITIVE, NEGATIVE, NEUTRAL, CANCEL, DISMISS
    }
    void onClickDialogButton(String tag,VpnChatDialogButtonType which);
}
