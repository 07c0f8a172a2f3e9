/*
 * Shows VPN servers as map markers and in a slide-in list, and drives connecting to and
 * disconnecting from them through a switch, marker balloons, list picks and a menu. Loaders fill
 * the server and ad lists, which updateMapMarkers turns into red markers and a bottom banner. A
 * pick stores SELECTED_SERVER_ID and SELECTED_SERVER_CONNECT in pApp's properties, requestConfig
 * queues a DownloadOpenVpnConfigJob, and the Config event that comes back through EventBus leads
 * to launchVPN, the system VPN permission screen, onActivityResult and a thread that starts
 * OpenVPN. While OpenVPNService is bound, its status levels are reposted on EventBus and move the
 * UI between disconnected, connecting and connected states, swapping the chosen server's marker to
 * green and drawing a line to the device's location. EventBus, the switch listener, the location
 * listener and the service binding are all set up in onResume and taken down in onPause.
 */
package com.calrevex.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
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
import com.calrevex.ui.LoginActivity;
import com.calrevex.ui.WelcomeActivity;
import com.calrevex.ui.adapter.vpnserver.VpnServersListAdapter;
import com.calrevex.ui.util.loaders.AdsLoader;
import com.calrevex.ui.util.loaders.VpnServersLoader;
import com.calrevex.utils.event.ConnectionState;
import com.calrevex.utils.job.StopVpnJob;
import com.calrevex.vpn.VpnController;
import com.calrevex.vpn.VpnProfile;
import com.calrevex.vpn.core.OpenVPNService;
import com.calrevex.vpn.core.VPNLaunchHelper;
import com.calrevex.vpn.core.VpnStatus;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class WelcomeMapFragment extends VpnMapBaseFragment implements GoogleMap.OnMyLocationChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Keys of the saved instance state written in onSaveInstanceState and read back in
     * onCreateView and onActivityCreated; the three EXTRA_LIST keys restore an open server list,
     * its first visible position and its selected country code.
     */
    public static final String EXTRA_SERVERS = "servers";
    public static final String EXTRA_ADS = "ads";
    public static final String EXTRA_WAS_CONNECTED = "wasConnected";
    public static final String EXTRA_TOPBAR = "topbar";
    public static final String EXTRA_LIST = "list";
    public static final String EXTRA_LIST_SCROLL = "scroll";
    public static final String EXTRA_LIST_SELECTION = "selection";
    private static final String TAG = WelcomeMapFragment.class.getSimpleName();
    /**
     * Loader ids for getLoaderManager; each restartLoader call with one of these replaces any
     * earlier loader with the same id.
     */
    private static final int LOADER_SERVERS = 10;
    private static final int LOADER_ADS = 11;
    /**
     * Request codes for startActivityForResult: START_VPN_PROFILE for the VPN permission screen
     * and SHOW_SETTINGS for ConnectionSettingsActivity, told apart in onActivityResult.
     */
    private static final int START_VPN_PROFILE = 70;
    private static final int SHOW_SETTINGS = 10;
    private SwitchCompat swVPNConnect;
    private TextView connectionTitleView;
    private LinearLayout layoutBottom;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private VpnServersListAdapter listAdapter;
    /**
     * Marker of the connected server, drawn with the green icon; set in initConnectedState and set
     * back to null in initDisconnectedState.
     */
    private Marker activeMarker;
    /**
     * Line from activeMarker to the device's location; only one is kept, and it is removed and
     * nulled whenever the connected state is redrawn or cleared.
     */
    private Polyline polyline;
    /**
     * Servers from the loader or from saved state; their order matters, since the nearest-server
     * fallback takes the first entry when no location is known.
     */
    private final ArrayList<VpnServer> vpnServers = new ArrayList<VpnServer>();
    private final ArrayList<Advertisement> advertisementList = new ArrayList<Advertisement>();
    /**
     * Map markers keyed by server id; when a marker's icon changes, the old marker is removed and
     * the new one stored under the same id.
     */
    private SparseArray<Marker> markers = new SparseArray<Marker>();
    private TextView mConnectionStatusWidget;
    /**
     * Profile from the latest valid Config or looked up by SELECTED_PROFILE_UUID in init;
     * launchVPN and onActivityResult dereference it, so they must only run after it is set.
     */
    private VpnProfile mSelectedProfile;
    /**
     * Bound OpenVPNService, non-null between onServiceConnected and the forced
     * onServiceDisconnected call in onPause; stopping a tunnel needs its management object.
     */
    private OpenVPNService mService;
    /**
     * Whether a connected level has already been handled since the last connect request; the first
     * LEVEL_CONNECTED with this false opens the settings screen.
     */
    private boolean wasConnected = false;
    private View layoutTop;

    private Handler mHandler = new Handler();

    /**
     * Binding to OpenVPNService; while bound, VPN state changes reach the fragment through the
     * listener below.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
                Log.d(TAG, "updateState: " + state);
                // Reposted so that onEventMainThread(VpnStatus.ConnectionStatus) handles the level
                // on the main thread, whatever thread reported it.
                EventBus.getDefault().post(level);
            }
        };
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because the service is bound in the same process and returns its
            // LocalBinder.
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            // The listener is added only once the service is bound and removed on disconnect, so
            // status levels arrive only while the fragment is resumed.
            VpnStatus.addStateListener(listener);
        }

        public void onServiceDisconnected(ComponentName name) {
            VpnStatus.removeStateListener(listener);
            mService = null;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view goes first into a FrameLayout and welcome_map_fragment is added
        // after it, so the overlay draws above it.
        View view = super.onCreateView(inflater, container, null);
        FrameLayout result = new FrameLayout(inflater.getContext());
        result.addView(view);
        // Inflated without attaching so the overlay can be found into and then added as the second
        // child.
        view = inflater.inflate(R.layout.welcome_map_fragment, result, false);
        swVPNConnect = (SwitchCompat) view.findViewById(R.id.switch_connect);
        result.addView(view);

        recyclerView = (RecyclerView) view.findViewById(R.id.list_servers);
        layoutManager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new VpnServersListAdapter();
        recyclerView.setAdapter(listAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list starts hidden; the connection title toggles it, and GONE means the list takes
        // no space on the map.
        recyclerView.setVisibility(View.GONE);
        connectionTitleView = (TextView) view.findViewById(R.id.txt_connection);
        connectionTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView.getVisibility() == View.GONE) {
                    showServersList();
                } else {
                    hideServersList();
                }
            }
        });

        layoutTop = view.findViewById(R.id.layout_top);
        int bgColor = getResources().getColor(R.color.bg_switcher_layout_disconnected);
        layoutTop.setBackgroundColor(bgColor);
        // The top bar is shown only when saved state says it was; otherwise it is INVISIBLE rather
        // than GONE so it keeps its measured height, which showTopbar uses to start its slide from
        // just above the screen edge.
        if (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_TOPBAR)) {
            layoutTop.setVisibility(View.VISIBLE);
        } else {
            layoutTop.setVisibility(View.INVISIBLE);
        }

        layoutBottom = (LinearLayout) view.findViewById(R.id.layout_bottom);

        mConnectionStatusWidget = (TextView) view.findViewById(R.id.tvWelcome1StatusConnection);
        // Restoring the lists here lets onActivityCreated redraw markers from them instead of
        // starting the loaders again.
        if (savedInstanceState != null) {
            wasConnected = savedInstanceState.getBoolean(EXTRA_WAS_CONNECTED, false);
            ArrayList<VpnServer> servers = savedInstanceState.getParcelableArrayList(EXTRA_SERVERS);
            if (servers != null) {
                vpnServers.clear();
                vpnServers.addAll(servers);
            }
            ArrayList<Advertisement> ads = savedInstanceState.getParcelableArrayList(EXTRA_ADS);
            if (ads != null) {
                advertisementList.clear();
                advertisementList.addAll(ads);
            }
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying vpnServers means a view recreated without saved state finds the list empty in
        // onActivityCreated and reloads it.
        listAdapter.clear();
        vpnServers.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lists go into the bundle so a recreated view can show markers and ads without
        // waiting for the loaders.
        outState.putParcelableArrayList(EXTRA_SERVERS, vpnServers);
        outState.putParcelableArrayList(EXTRA_ADS, advertisementList);
        outState.putBoolean(EXTRA_WAS_CONNECTED, wasConnected);
        outState.putBoolean(EXTRA_TOPBAR, layoutTop.getVisibility() == View.VISIBLE);

        // RecyclerView.NO_POSITION, that is -1, when no item is visible; it is only used on
        // restore when the list was open.
        int scroll = layoutManager.findFirstVisibleItemPosition();
        outState.putBoolean(EXTRA_LIST, recyclerView.getVisibility() == View.VISIBLE);
        outState.putInt(EXTRA_LIST_SCROLL, scroll);
        outState.putString(EXTRA_LIST_SELECTION, listAdapter.getSelectedCountryCode());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        initConnectionAction(isChecked);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the two items handled here; any other item is passed to the base class and its
        // answer returned.
        boolean response = true;

        if (item.getItemId() == R.id.action_settings) {
            openSettings();
        } else if (item.getItemId() == R.id.action_logout) {
            // Logout stops the VPN first, while the stored profile and server are still known,
            // then removes the account and properties before returning to the login screen.
            initConnectionAction(false);
            pApp.removeUserAccount();
            pApp.getProperties().cleanProperties(getActivity());
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        } else {
            response = super.onOptionsItemSelected(item);
        }

        return response;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation only the user's status is checked; the first sign-in path below runs only
        // on a fresh start whose intent asks to activate the VPN.
        if (savedInstanceState != null) {
            checkUser(pApp.getUserAccount());
        } else {
            boolean isNeedActivate = getActivity().getIntent().getBooleanExtra(WelcomeActivity.IS_NEED_ACTIVATE_VPN, false);
            if (isNeedActivate) {
                // Registered before anything is requested, so an answer that comes before onResume
                // is not lost.
                EventBus.getDefault().register(this);
                init();
                // A server stored before sign-in is connected at once by downloading its config;
                // without one, only the disconnected UI from init is shown.
                long serverId = pApp.getProperties().getLongProperty("SELECTED_SERVER_ID", -1L);
                if (serverId != -1L) {
                    requestConfig();
                }
                // The extra is removed so that a later onActivityCreated with the same intent does
                // not start a second connection.
                getActivity().getIntent().removeExtra(WelcomeActivity.IS_NEED_ACTIVATE_VPN);
                showTopbar();
            }
        }

        GoogleMap map = getMap();
        if (map != null) {
            map.setMyLocationEnabled(true);
            map.setTrafficEnabled(false);
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setMapToolbarEnabled(false);
            // Returning null from getInfoWindow makes the map use its default balloon frame around
            // the view from getInfoContents.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    @SuppressLint("InflateParams")
                    View balloon = LayoutInflater.from(getActivity()).inflate(R.layout.balloon_connect, null);
                    TextView txt = (TextView) balloon.findViewById(R.id.title);
                    txt.setText(marker.getSnippet());
                    // The connected server's balloon icon is tinted with the theme color; mutate
                    // keeps the tint off the drawable shared by other balloons.
                    if (marker.equals(activeMarker)) {
                        ImageView imageView = (ImageView) balloon.findViewById(R.id.image);
                        imageView.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_main_primary_color), PorterDuff.Mode.MULTIPLY);
                    }
                    return balloon;
                }
            });
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Each marker's title holds its server id as text, set in updateMapMarkers and
                    // copied to every replacement marker.
                    long id = Long.parseLong(marker.getTitle());
                    requestConnect(id);
                    marker.hideInfoWindow();
                    showTopbar();
                    // The server is looked up only for logging; an id with no matching server
                    // connects but logs nothing.
                    for (VpnServer server : vpnServers) {
                        if (id == server.getId()) {
                            logServerClick(server, "MAP_CLICK");
                            break;
                        }
                    }
                }
            });
        }

        // An empty list starts the server loader, whose onLoadFinished fills vpnServers and draws
        // markers; a restored list is drawn at once.
        if (vpnServers.isEmpty()) {
            getLoaderManager().restartLoader(LOADER_SERVERS, null, serversLoaderCallbacks).forceLoad();
        } else {
            updateMapMarkers();
            if (savedInstanceState != null) {
                boolean isOnList = savedInstanceState.getBoolean(EXTRA_LIST, false);
                if (isOnList) {
                    String selection = savedInstanceState.getString(EXTRA_LIST_SELECTION, null);
                    int scroll = savedInstanceState.getInt(EXTRA_LIST_SCROLL, 0);
                    // Reopens the list as it was saved: filled with the servers, with the same
                    // country selected and scrolled to the first visible position.
                    listAdapter.fill(vpnServers);
                    listAdapter.setSelectedCountryCode(selection);
                    layoutManager.scrollToPosition(scroll);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch listener lives only between onResume and onPause, so switch states set outside
        // that window trigger nothing. EventBus is registered here unless the first-sign-in path
        // in onActivityCreated already did; onPause unregisters it.
        swVPNConnect.setOnCheckedChangeListener(this);
        // Registering an already registered subscriber makes EventBus throw, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        listAdapter.attach();
        // Run on every resume so the switch, status text and markers match pApp.isConnected after
        // returning from another screen.
        init();
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("com.vpnchat.START_SERVICE");
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected then adds
        // the state listener.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        checkGooglePlayServicesAvailability();
        GoogleMap map = getMap();
        if (map != null) {
            // Location updates are taken only while resumed, matching the removal in onPause.
            map.setOnMyLocationChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GoogleMap map = getMap();
        if (map != null) {
            map.setOnMyLocationChangeListener(null);
        }
        EventBus.getDefault().unregister(this);
        listAdapter.detach();
        swVPNConnect.setOnCheckedChangeListener(null);
        getActivity().unbindService(mConnection);
        // Unbinding does not call onServiceDisconnected, so the state listener is removed here.
        mConnection.onServiceDisconnected(null);
        mHandler.removeCallbacks(initConnection);
        // After a billing update the server list is reloaded once, and the flag is cleared first
        // so it is not repeated on the next pause.
        if (pApp.isBillingUpdated()) {
            pApp.setBillingUpdated(false);
            getLoaderManager().restartLoader(LOADER_SERVERS, null, serversLoaderCallbacks).forceLoad();
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Draws the line only when a server is connected and no line exists yet, so later location
        // changes neither move nor redraw it.
        GoogleMap map = getMap();
        if (activeMarker != null && polyline == null) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
            polyline = map.addPolyline(new PolylineOptions().add(activeMarker.getPosition()).add(loc).color(getResources().getColor(R.color.button_green)));
            LatLngBounds bounds = new LatLngBounds.Builder().include(loc).include(activeMarker.getPosition()).build();
            // Fits both points with padding of a sixth of the screen width, for example 180 pixels
            // on a 1080 pixel wide screen.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels / 6));
        }
    }

    /**
     * Returns true when the back press was used: with the list open it clears a selected country
     * if there is one, else hides the list; false lets the activity handle it.
     */
    public boolean onBackPressed() {
        boolean response = false;
        if (recyclerView.getVisibility() == View.VISIBLE) {
            if (listAdapter.getSelected() == null) {
                hideServersList();
            } else {
                listAdapter.onEventMainThread(null);
            }
            response = true;
        }
        return response;
    }

    /**
     * Only the status text changes; the switch, colors and markers stay as they were.
     */
    private void initConnectingState() {
        mConnectionStatusWidget.setText(R.string.connection_in_process);
    }

    /**
     * The disconnected state is applied first and the text set after it, so the status reads
     * disconnection in process; that text is then checked by initDisconnectedState and the
     * LEVEL_NONETWORK case.
     */
    private void initDisconnectingState() {
        initDisconnectedState();
        mConnectionStatusWidget.setText(R.string.disconnection_in_process);
    }

    private void initConnectedState() {
        initConnectedState(false);
    }

    /**
     * Slides the bar down from one bar height above its place with a bounce over 1200 ms; a bar
     * that is already visible is left alone.
     */
    protected void showTopbar() {
        if (layoutTop.getVisibility() == View.INVISIBLE) {
            layoutTop.setTranslationY(-layoutTop.getHeight());
            layoutTop.setVisibility(View.VISIBLE);
            layoutTop.animate().translationY(0).setDuration(1200).setInterpolator(new BounceInterpolator()).start();
        }
    }

    /**
     * Shows the connected state and, when a server is stored, swaps its marker to green, redraws
     * the line to the device and fits the camera to both; showSettings opens the settings screen,
     * otherwise a WhatIsMyIpJob is queued.
     */
    private void initConnectedState(boolean showSettings) {
        mConnectionStatusWidget.setSelected(true);
        mConnectionStatusWidget.setText(R.string.connection_secure);
        connectionTitleView.setSelected(true);
        // The listener is detached around setChecked so setting the switch here does not call
        // initConnectionAction.
        swVPNConnect.setOnCheckedChangeListener(null);
        swVPNConnect.setChecked(true);
        swVPNConnect.setOnCheckedChangeListener(this);

        int bgColor = getResources().getColor(R.color.bg_switcher_layout_connected);
        layoutTop.setBackgroundColor(bgColor);

        // The stored id is narrowed to int to match SparseArray keys and server ids; -1L stays -1.
        int id = ((int) pApp.getProperties().getLongProperty("SELECTED_SERVER_ID", -1L));
        if (id != -1) {
            for (VpnServer vpnServer : vpnServers) {
                if (vpnServer.getId() == id) {
                    String title;
                    if (TextUtils.isEmpty(vpnServer.getCity())) {
                        title = vpnServer.getDomainName();
                    } else {
                        // For example city Oslo with country code NO gives the title "Oslo, NO".
                        title = String.format("%s, %s", vpnServer.getCity(), vpnServer.getCountryCode());
                    }
                    connectionTitleView.setText(connectionTitleView.getResources().getString(R.string.prefs_selected_server, title));
                    break;
                }
            }

            GoogleMap map = getMap();
            if (map != null) {
                // The previously connected server goes back to a red marker stored under its own
                // id before the new active one is chosen.
                if (activeMarker != null) {
                    activeMarker.remove();
                    Marker marker = map.addMarker(new MarkerOptions()
                            .anchor(0.5f, 1)
                            .title(activeMarker.getTitle())
                            .snippet(activeMarker.getSnippet())
                            .position(activeMarker.getPosition())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_red_app)));
                    markers.put(Integer.parseInt(activeMarker.getTitle()), marker);
                }
                if (polyline != null) {
                    polyline.remove();
                    polyline = null;
                }
                // When reconnecting to the same server, this is the red copy just added above,
                // which is then replaced by the green clone.
                Marker marker = markers.get(id);
                if (marker != null) {
                    Marker clone = map.addMarker(new MarkerOptions()
                            .anchor(0.5f, 1)
                            .title(marker.getTitle())
                            .snippet(marker.getSnippet())
                            .position(marker.getPosition())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_green_app)));
                    activeMarker = clone;
                    markers.put(id, clone);

                    // Without a known location no line is drawn here; onMyLocationChange draws it
                    // once a fix arrives, since polyline is null.
                    Location location = map.getMyLocation();
                    if (location != null) {
                        polyline = map.addPolyline(new PolylineOptions().add(marker.getPosition()).add(new LatLng(location.getLatitude(), location.getLongitude())).color
                                (getResources().getColor(R.color.button_green)));
                    }
                    // The red marker is removed only after its green clone has taken its place in
                    // markers.
                    marker.remove();
                }
                Location location = map.getMyLocation();
                if (location != null && activeMarker != null) {
                    LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(location.getLatitude(), location.getLongitude())).include(activeMarker.getPosition()).build();
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels / 6));
                }
            }
        }

        if (showSettings) {
            openSettings();
        } else {
            pApp.getJobManager().addJob(new WhatIsMyIpJob());
        }
    }

    private void openSettings() {
        Intent intent = new Intent(getActivity(), ConnectionSettingsActivity.class);
        // Tells the settings screen whether the server list is empty; its result comes back to
        // onActivityResult under SHOW_SETTINGS.
        intent.putExtra(ConnectionSettingsActivity.EXTRA_NO_SERVERS, vpnServers.isEmpty());
        startActivityForResult(intent, SHOW_SETTINGS);
    }

    private void initDisconnectedState() {
        mConnectionStatusWidget.setSelected(false);
        // A pending disconnection text is kept; the ConnectionState handler or the LEVEL_NONETWORK
        // case replaces it once the tunnel is down.
        if (!getString(R.string.disconnection_in_process).equals(mConnectionStatusWidget.getText().toString())) {
            mConnectionStatusWidget.setText(R.string.connection_not_secure);
        }
        connectionTitleView.setSelected(false);
        swVPNConnect.setOnCheckedChangeListener(null);
        swVPNConnect.setChecked(false);
        swVPNConnect.setOnCheckedChangeListener(this);
        connectionTitleView.setText(R.string.select_server);
        int bgColor = getResources().getColor(R.color.bg_switcher_layout_disconnected);
        layoutTop.setBackgroundColor(bgColor);
        // The connected server's green marker is replaced by a red one under the same id, and then
        // the active marker and line are cleared.
        if (activeMarker != null && getMap() != null) {
            GoogleMap map = getMap();
            Marker marker = map.addMarker(new MarkerOptions()
                    .anchor(0.5f, 1)
                    .title(activeMarker.getTitle())
                    .snippet(activeMarker.getSnippet())
                    .position(activeMarker.getPosition())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_red_app)));
            activeMarker.remove();
            markers.put(Integer.parseInt(activeMarker.getTitle()), marker);
        }
        activeMarker = null;
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    /**
     * A user whose status is ERROR ends the activity with RESULT_OK; a null user or any other
     * status changes nothing.
     */
    private void checkUser(User user) {
        if (user != null && user.getStatus() == VpnChatStatus.ERROR) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Maps each VPN level onto the UI. For example CONNECTING shows connection in process; the
     * first CONNECTED after a connect request, with wasConnected false, opens settings and sets
     * the flag; a later CONNECTED only queues a WhatIsMyIpJob. A paused VPN counts as connected,
     * and LEVEL_NONETWORK resets the UI only while a disconnection is in progress.
     */
    public void onEventMainThread(VpnStatus.ConnectionStatus connectionStatus) {
        switch (connectionStatus) {
            case LEVEL_AUTH_FAILED:
                wasConnected = false;
                initDisconnectedState();
                showErrorDialog(getString(R.string.vpn_connect_error_auth));
                break;
            case LEVEL_NONETWORK:
                if (getString(R.string.disconnection_in_process).equals(mConnectionStatusWidget.getText().toString())) {
                    initDisconnectedState();
                }
                break;
            case LEVEL_NOTCONNECTED:
                wasConnected = false;
                initDisconnectedState();
                break;
            case LEVEL_VPNPAUSED:
            case LEVEL_CONNECTED:
                initConnectedState(!wasConnected);
                wasConnected = true;
                break;
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_WAITING_FOR_USER_INPUT:
                initConnectingState();
                break;
            case UNKNOWN_LEVEL:
                break;
        }
    }

    /**
     * A VpnServer posted on the EventBus closes the list, connects to that server and is logged as
     * LIST_CLICK.
     */
    public void onEventMainThread(VpnServer vpnServer) {
        hideServersList();
        requestConnect(vpnServer.getId());
        logServerClick(vpnServer, "LIST_CLICK");
    }

    /**
     * Second half of a server switch: when requestConnect stopped a running tunnel, it set
     * SELECTED_SERVER_CONNECT, and once this event reports the tunnel down the new server is
     * connected.
     */
    public void onEventMainThread(ConnectionState state) {
        if (!state.isConnected() && state.getLevel() == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL) {
            // The old tunnel is down, so the status no longer reads disconnection in process.
            mConnectionStatusWidget.setText(R.string.connection_not_secure);
            VpnChatPropertiesController properties = pApp.getProperties();
            long selectedId = properties.getLongProperty("SELECTED_SERVER_ID");
            if (selectedId != -1L && properties.getBooleanProperty("SELECTED_SERVER_CONNECT")) {
                initConnect(selectedId);
            }
        }
    }

    /**
     * When connected, the tunnel is stopped first and the connect is left to the ConnectionState
     * handler; otherwise it starts now.
     */
    protected void requestConnect(long selectedId) {
        boolean connected = pApp.isConnected();
        if (connected) {
            initConnectionAction(false);
        }
        VpnChatPropertiesController properties = pApp.getProperties();
        properties.saveProperty("SELECTED_SERVER_ID", selectedId);
        // Saved after initConnectionAction(false), which writes false to this key, so the true
        // value for a switch survives.
        properties.saveProperty("SELECTED_SERVER_CONNECT", connected);
        properties.save(pApp);
        if (!connected) {
            initConnect(selectedId);
        }
    }

    /**
     * Stores the server, clears the pending switch flag, shows the server's title, turns the
     * switch on without firing its listener and downloads the config; the Config event continues
     * the launch.
     */
    protected void initConnect(long selectedId) {
        VpnChatPropertiesController properties = pApp.getProperties();
        properties.saveProperty("SELECTED_SERVER_ID", selectedId);
        properties.saveProperty("SELECTED_SERVER_CONNECT", false);
        properties.save(pApp);
        for (VpnServer vpnServer : vpnServers) {
            if (vpnServer.getId() == selectedId) {
                String title;
                if (TextUtils.isEmpty(vpnServer.getCity())) {
                    title = vpnServer.getDomainName();
                } else {
                    title = String.format("%s, %s", vpnServer.getCity(), vpnServer.getCountryCode());
                }
                connectionTitleView.setText(connectionTitleView.getResources().getString(R.string.prefs_selected_server, title));
                break;
            }
        }
        swVPNConnect.setOnCheckedChangeListener(null);
        swVPNConnect.setChecked(true);
        swVPNConnect.setOnCheckedChangeListener(this);
        requestConfig();
    }

    protected void logServerClick(VpnServer vpnServer, String origin) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(vpnServer.getId()));
        // The title is the city, or the domain name when the city is empty; the same origin is
        // sent as the analytics event label.
        params.put("title", TextUtils.isEmpty(vpnServer.getCity()) ? vpnServer.getDomainName() : vpnServer.getCity());
        FlurryAgent.onEvent(origin, params);
        pApp.getTracker().send(new HitBuilders.EventBuilder().setCategory("Clicks").setAction("Server Select").setLabel(origin).build());
    }


    /**
     * A Config with data and a profile is launched and its UUID stored so init can find the
     * profile after a resume; any other Config shows an error and puts the title and switch back
     * to the disconnected look.
     */
    public void onEventMainThread(Config config) {
        closeProgressDialog();
        if (!TextUtils.isEmpty(config.getData()) && config.getVpnProfile() != null) {
            mSelectedProfile = config.getVpnProfile();
            VpnChatPropertiesController properties = pApp.getProperties();
            properties.saveProperty("SELECTED_PROFILE_UUID", mSelectedProfile.getUUID().toString());
            properties.saveProperty("SELECTED_SERVER_CONNECT", false);
            properties.save(pApp);
            launchVPN();
        } else {
            showDownloadOpenVpnConfigFailedDialog();
            connectionTitleView.setText(R.string.select_server);
            swVPNConnect.setOnCheckedChangeListener(null);
            swVPNConnect.setChecked(false);
            swVPNConnect.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Every error closes the progress dialog, but only one for a Config request shows the download
     * error.
     */
    public void onEventMainThread(com.calrevex.api.model.Error error) {
        closeProgressDialog();
        if (Config.class.getSimpleName().equals(error.getResponseClass())) {
            showDownloadOpenVpnConfigFailedDialog();
        }
    }

    /**
     * Stores the lookup queued by this screen in the user, for the settings screen: the first one
     * made outside the VPN network is the initial data, any later one the current data.
     */
    public void onEventMainThread(User.MyIpData myIpData) {
        User user = pApp.getUserAccount();
        if (user != null) {
            User.MyIpData initData = user.getMyInitialIpData();
            // An initial record with an empty hostname is overwritten, so a lookup that returned
            // no hostname does not block the next one from becoming the initial data.
            if (!myIpData.isInOurNetwork() && (initData == null || TextUtils.isEmpty(initData.getHostname()))) {
                user.setMyInitialIpData(myIpData);
            } else {
                user.setMyCurrentIpData(myIpData);
            }
            pApp.setUserAccount(user);
        }
    }

    /**
     * A non-success result shows the Play services error dialog; it cannot be cancelled, so the
     * user must act on it.
     */
    public void checkGooglePlayServicesAvailability() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog d = GooglePlayServicesUtil.getErrorDialog(resultCode,
                    getActivity(), 69);
            d.setCancelable(false);
            d.show();
        }

        Log.d("GooglePlayServicesUtil", "Result is: " + resultCode);
    }


    /**
     * A connected app whose stored profile is found shows the top bar at once and the connected
     * state; in every other case the disconnected UI is shown and a WhatIsMyIpJob queued to
     * refresh the address data.
     */
    private void init() {
        if (pApp.isConnected()) {
            mSelectedProfile = VpnController.get(pApp, pApp.getProperties().getStringProperty("SELECTED_PROFILE_UUID"));
            if (mSelectedProfile != null) {
                layoutTop.setTranslationY(0);
                layoutTop.setVisibility(View.VISIBLE);
                initConnectedState();
            } else {
                initDisconnectedState();
                pApp.getJobManager().addJob(new WhatIsMyIpJob());
            }
        } else {
            initDisconnectedState();
            pApp.getJobManager().addJob(new WhatIsMyIpJob());
        }
    }

    /**
     * Does nothing when no server is stored; the progress dialog shown here is closed by the
     * Config or Error handler.
     */
    protected void requestConfig() {
        long selectedId = pApp.getProperties().getLongProperty("SELECTED_SERVER_ID");
        if (selectedId != -1L) {
            showProgressDialog(getString(R.string.download_config_loading));
            pApp.getJobManager().addJob(new DownloadOpenVpnConfigJob(selectedId, pApp));
        }
    }

    protected void showDownloadOpenVpnConfigFailedDialog() {
        showErrorDialog(getString(R.string.download_config_error));
    }

    /**
     * On: with a stored server, launches the known profile or downloads a config; without one,
     * picks the nearest server, or the first when no location is known, stores it and does the
     * same; with no servers the switch goes back off. Off: forgets the profile, marks it
     * disconnected, shows disconnecting and stops the tunnel through the bound service.
     */
    private void initConnectionAction(boolean on) {
        VpnChatPropertiesController properties = pApp.getProperties();
        if (on) {
            // Reset so the next LEVEL_CONNECTED is treated as the first and opens the settings
            // screen.
            wasConnected = false;
            long selectedId = properties.getLongProperty("SELECTED_SERVER_ID", -1L);
            if (selectedId != -1L) {
                if (mSelectedProfile != null) {
                    launchVPN();
                } else {
                    requestConfig();
                }

            } else if (!vpnServers.isEmpty()) {
                Location location = null;
                if (getMap() != null) {
                    location = getMap().getMyLocation();
                }
                VpnServer selected = vpnServers.get(0);
                if (location != null) {
                    // Strict less-than keeps the earlier server on a tie; for example servers 300
                    // km and 120 km away give the second one. Int meters reach above two million
                    // kilometers, far beyond any distance on Earth.
                    int dist = Integer.MAX_VALUE;

                    for (VpnServer server : vpnServers) {
                        float[] res = new float[1];
                        Location.distanceBetween(server.getLatitude(), server.getLongitude(), location.getLatitude(), location.getLongitude(), res);
                        int meters = (int) res[0];
                        if (meters < dist) {
                            dist = meters;
                            selected = server;
                        }
                    }
                }
                properties.saveProperty("SELECTED_SERVER_ID", (long) selected.getId());
                properties.saveProperty("SELECTED_SERVER_CONNECT", false);
                properties.save(pApp);
                if (mSelectedProfile != null) {
                    launchVPN();
                } else {
                    requestConfig();
                }
            } else {
                initDisconnectedState();
            }
        } else {
            // Clearing the UUID and pending flag first means a later init or ConnectionState event
            // neither restores this profile nor reconnects.
            properties.saveProperty("SELECTED_PROFILE_UUID", null);
            properties.saveProperty("SELECTED_SERVER_CONNECT", false);
            properties.save(pApp);
            VpnController.setConnectedVpnProfileDisconnected(pApp);
            mSelectedProfile = null;
            initDisconnectingState();
            // The current address data is reset and StopVpnJob queued only when the service is
            // bound and has a management object.
            if (mService != null && mService.getManagement() != null) {
                User user = pApp.getUserAccount();
                if (user != null) {
                    user.setMyCurrentIpData(new User.MyIpData());
                    pApp.setUserAccount(user);
                }
                pApp.getJobManager().addJob(new StopVpnJob(mService.getManagement()));
            }
        }
    }

    /**
     * Does nothing when there are no servers; a hidden top bar is shown at once, without the
     * slide.
     */
    protected void showServersList() {
        if (!vpnServers.isEmpty()) {
            if (layoutTop.getVisibility() == View.INVISIBLE) {
                layoutTop.setTranslationY(0);
                layoutTop.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.VISIBLE);
            // fill appends, so a list that is already open is emptied first.
            listAdapter.clear();
            listAdapter.fill(vpnServers);
        }
    }

    /**
     * Slides each visible row off sideways over 600 ms, even adapter positions to the left and odd
     * to the right by the list's width, for example positions 4, 5, 6 go left, right, left. The
     * adapter is emptied and the list hidden whether the animation ends or is cancelled.
     */
    protected void hideServersList() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(600).setInterpolator(new OvershootInterpolator());
        LinkedList<Animator> animators = new LinkedList<Animator>();
        for (int counter = 0; counter < layoutManager.getChildCount(); counter++) {
            View child = layoutManager.getChildAt(counter);
            int position = layoutManager.getPosition(child);
            // Cancels any view animation still running on the row so it does not fight the new
            // translation.
            child.animate().cancel();
            animators.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, position % 2 == 0 ? -recyclerView.getWidth() : recyclerView.getWidth()));
        }
        animatorSet.playTogether(animators);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                listAdapter.clear();
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                listAdapter.clear();
                recyclerView.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * Clears the map and adds one red marker per server, titled with its id; an empty list shows
     * the empty stub and disables the switch. Ads are then shown if cached or loaded otherwise.
     */
    protected void updateMapMarkers() {
        GoogleMap map = getMap();
        if (map != null) {
            map.clear();

            for (VpnServer vpnServer : vpnServers) {
                String title;
                if (TextUtils.isEmpty(vpnServer.getCity())) {
                    Locale locale = new Locale("", vpnServer.getCountryCode());
                    // A server with no city is labeled with its country's English name, for
                    // example code DE gives Germany.
                    title = locale.getDisplayCountry(Locale.ENGLISH);
                } else {
                    title = String.format("%s, %s", vpnServer.getCity(), vpnServer.getCountryCode());
                }
                Marker marker = map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 1)
                        .title(String.valueOf(vpnServer.getId()))
                        .snippet(title)
                        .position(new LatLng(vpnServer.getLatitude(), vpnServer.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.place_red_app)));
                markers.put(vpnServer.getId(), marker);
            }
        }

        if (vpnServers.isEmpty()) {
            layoutBottom.removeAllViews();
            LayoutInflater.from(layoutBottom.getContext()).inflate(R.layout.layout_stub_empty, layoutBottom, true);
            layoutBottom.findViewById(R.id.bottom_action).setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.VISIBLE);

            connectionTitleView.setText(R.string.select_server_empty);
            swVPNConnect.setOnCheckedChangeListener(null);
            swVPNConnect.setChecked(false);
            swVPNConnect.setEnabled(false);
        }

        // Loading ads only when none are cached means restored ads are shown without a new
        // request.
        if (advertisementList.isEmpty()) {
            getLoaderManager().restartLoader(LOADER_ADS, null, adsLoaderCallbacks).forceLoad();
        } else {
            showAdvertisement();
        }
    }

    protected void showAdvertisement() {
        if (!advertisementList.isEmpty() && !isDetached()) {
            layoutBottom.removeAllViews();
            LayoutInflater.from(layoutBottom.getContext()).inflate(R.layout.layout_stub_advertisement, layoutBottom, true);
            // The stub's root view is taken as the ad image, so layout_stub_advertisement must
            // have an ImageView as its root.
            ImageView advertisementView = (ImageView) layoutBottom.getChildAt(0);
            advertisementView.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.VISIBLE);
            // Only the first ad is shown.
            Advertisement advertisement = advertisementList.get(0);
            ImageLoader.getInstance().displayImage(advertisement.getImgSrc(), advertisementView,
                    new ImageLoadingListener() {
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
                            // The loaded image fades in from transparent over 1200 ms.
                            view.setAlpha(0f);
                            view.setVisibility(View.VISIBLE);
                            view.animate().alpha(1f).setDuration(1200).start();
                        }
                    });
            advertisementView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the ad opens the plan choice screen.
                    v.getContext().startActivity(new Intent(v.getContext(), ChoosePlanActivity.class));
                }
            });
        }
    }

    /**
     * Set once any su command exits with 0, including the tun module load; launchVPN then skips
     * the /dev/tun ownership step.
     */
    private boolean mCmfixed = false;

    /**
     * Runs the command through su -c and blocks the calling thread until it exits; errors are
     * logged through VpnStatus and a non-zero exit leaves mCmfixed unchanged.
     */
    private void executeSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0) {
                mCmfixed = true;
            }
        } catch (InterruptedException e) {
            VpnStatus.logException("SU command", e);
        } catch (IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }

    /**
     * Stops with an error dialog when the profile check returns a message other than
     * no_error_found, then runs the optional root steps from the default preferences and either
     * asks for VPN permission or continues as if it were granted.
     */
    private void launchVPN() {
        int vpnok = mSelectedProfile.checkProfile(getActivity());
        if (vpnok != R.string.no_error_found) {
            showErrorDialog(getString(vpnok));
            return;
        }
        // VpnService.prepare returns an Intent when the user must still grant VPN permission, and
        // null when it is already granted.
        Intent intent = VpnService.prepare(getActivity());

        // Check if we want to fix /dev/tun
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        if (loadTunModule) {
            // currentThreadTimeMillis counts time this thread spends running, so time spent
            // waiting on su is not included in the logged figure.
            long time = SystemClock.currentThreadTimeMillis();
            Log.v("VpnChatApp", "loadTunModule start");

            executeSUcmd("insmod /system/lib/modules/tun.ko");
            Log.v("VpnChatApp", "loadTunModule end in " + (SystemClock.currentThreadTimeMillis() - time) + "ms");
        }

        if (usecm9fix && !mCmfixed) {
            long time = SystemClock.currentThreadTimeMillis();
            Log.v("VpnChatApp", "usecm9fix start");

            executeSUcmd("chown system /dev/tun");
            Log.v("VpnChatApp", "usecm9fix end in " + (SystemClock.currentThreadTimeMillis() - time) + "ms");

        }

        if (intent != null) {
            VpnStatus.updateStateString(
                    "USER_VPN_PERMISSION",
                    "",
                    R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // Device image without VPN support
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Permission is already held, so the result step runs directly as if the permission
            // screen had returned RESULT_OK.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // A profile that still needs a password only reports the waiting state; the VPN
                // thread starts only when none is needed.
                int needpw = mSelectedProfile.needUserPWInput(false);
                if (needpw != 0) {
                    VpnStatus.updateStateString(
                            "USER_VPN_PASSWORD",
                            "",
                            R.string.state_user_vpn_password,
                            VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                } else {
                    initConnectingState();
                    new StartVpnServiceThread().start();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A refused permission is reported through VpnStatus as not connected.
                VpnStatus.updateStateString(
                        "USER_VPN_PERMISSION_CANCELLED",
                        "",
                        R.string.state_user_vpn_permission_cancelled,
                        VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        } else if (requestCode == SHOW_SETTINGS && resultCode == ConnectionsFragment.RESULT_SERVER) {
            showServersList();
        }
    }

    /**
     * Starts OpenVPN off the main thread; it reads mSelectedProfile and the activity when it runs,
     * not when it is created.
     */
    private class StartVpnServiceThread extends Thread {
        public void run() {
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, getActivity());
        }
    }

    /**
     * Ad loader callbacks: a non-null result replaces the cached ads and shows them, a null result
     * leaves them as they were, and a reset destroys the loader.
     */
    private final LoaderManager.LoaderCallbacks<List<Advertisement>> adsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Advertisement>>() {
        @Override
        public Loader<List<Advertisement>> onCreateLoader(int id, Bundle args) {
            return new AdsLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Advertisement>> loader, List<Advertisement> result) {
            if (result != null) {
                advertisementList.clear();
                advertisementList.addAll(result);
                showAdvertisement();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Advertisement>> loader) {
            getLoaderManager().destroyLoader(loader.getId());
        }
    };

    /**
     * Server loader callbacks: a non-null result replaces vpnServers, numbers servers that share a
     * city and redraws the markers; a null result keeps the current list.
     */
    private final LoaderManager.LoaderCallbacks<List<VpnServer>> serversLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<VpnServer>>() {
        @Override
        public Loader<List<VpnServer>> onCreateLoader(int id, Bundle args) {
            return new VpnServersLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<VpnServer>> loader, List<VpnServer> result) {
            if (result != null) {
                vpnServers.clear();
                vpnServers.addAll(result);

                // Numbers servers that share a city so they can be told apart. A city's first
                // server gets -1 and is parked in firstServerByCity. When a second one turns up, the
                // parked one is renumbered 1, the new one gets 2, and later ones get 3, 4 and so
                // on. For example, cities A, B, A, A give indexes 1, -1, 2, 3. A server whose city
                // is unique keeps -1, and a null city is a key like any other.
                HashMap<String, Integer> lastIndexByCity = new HashMap<String, Integer>();
                HashMap<String, VpnServer> firstServerByCity = new HashMap<String, VpnServer>();
                for (VpnServer vpnServer : vpnServers) {
                    String city = vpnServer.getCity();
                    if (lastIndexByCity.containsKey(city)) {
                        int index = lastIndexByCity.get(city);
                        if (index == -1) { // previously exists only one server
                            // The parked server is taken out of firstServerByCity when renumbered,
                            // so it is set to 1 only once.
                            VpnServer server = firstServerByCity.remove(city);
                            server.setIndex(1);
                            index = 1;
                        }
                        vpnServer.setIndex(++index);
                        lastIndexByCity.put(city, index);
                    } else {
                        vpnServer.setIndex(-1);
                        lastIndexByCity.put(city, -1);
                        firstServerByCity.put(city, vpnServer);
                    }
                }

                // Redraws markers and the bottom area from the new list, which also handles an
                // empty result.
                updateMapMarkers();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<VpnServer>> loader) {
            getLoaderManager().destroyLoader(loader.getId());
        }
    };

    /**
     * Turns the VPN on as if the user had flipped the switch, then slides the top bar in.
     */
    private final Runnable initConnection = new Runnable() {
        @Override
        public void run() {
            initConnectionAction(true);
            showTopbar();
        }
    };
}
