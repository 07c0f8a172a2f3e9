package com.calrevex.ui.dialog;

/**
 * Host that supplies a callback to dialogs attaching to it.
 */
public interface IVpnChatDialogCallbackHolder {
    /**
     * Return callback for set at mq dialog
     * @return callback to set
     */
    IVpnChatDialogCallback getMqDialogCallback();
}
