/*
 * Stand-in for the OpenVPN engine's OpenVPNManagement: the handle on a running tunnel that the
 * app uses to stop it.
 */
package com.calrevex.vpn.core;

public interface OpenVPNManagement {

    /**
     * Stops the tunnel. Returns true when it was stopped.
     */
    boolean stopVPN(boolean replaceConnection);
}
