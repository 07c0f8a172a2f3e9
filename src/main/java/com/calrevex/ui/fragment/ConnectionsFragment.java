/*
 * Drives a VPN connect screen: a switch starts or stops the tunnel, a server row shows the chosen
 * server, and four widgets show the initial and current IP and location. Turning the switch on
 * either reuses the cached profile or queues a config download, whose Config event leads to
 * launchVPN; that asks for VPN permission and then starts the service on a worker thread.
 * Connection levels come back through a VpnStatus listener, registered only while the service is
 * bound between onResume and onPause, which posts them on EventBus for the onEventMainThread
 * handlers to redraw the screen. IP lookups, config downloads and their errors arrive the same
 * way, as events from jobs on the app's job manager. The saved SELECTED_SERVER_ID and
 * SELECTED_PROFILE_UUID properties carry state between these steps.
 */
package com.calrevex.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.calrevex.R;
import com.calrevex.VpnChatPropertiesController;
import com.calrevex.api.job.DownloadOpenVpnConfigJob;
import com.calrevex.api.job.WhatIsMyIpJob;
import com.calrevex.api.model.Advertisement;
import com.calrevex.api.model.Config;
import com.calrevex.api.model.User;
import com.calrevex.api.model.VpnChatStatus;
import com.calrevex.api.model.VpnServer;
import com.calrevex.ui.ChoosePlanActivity;
import com.calrevex.ui.ConnectionSettingsActivity;
import com.calrevex.ui.util.loaders.AdsLoader;
import com.calrevex.ui.util.loaders.VpnServerLoader;
import com.calrevex.ui.view.TwoLinesPrefsWidget;
import com.calrevex.ui.view.TwoLinesWidget;
import com.calrevex.utils.job.StopVpnJob;
import com.calrevex.vpn.VpnController;
import com.calrevex.vpn.VpnProfile;
import com.calrevex.vpn.core.OpenVPNService;
import com.calrevex.vpn.core.VPNLaunchHelper;
import com.calrevex.vpn.core.VpnStatus;
import com.calrevex.vpn.core.VpnStatus.ConnectionStatus;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ConnectionsFragment extends VpnChatBaseFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Result code set on the host activity when the server row is tapped; the activity then
	 * finishes, so whoever started it decides how to pick a server.
	 */
	public static final int RESULT_SERVER = -11;

    private static final String TAG = ConnectionsFragment.class.getSimpleName();
    private static final String SERVER_ID_PARAM = "SERVER_ID_PARAM";

    /**
     * Request code for the system VPN permission dialog; onActivityResult only reacts to this
     * code.
     */
    private static final int START_VPN_PROFILE = 70;

    /**
     * Loader ids keep the server lookup and the advertisement lookup apart in the fragment's
     * LoaderManager.
     */
    private static final int LOADER_SERVER = 100;
    private static final int LOADER_ADS = 110;

    private static final String DEF_SERVER_VALUE = "N/A";
    /**
     * Sentinel meaning no server is selected; both the switch handler and requestConfig compare
     * the saved id against it.
     */
    private static final int DEF_SERVER_ID = -1;

    /**
     * Filled by the ads loader and kept across view recreation, so onActivityCreated can show ads
     * again without reloading them.
     */
    private final ArrayList<Advertisement> advertisementList = new ArrayList<>();

    private TwoLinesPrefsWidget pwServer;

    // Progress shown while the IP lookup runs.
    private FrameLayout mLayoutIpProgress;

    // My Initial IP Address. Initial location.
    private TwoLinesWidget initialLocation;
    private TwoLinesWidget initialIP;

    // My Current IP Address. Current location.
    private TwoLinesWidget currentLocation;
    private TwoLinesWidget currentIP;

    private TextView mConnectionStatusWidget;

    private SwitchCompat swVPNConnect;

    /**
     * Profile used by launchVPN and the start thread; set from a downloaded Config or looked up by
     * saved UUID in init, and null until one of those succeeds.
     */
    private VpnProfile mSelectedProfile;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the stop path checks it
     * before sending StopVpnJob.
     */
    protected OpenVPNService mService;

    private View layoutBottom;
    private ViewStub viewStub;
    /**
     * Written by initConnectedState from the saved property and passed to the server loader as its
     * argument.
     */
    private long serverId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.connections_fragment, container, false);

        swVPNConnect = (SwitchCompat) view.findViewById(R.id.switch_connect);
        // The fragment is the switch listener, so any setChecked call from code would start or
        // stop the VPN unless the listener is detached first.
        swVPNConnect.setOnCheckedChangeListener(this);

        pwServer = (TwoLinesPrefsWidget) view.findViewById(R.id.pwServer);
        pwServer.setTitle(getString(R.string.prefs_server_title));

        layoutBottom = view.findViewById(R.id.layout_bottom);

        viewStub = (ViewStub) view.findViewById(R.id.stub);

        initialLocation = (TwoLinesWidget) view.findViewById(R.id.step2InitialLocation);
        initialLocation.setHeader(getString(R.string.prefs_initial_location_title));

        mLayoutIpProgress = (FrameLayout) view.findViewById(R.id.progress);

        initialIP = (TwoLinesWidget) view.findViewById(R.id.step2InitialIP);
        initialIP.setHeader(getString(R.string.prefs_initial_ip_title));

        currentLocation = (TwoLinesWidget) view.findViewById(R.id.step2CurrentLocation);
        currentLocation.setHeader(getString(R.string.prefs_current_location_title));
        currentLocation.setHeaderColor(getResources().getColor(R.color.text_color_default));

        currentIP = (TwoLinesWidget) view.findViewById(R.id.step2CurrentIP);
        currentIP.setHeader(getString(R.string.prefs_current_ip_title));
        currentIP.setHeaderColor(getResources().getColor(R.color.text_color_default));

        mConnectionStatusWidget = (TextView) view.findViewById(R.id.tvWelcome2StatusConnection);

        pwServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands server selection back to the caller through RESULT_SERVER instead of
                // opening a picker here.
                getActivity().setResult(RESULT_SERVER);
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        final User user = pApp.getUserAccount();
        // May close the screen at once when the account status is ERROR.
        checkUser(user);

        // without servers disable connecting, otherwise show the advertisement
        boolean noServers = activity.getIntent().getBooleanExtra(ConnectionSettingsActivity.EXTRA_NO_SERVERS, false);
        // With no servers the switch is detached before being unchecked, so unchecking does not
        // run the disconnect path, and the row and switch are disabled.
        if(noServers) {
            mConnectionStatusWidget.setText(R.string.select_server_empty);

            swVPNConnect.setOnCheckedChangeListener(null);
            swVPNConnect.setChecked(false);
            swVPNConnect.setEnabled(false);

            pwServer.setSummary(getString(R.string.select_server_empty));
            pwServer.setEnabled(false);
        } else if(advertisementList.isEmpty()) {
            // forceLoad is needed because the loader does not start loading by itself after
            // restartLoader.
            getLoaderManager().restartLoader(LOADER_ADS, null, adsLoaderCallbacks).forceLoad();
        } else {
            showAdvertisement();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // A non-zero result means the profile still needs user credentials, so the state
                // is set to waiting for input and the service is not started.
                int needpw = mSelectedProfile.needUserPWInput(false);
                if (needpw != 0) {
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                } else {
                    // The start runs on its own thread, away from the UI thread.
                    new StartVpnServiceThread().start();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "",
                        R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before init and the bind, so levels posted once the listener is added reach
        // this fragment.
        EventBus.getDefault().register(this);
        init();

        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        // The bind is what makes onServiceConnected add the state listener; BIND_AUTO_CREATE
        // creates the service if it is not running.
        intent.setAction("com.vpnchat.START_SERVICE");
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        getActivity().unbindService(mConnection);
        // Unbinding does not call onServiceDisconnected, so the state listener is removed here.
        mConnection.onServiceDisconnected(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        initConnectionAction(isChecked);
    }


    /**
     * Shows the connected look, then refreshes the IP through WhatIsMyIpJob, whose result clears
     * the progress in the MyIpData handler.
     */
    private void initConnectedState() {
        mLayoutIpProgress.setVisibility(View.VISIBLE);

        // Detaching the listener around setChecked keeps this redraw from calling
        // initConnectionAction and launching or stopping the VPN again.
        swVPNConnect.setOnCheckedChangeListener(null);
        swVPNConnect.setChecked(true);
        swVPNConnect.setOnCheckedChangeListener(this);

        mConnectionStatusWidget.setSelected(true);
        mConnectionStatusWidget.setText(R.string.connection_secure);

        pApp.getJobManager().addJob(new WhatIsMyIpJob());

        serverId = pApp.getProperties().getLongProperty("SELECTED_SERVER_ID", DEF_SERVER_ID);
        // With no saved server the summary shows N/A; otherwise the server loader fills it in
        // asynchronously.
        if (serverId == DEF_SERVER_ID) {
            pwServer.setSummary(DEF_SERVER_VALUE);
        } else {
            Bundle args = new Bundle();
            args.putLong(SERVER_ID_PARAM, serverId);
            getLoaderManager().restartLoader(LOADER_SERVER, args, serverLoaderCallbacks).forceLoad();
        }
    }

    /**
     * Resets the switch without firing the listener, and clears the server summary and the secure
     * status text.
     */
    private void initDisconnectedState() {
        swVPNConnect.setOnCheckedChangeListener(null);
        swVPNConnect.setChecked(false);
        swVPNConnect.setOnCheckedChangeListener(this);

        pwServer.setSummary(DEF_SERVER_VALUE);

        mConnectionStatusWidget.setSelected(false);
        mConnectionStatusWidget.setText(R.string.connection_not_secure);
    }

    /**
     * Starts the config download for the saved server; the result arrives as a Config event or, on
     * failure, as an Error whose response class is Config.
     */
    protected void requestConfig() {
        final long id = pApp.getProperties().getLongProperty("SELECTED_SERVER_ID");
        // Nothing happens, and no progress dialog is shown, when no server is selected.
        if(id != DEF_SERVER_ID) {
            showProgressDialog(getString(R.string.download_config_loading));
            pApp.getJobManager().addJob(new DownloadOpenVpnConfigJob(id, pApp));
        }
    }

    /**
     * Receives levels posted by the service state listener; EventBus runs this on the main thread,
     * so views can be touched here.
     */
    public void onEventMainThread(ConnectionStatus level) {
        switch (level) {
            case LEVEL_CONNECTED:
            // A paused VPN is drawn as connected.
            case LEVEL_VPNPAUSED:
                initConnectedState();
                break;
            case LEVEL_AUTH_FAILED:
                initDisconnectedState();
                showErrorDialog(getString(R.string.vpn_connect_error_auth));
                break;
            case LEVEL_NOTCONNECTED:
                initDisconnectedState();
                break;
            // Intermediate levels, such as waiting for user input, leave the screen unchanged.
            default:
                break;
        }
    }

    public void onEventMainThread(Config config) {
        closeProgressDialog();

        // A config counts as usable only with non-empty data and a parsed profile; anything else
        // shows the failure dialog and resets the switch.
        if (!TextUtils.isEmpty(config.getData()) && config.getVpnProfile() != null) {
            mSelectedProfile = config.getVpnProfile();

            final VpnChatPropertiesController properties = pApp.getProperties();
            // The UUID is saved so init can find the profile again through VpnController after the
            // screen is recreated.
            properties.saveProperty("SELECTED_PROFILE_UUID", mSelectedProfile.getUUID().toString());
            properties.saveProperty("SELECTED_SERVER_CONNECT", false);
            properties.save(pApp);

            launchVPN();
        } else {
            showDownloadOpenVpnConfigFailedDialog();
            initDisconnectedState();
        }
    }

    /**
     * Decides whether a lookup result is the initial or the current address before redrawing.
     */
    public void onEventMainThread(User.MyIpData myIpData) {
        mLayoutIpProgress.setVisibility(View.GONE);
        final User user = pApp.getUserAccount();
        if (user != null) {
            User.MyIpData initData = user.getMyInitialIpData();
            User.MyIpData curData = user.getMyCurrentIpData();

            // A result outside our network is taken as the initial address only while no initial
            // hostname is known; every other result becomes the current address. Example: with no
            // initial data and isInOurNetwork false, the result fills the initial widgets and the
            // current ones keep their old data.
            if (!myIpData.isInOurNetwork() && (initData == null || TextUtils.isEmpty(initData.getHostname()))) {
                initData = myIpData;
            } else {
                curData = myIpData;
            }

            initScreenData(initData, curData);
        }
    }

    /**
     * Errors are told apart by the simple class name of the response they were meant to produce.
     */
    public void onEventMainThread(final com.calrevex.api.model.Error error) {
        closeProgressDialog();
        mLayoutIpProgress.setVisibility(View.GONE);

        if (Config.class.getSimpleName().equals(error.getResponseClass())) {
            showDownloadOpenVpnConfigFailedDialog();
        } else if (User.MyIpData.class.getSimpleName().equals(error.getResponseClass())){
            mLayoutIpProgress.setVisibility(View.VISIBLE);
            pApp.getJobManager().addJob(new WhatIsMyIpJob());
        }
    }

    protected void showDownloadOpenVpnConfigFailedDialog() {
        showErrorDialog(getString(R.string.download_config_error));
    }

    /**
     * A null user leaves the screen untouched, including the IP progress.
     */
    private void checkUser(User user) {
        if (user != null) {
            mLayoutIpProgress.setVisibility(View.GONE);
            if (user.getStatus() != VpnChatStatus.ERROR) {
                final User.MyIpData initData = user.getMyInitialIpData();
                final User.MyIpData currentData = user.getMyCurrentIpData();
                initScreenData(initData, currentData);
            } else {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().onBackPressed();
            }
        }
    }

    private void init() {
        final User user = pApp.getUserAccount();
        if (user != null) {
            // When the app reports a connection, the saved UUID picks the profile; without a
            // matching profile the screen is drawn as disconnected.
            if (pApp.isConnected()) {
                mSelectedProfile = VpnController.get(pApp,
                        pApp.getProperties().getStringProperty("SELECTED_PROFILE_UUID"));
                if(mSelectedProfile != null) {
                    initConnectedState();
                } else {
                    initDisconnectedState();
                }
            } else if (!getActivity().getIntent().getBooleanExtra(ConnectionSettingsActivity.EXTRA_NO_SERVERS, false)) {
                // Without servers the status and summary set in onActivityCreated stay.
                initDisconnectedState();
            }

            currentLocation.setValueColor(getResources().getColor(R.color.current_vpn_settings_value_color));
            currentIP.setValueColor(getResources().getColor(R.color.current_vpn_settings_value_color));

            final User.MyIpData initData = user.getMyInitialIpData();
            final User.MyIpData currentData = user.getMyCurrentIpData();

            initScreenData(initData, currentData);
        }
    }

    /**
     * Unchecked: clears the saved profile, marks it disconnected and, when the service's
     * management is present, wipes the current IP and queues StopVpnJob. Checked: does nothing
     * unless a server is saved; then it launches with the cached profile or downloads a config
     * first.
     */
    private void initConnectionAction(boolean isChecked) {
        final VpnChatPropertiesController properties = pApp.getProperties();
        if (!isChecked) {
            mLayoutIpProgress.setVisibility(View.GONE);

            properties.saveProperty("SELECTED_PROFILE_UUID", null);
            properties.saveProperty("SELECTED_SERVER_CONNECT", false);
            properties.save(pApp);

            VpnController.setConnectedVpnProfileDisconnected(pApp);

            if (mService != null && mService.getManagement() != null) {

                final User user = pApp.getUserAccount();
                if (user != null) {
                    // An empty MyIpData makes initScreenData show the current widgets as N/A in
                    // the not-secure color.
                    user.setMyCurrentIpData(new User.MyIpData());
                    pApp.setUserAccount(user);
                    initScreenData(user.getMyInitialIpData(), user.getMyCurrentIpData());
                }
                pApp.getJobManager().addJob(new StopVpnJob(mService.getManagement()));
            }

            initDisconnectedState();
        } else {
            if (properties.getLongProperty("SELECTED_SERVER_ID", DEF_SERVER_ID) != DEF_SERVER_ID) {
                if (mSelectedProfile != null) {
                    launchVPN();
                } else {
                    requestConfig();
                }
            }
        }
    }

    /**
     * Draws both IP panels; null data counts as empty, and the current panel only looks secure
     * when its hostname differs from the initial one.
     */
    private void initScreenData(User.MyIpData initData, User.MyIpData curData) {
        if (initData == null) {
            initData = new User.MyIpData();
        }

        if (curData == null) {
            curData = new User.MyIpData();
        }
        // Missing fields are formatted as the text null and then replaced; for example country
        // null and city Paris give "null, Paris", which becomes "N/A, Paris".
        initialLocation.setValue(String.format("%s, %s", initData.getCountry(), initData.getCity()).replace("null", "N/A"));
        initialIP.setValue(initData.getHostname());
        currentLocation.setValue(curData.getCountry() == null ? "N/A" : String.format("%s, %s", curData.getCountry(), curData.getCity()).replace("null", "N/A"));

        // Without a current hostname the initial one is shown, though the branch below then
        // overwrites it with N/A.
        if (TextUtils.isEmpty(curData.getHostname())) {
            currentIP.setValue(initData.getHostname());
        } else {
            currentIP.setValue(curData.getHostname());
        }

        int color;
        if (!TextUtils.isEmpty(curData.getHostname()) && !TextUtils.equals(curData.getHostname(), initData.getHostname())) {
            color = getResources().getColor(R.color.connection_secure_text_color);
        } else {
            color = getResources().getColor(R.color.connection_not_secure_text_color);
            currentIP.setValue("N/A");
            currentLocation.setValue("N/A");
        }

        currentIP.setHeaderColor(color);
        currentIP.setValueColor(color);
        currentLocation.setHeaderColor(color);
        currentLocation.setValueColor(color);
    }

    /**
     * Links the bound service to the screen: while bound, every VpnStatus change is forwarded as a
     * ConnectionStatus event.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        final private VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                Log.d(TAG, "updateState: " + state);
                // Only the level is posted; the state string and log message are logged and then
                // dropped.
                EventBus.getDefault().post(level);
            }
        };

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is the service's local binder, which holds because the
            // bind targets OpenVPNService in this process.
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            VpnStatus.addStateListener(listener);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            VpnStatus.removeStateListener(listener);
            mService = null;
        }
    };

    private final LoaderManager.LoaderCallbacks<VpnServer> serverLoaderCallbacks = new LoaderManager.LoaderCallbacks<VpnServer>() {

        @Override
        public Loader<VpnServer> onCreateLoader(int id, Bundle args) {
            // The saved id is a long but the loader takes an int, so it is narrowed here.
            return new VpnServerLoader(ConnectionsFragment.this.getActivity(), (int) args.getLong(SERVER_ID_PARAM));
        }

        @Override
        public void onLoadFinished(Loader<VpnServer> loader, VpnServer server) {
            if (server != null) {
                String countryCode = server.getCountryCode();
                String city = server.getCity();
                // Summary format: a city gives "Berlin, DE"; no city gives the country name in
                // English from the code, such as "Germany" for DE. Without a country code the
                // summary and switch are left as they were.
                if (!TextUtils.isEmpty(countryCode)) {
                    if (TextUtils.isEmpty(city)) {
                        final Locale loc = new Locale("", countryCode);
                        pwServer.setSummary(loc.getDisplayCountry(Locale.ENGLISH));
                    } else {
                        pwServer.setSummary(String.format("%s, %s", server.getCity(), countryCode));
                    }

                    // The switch is re-enabled only once a server with a country code has loaded.
                    swVPNConnect.setEnabled(true);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<VpnServer> loader) {
            ConnectionsFragment.this.getLoaderManager().destroyLoader(loader.getId());
        }
    };

    private final LoaderManager.LoaderCallbacks<List<Advertisement>> adsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Advertisement>>() {
        @Override
        public Loader<List<Advertisement>> onCreateLoader(int id, Bundle args) {
            return new AdsLoader(ConnectionsFragment.this.getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Advertisement>> loader, List<Advertisement> data) {
            // A null result keeps any ads already in the list.
            if (data != null) {
                advertisementList.clear();
                advertisementList.addAll(data);

                showAdvertisement();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Advertisement>> loader) {
            ConnectionsFragment.this.getLoaderManager().destroyLoader(loader.getId());
        }
    };

    /**
     * Inflates the advertisement stub into the bottom area and shows only the first ad; an empty
     * list leaves the bottom area as it was.
     */
    protected void showAdvertisement() {
        if (!advertisementList.isEmpty()) {
            viewStub.setLayoutResource(R.layout.layout_stub_advertisement);
            viewStub.inflate();

            final ImageView advertisementView = (ImageView) layoutBottom.findViewById(R.id.bottom_action);

            advertisementView.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.VISIBLE);

            final Advertisement advertisement = advertisementList.get(0);

            // The image is faded in over 1200 ms once loaded; the other loading callbacks do
            // nothing.
            ImageLoader.getInstance().displayImage(advertisement.getImgSrc(), advertisementView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                    view.setAlpha(0f);
                    view.setVisibility(View.VISIBLE);
                    view.animate().alpha(1).setDuration(1200).start();
                }
            });
            // Tapping the ad opens the plan chooser.
            advertisementView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(v.getContext(), ChoosePlanActivity.class));
                }
            });
        }
    }

    /**
     * Set after a command run through su exits with status 0; launchVPN uses it to run the
     * /dev/tun ownership command only until one such command succeeds.
     */
    private boolean mCmfixed = false;

    /**
     * Runs the command through su -c and blocks until it exits; failures are only logged through
     * VpnStatus.
     */
    private void executeSUcmd(String cmd) {

        ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException e) {
            VpnStatus.logException("SU command", e);
        } catch (IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }


    private class StartVpnServiceThread extends Thread {
        @Override
        public void run() {
            // Reads mSelectedProfile when the thread runs, not when it was created.
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, getActivity());
        }
    }

    /**
     * Checks the profile, runs optional setup commands chosen in the default shared preferences,
     * then asks for VPN permission if needed before starting.
     */
    private void launchVPN() {
        int vpnok = mSelectedProfile.checkProfile(getActivity());
        // A profile with any problem makes the launch stop silently, with no state update or
        // dialog.
        if (vpnok != R.string.no_error_found) {
            return;
        }

        // VpnService.prepare returns an intent only when the user still has to grant VPN
        // permission; null means it is already granted.
        Intent intent = VpnService.prepare(getActivity());
        // Check if we want to fix /dev/tun
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);

        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
        // Loads the tun module through su when the loadTunModule preference is set.
        if (loadTunModule)
            executeSUcmd("insmod /system/lib/modules/tun.ko");


        // Runs the /dev/tun ownership command when the useCM9Fix preference is set and no su
        // command has yet exited with 0.
        if (usecm9fix && !mCmfixed) {
            executeSUcmd("chown system /dev/tun");

        }

        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);


            // Start the query
            try {
                // The user's answer comes back in onActivityResult under START_VPN_PROFILE.
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // Devices without a VPN settings activity only get an error logged.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Permission is already granted, so the same result path is reused directly, which
            // still runs the password check before starting.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }
}
