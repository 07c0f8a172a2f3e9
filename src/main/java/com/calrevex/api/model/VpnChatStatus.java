package com.calrevex.api.model;

/**
 * Account status as the server reports it ("ok" or "error"), upper-cased to a constant name.
 */
public enum VpnChatStatus {
    OK, ERROR
}
