package com.calrevex.api.model;

import java.io.Serializable;

/**
 * The signed-in account: credentials, server status, session id, chat profile, the VPN credentials
 * and the IP lookups made outside (initial) and inside (current) the VPN network. Stored as a
 * serialized object, so it survives a restart.
 */
public final class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
    private String email;
    private VpnChatStatus status;
    private String sid;
    private String profile;
    private String vpnLogin;
    private String vpnPassword;
    private MyIpData myInitialIpData;
    private MyIpData myCurrentIpData;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public VpnChatStatus getStatus() {
        return status;
    }

    public void setStatus(VpnChatStatus status) {
        this.status = status;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getVpnLogin() {
        return vpnLogin;
    }

    public void setVpnLogin(String vpnLogin) {
        this.vpnLogin = vpnLogin;
    }

    public String getVpnPassword() {
        return vpnPassword;
    }

    public void setVpnPassword(String vpnPassword) {
        this.vpnPassword = vpnPassword;
    }

    public MyIpData getMyInitialIpData() {
        return myInitialIpData;
    }

    public void setMyInitialIpData(MyIpData myInitialIpData) {
        this.myInitialIpData = myInitialIpData;
    }

    public MyIpData getMyCurrentIpData() {
        return myCurrentIpData;
    }

    public void setMyCurrentIpData(MyIpData myCurrentIpData) {
        this.myCurrentIpData = myCurrentIpData;
    }

    /**
     * Answer of whatIsMyIp: the address and location the server sees, and whether it lies in the
     * VPN network (JSON in_our_network). A new instance has every field empty.
     */
    public static class MyIpData implements Serializable {

        private static final long serialVersionUID = 1L;

        private String hostname;
        private String country;
        private String city;
        private boolean inOurNetwork;

        public String getHostname() {
            return hostname;
        }

        public String getCountry() {
            return country;
        }

        public String getCity() {
            return city;
        }

        public boolean isInOurNetwork() {
            return inOurNetwork;
        }
    }
}
