/*
 * Stand-in for the OpenVPN engine's OpenVPNService: no device-level tunnel is built. The service
 * reads the profile's "remote HOST PORT" line and credentials, signs in at that VPN endpoint over a
 * plain TCP socket ("<login>\n<password>\n", answer "CONNECTED" or "AUTH_FAILED"), holds the socket
 * open while the tunnel is up, and reports each state through VpnStatus.
 */
package com.calrevex.vpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.calrevex.R;
import com.calrevex.vpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "com.vpnchat.START_SERVICE";
    public static final String EXTRA_PROFILE = "com.calrevex.vpn.core.EXTRA_PROFILE";

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_PORT = 1194;
    private static final Pattern REMOTE_LINE = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)(?:\\s+(\\d+))?");

    private final IBinder mBinder = new LocalBinder();
    private final AtomicReference<Tunnel> mTunnel = new AtomicReference<Tunnel>();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Stops any running tunnel and starts one for the profile in EXTRA_PROFILE.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        if (profile != null) {
            stopTunnel();
            Tunnel tunnel = new Tunnel(profile);
            mTunnel.set(tunnel);
            new Thread(tunnel, "OpenVPN tunnel " + profile.mName).start();
        }
        return START_NOT_STICKY;
    }

    /**
     * The running tunnel's management while it is starting or up, else null.
     */
    public OpenVPNManagement getManagement() {
        return mTunnel.get();
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    private void stopTunnel() {
        Tunnel tunnel = mTunnel.get();
        if (tunnel != null) {
            tunnel.stopVPN(false);
        }
    }

    /**
     * One sign-in at the VPN endpoint. States are reported while holding the tunnel's lock, so a
     * stopped tunnel reports nothing after its NOPROCESS state.
     */
    private final class Tunnel implements OpenVPNManagement, Runnable {

        private final VpnProfile mProfile;
        private final Socket mSocket = new Socket();
        private boolean mStopped;

        Tunnel(VpnProfile profile) {
            mProfile = profile;
        }

        @Override
        public void run() {
            report("CONNECTING", R.string.connection_in_process, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            try {
                Matcher remote = REMOTE_LINE.matcher(mProfile.mConfig == null ? "" : mProfile.mConfig);
                if (!remote.find()) {
                    throw new IOException("No remote line in the config");
                }
                int port = remote.group(2) == null ? DEFAULT_PORT : Integer.parseInt(remote.group(2));
                mSocket.connect(new InetSocketAddress(remote.group(1), port), CONNECT_TIMEOUT_MS);
                OutputStream out = mSocket.getOutputStream();
                out.write((nonNull(mProfile.mUsername) + "\n" + nonNull(mProfile.mPassword) + "\n").getBytes("UTF-8"));
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
                String answer = in.readLine();
                if ("CONNECTED".equals(answer)) {
                    report("CONNECTED", R.string.connection_secure, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                    // The tunnel is up until either side closes the socket.
                    while (in.readLine() != null) {
                        // nothing is sent on this link
                    }
                    finish("NOPROCESS", R.string.connection_not_secure, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                } else if ("AUTH_FAILED".equals(answer)) {
                    finish("AUTH_FAILED", R.string.vpn_connect_error_auth, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
                } else {
                    finish("NOPROCESS", R.string.connection_not_secure, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                }
            } catch (IOException | RuntimeException e) {
                finish("NOPROCESS", R.string.connection_not_secure, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }

        /**
         * Closes the socket and reports NOPROCESS before returning.
         */
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            finish("NOPROCESS", R.string.connection_not_secure, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }

        private synchronized void report(String state, int resId, VpnStatus.ConnectionStatus level) {
            if (!mStopped) {
                VpnStatus.updateStateString(state, "", resId, level);
            }
        }

        /**
         * Ends the tunnel once: the first call closes the socket and reports, later calls do
         * nothing.
         */
        private synchronized void finish(String state, int resId, VpnStatus.ConnectionStatus level) {
            if (mStopped) {
                return;
            }
            mStopped = true;
            try {
                mSocket.close();
            } catch (IOException e) {
                VpnStatus.logException("Closing the tunnel", e);
            }
            mTunnel.compareAndSet(this, null);
            VpnStatus.updateStateString(state, "", resId, level);
        }

        private String nonNull(String s) {
            return s == null ? "" : s;
        }
    }
}
