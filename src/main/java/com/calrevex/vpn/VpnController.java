package com.calrevex.vpn;

import android.content.Context;

import com.calrevex.R;

import java.util.HashMap;

/**
 * Builds VPN profiles from downloaded OpenVPN configs and keeps them by UUID, so that a screen can
 * find the profile of the running tunnel again.
 */
public final class VpnController {

    private static VpnController instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnController getInstance(Context context) {
        if (instance == null) {
            instance = new VpnController();
        }
        return instance;
    }

    public VpnProfile initConfig(Context context, String login, String password, String config) {
        VpnProfile profile = new VpnProfile(context.getString(R.string.app_name));
        profile.mUsername = login;
        profile.mPassword = password;
        profile.mConfig = config;
        synchronized (profiles) {
            profiles.put(profile.getUUID().toString(), profile);
        }
        return profile;
    }

    /**
     * Null for a null or unknown UUID.
     */
    public static VpnProfile get(Context context, String uuid) {
        HashMap<String, VpnProfile> profiles = getInstance(context).profiles;
        synchronized (profiles) {
            return profiles.get(uuid);
        }
    }

    /**
     * The tunnel is being switched off: the kept profiles are no longer needed.
     */
    public static void setConnectedVpnProfileDisconnected(Context context) {
        HashMap<String, VpnProfile> profiles = getInstance(context).profiles;
        synchronized (profiles) {
            profiles.clear();
        }
    }
}
