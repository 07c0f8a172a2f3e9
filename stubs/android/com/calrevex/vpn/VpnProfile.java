/*
 * Stand-in for the OpenVPN engine's VpnProfile: a named profile holding the OpenVPN config text
 * and the account's VPN credentials, with the engine's two checks that the app calls.
 */
package com.calrevex.vpn;

import android.content.Context;

import com.calrevex.R;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Pattern;

public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern REMOTE_LINE = Pattern.compile("(?m)^\\s*remote\\s+\\S+.*$");

    public String mName;
    public String mUsername;
    public String mPassword;
    /** The OpenVPN config text, e.g. with a line "remote 127.0.0.1 40123". */
    public String mConfig;

    private final UUID mUuid;

    public VpnProfile(String name) {
        mName = name;
        mUuid = UUID.randomUUID();
    }

    public UUID getUUID() {
        return mUuid;
    }

    /**
     * R.string.no_error_found when the config names a server (a "remote" line), else
     * R.string.download_config_error.
     */
    public int checkProfile(Context context) {
        if (mConfig != null && REMOTE_LINE.matcher(mConfig).find()) {
            return R.string.no_error_found;
        }
        return R.string.download_config_error;
    }

    /**
     * 0 when user name and password are both set, else the string id asking for them.
     */
    public int needUserPWInput(boolean ignoreStoredPassword) {
        if (mUsername == null || mUsername.isEmpty() || mPassword == null || mPassword.isEmpty()) {
            return R.string.state_user_vpn_password;
        }
        return 0;
    }
}
