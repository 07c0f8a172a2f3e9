package com.calrevex.api.model;

import com.calrevex.vpn.VpnProfile;

/**
 * A downloaded OpenVPN config text and, when the text was not empty, the profile built from it.
 */
public final class Config {

    private final String data;
    private VpnProfile vpnProfile;

    public Config(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public VpnProfile getVpnProfile() {
        return vpnProfile;
    }

    public void setVpnProfile(VpnProfile vpnProfile) {
        this.vpnProfile = vpnProfile;
    }
}
