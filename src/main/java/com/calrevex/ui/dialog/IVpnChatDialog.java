package com.calrevex.ui.dialog;

/**
 * Dialog whose button callback can be attached or detached from outside.
 */
public interface IVpnChatDialog <E> {
    /**
     * Set callback for this dialog
     * @param callback - callback to set
     */
    void setMqDialogCallback(IVpnChatDialogCallback callback);

    /**
     * remove callback from this dialog
     */
    void removeMqDialogCallback();
}
