/*
 * List adapter with two modes. With nothing selected, it shows one row per country in sorted code
 * order. With a country selected, row 0 is that country and the following rows are its servers.
 * VpnCountry events posted by row clicks toggle between the modes; these are received only between
 * attach and detach. Each position slides in once per mode, because every mode change clears the
 * set of animated positions.
 */
package com.calrevex.ui.adapter.vpnserver;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.calrevex.R;
import com.calrevex.api.model.VpnServer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class VpnServersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final ArrayList<VpnCountry> vpnCountries = new ArrayList<>();

	/**
	 * Servers are bucketed by country code, keeping their input order within each bucket. Then one
	 * VpnCountry per sorted code is appended to vpnCountries; clear empties that list.
	 */
	public void fill(List<VpnServer> vpnServers) {
		HashMap<String, List<VpnServer>> serversByCountry = new HashMap<>();
		for (VpnServer vpnServer : vpnServers) {
			String countryCode = vpnServer.getCountryCode();
			List<VpnServer> bucket = serversByCountry.get(countryCode);
			if (bucket == null) {
				bucket = new LinkedList<>();
				serversByCountry.put(countryCode, bucket);
			}
			bucket.add(vpnServer);
		}

		ArrayList<String> countryCodes = new ArrayList<>(serversByCountry.keySet());
		// Codes sort in natural string order, for example "DE", "FR", "US".
		Collections.sort(countryCodes);

		for (String countryCode : countryCodes) {
			VpnCountry vpnCountry = new VpnCountry(countryCode);
			// remove returns the bucket and drops it from the map in one step.
			vpnCountry.getVpnServers().addAll(serversByCountry.remove(countryCode));
			vpnCountries.add(vpnCountry);
		}

		notifyDataSetChanged();
	}

	public void clear() {
		// Clearing the selection and the animation memory puts the list back in country mode,
		// where rows animate again.
		selected = null;
		vpnCountries.clear();
		animatedSet.clear();
		notifyDataSetChanged();
	}

	public void attach() {
		EventBus.getDefault().register(this);
	}

	public void detach() {
		EventBus.getDefault().unregister(this);
	}

	private static final int TYPE_SERVER = 0;
	private static final int TYPE_COUNTRY = 1;

	private VpnCountry selected;
	/**
	 * Positions that have already played their slide-in during the current mode.
	 */
	private HashSet<Integer> animatedSet = new HashSet<>();

	/**
	 * A null or unknown code leaves the selection as it is. Otherwise the first matching country
	 * is selected and the list rebinds in server mode.
	 */
	public void setSelectedCountryCode(String code) {
		if (code != null) {
			for (VpnCountry vpnCountry : vpnCountries) {
				if (code.equals(vpnCountry.getCountryCode())) {
					selected = vpnCountry;
					animatedSet.clear();
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public String getSelectedCountryCode() {
		return selected == null ? null : selected.getCountryCode();
	}

	public VpnCountry getSelected() {
		return selected;
	}

	/**
	 * EventBus delivers to this method on the main thread. If no country is selected, the clicked
	 * country becomes the selection. Otherwise any country click, which can only be header row 0,
	 * clears it whichever country was posted.
	 */
	public void onEventMainThread(VpnCountry vpnCountry) {
		if (selected == null) {
			selected = vpnCountry;
		} else {
			selected = null;
		}
		animatedSet.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// In country mode every row is a country row. In server mode only the header at position 0
		// is.
		return (selected == null || position == 0) ? TYPE_COUNTRY : TYPE_SERVER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		View itemView = inflater.inflate(viewType == TYPE_COUNTRY ? R.layout.vpnserver_list_item_country
				: R.layout.vpnserver_list_item_server, viewGroup, false);
		if (viewType == TYPE_COUNTRY) {
			return new VpnCountryHolder(itemView);
		} else {
			return new VpnServerHolder(itemView);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (selected == null) {
			// In server mode, position p shows server p - 1; position 3 shows servers.get(2).
			VpnCountry vpnCountry = vpnCountries.get(position);
			((VpnCountryHolder) viewHolder).update(vpnCountry);
		} else if (position == 0) {
			((VpnCountryHolder) viewHolder).update(selected);
		} else {
			((VpnServerHolder) viewHolder).update(selected.getVpnServers().get(position - 1));
		}
		// A row animates only the first time its position is bound in this mode. It starts a full
		// screen width off on the side chosen by parity and slides to zero in 600 ms with an
		// overshoot.
		if (!animatedSet.contains(position)) {
			animatedSet.add(position);
			View itemView = viewHolder.itemView;
			int w = itemView.getResources().getDisplayMetrics().widthPixels;
			ViewCompat.setTranslationX(itemView, viewHolder.getPosition() % 2 == 0 ? -w : w);
			ViewCompat.animate(itemView).cancel();
			ViewCompat.animate(itemView).translationX(0).setDuration(600).setInterpolator(new OvershootInterpolator())
					.setListener(new ViewPropertyAnimatorListenerAdapter() {
						@Override
						public void onAnimationCancel(View view) {
							ViewCompat.setTranslationX(view, 0);
						}
					}).start();
		}
	}

	@Override
	public int getItemCount() {
		// In server mode the header adds one row, so a country with 4 servers gives 5 rows.
		return selected == null ? vpnCountries.size() : selected.getVpnServers().size() + 1;
	}

}
