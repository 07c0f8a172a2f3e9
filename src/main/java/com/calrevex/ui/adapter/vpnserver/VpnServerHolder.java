/*
 * Row view for one VPN server. It shows the flag of the server's country and a title taken from
 * its city, index or domain name. A click posts the bound server to the default EventBus.
 */
package com.calrevex.ui.adapter.vpnserver;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calrevex.R;
import com.calrevex.api.model.VpnServer;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public final class VpnServerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private ImageView imageView;
	private TextView titleView;

	private VpnCountry vpnCountry;
	private VpnServer vpnServer;


	public VpnServerHolder(View itemView) {
		super(itemView);
		imageView = (ImageView) itemView.findViewById(R.id.flag);
		titleView = (TextView) itemView.findViewById(R.id.title);
		itemView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (vpnCountry != null) {
			EventBus.getDefault().post(vpnCountry);
		} else if (vpnServer != null) {
			EventBus.getDefault().post(vpnServer);
		}
	}

	public void update(VpnServer vpnServer) {
		// The country is cleared so that a click always posts this server.
		this.vpnServer = vpnServer;
		this.vpnCountry = null;

		Locale locale = new Locale("", vpnServer.getCountryCode());
		ImageLoader.getInstance().displayImage(String.format("assets://flags/%s.png", locale.getDisplayCountry(Locale.ENGLISH)),
				imageView);

		// With no city, the domain name is shown. With a city and an index above 0, both are
		// joined: "Paris" and 2 give "Paris 2". Otherwise only the city is shown.
		if (TextUtils.isEmpty(vpnServer.getCity())) {
			titleView.setText(vpnServer.getDomainName());
		} else {
			if (vpnServer.getIndex() > 0) {
				titleView.setText(String.format("%s %s", vpnServer.getCity(), vpnServer.getIndex()));
			} else {
				titleView.setText(vpnServer.getCity());
			}
		}
	}

}
