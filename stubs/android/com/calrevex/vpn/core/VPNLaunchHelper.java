/*
 * Stand-in for the OpenVPN engine's VPNLaunchHelper: starts OpenVPNService with a profile.
 */
package com.calrevex.vpn.core;

import android.content.Context;
import android.content.Intent;

import com.calrevex.vpn.VpnProfile;

public final class VPNLaunchHelper {

    private VPNLaunchHelper() {
    }

    public static void startOpenVpn(VpnProfile startprofile, Context context) {
        Intent startVPN = new Intent(context, OpenVPNService.class);
        startVPN.putExtra(OpenVPNService.EXTRA_PROFILE, startprofile);
        context.startService(startVPN);
    }
}
