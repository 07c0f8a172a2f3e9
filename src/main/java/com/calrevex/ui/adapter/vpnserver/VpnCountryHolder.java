/*
 * Row view for a country. It shows a flag image and the English country name in upper case. A
 * click posts the bound country to the default EventBus, where the list adapter's handler toggles
 * the selection.
 */
package com.calrevex.ui.adapter.vpnserver;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calrevex.R;
import com.calrevex.api.model.VpnServer;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public final class VpnCountryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private ImageView imageView;
	private TextView titleView;

	private VpnCountry vpnCountry;
	private VpnServer vpnServer;

	public VpnCountryHolder(View itemView) {
		super(itemView);
		imageView = (ImageView) itemView.findViewById(R.id.flag);
		titleView = (TextView) itemView.findViewById(R.id.title);
		itemView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// update always clears vpnServer, so once bound, a click posts the country.
		if (vpnCountry != null) {
			EventBus.getDefault().post(vpnCountry);
		} else if (vpnServer != null) {
			EventBus.getDefault().post(vpnServer);
		}
	}

	public void update(VpnCountry vpnCountry) {
		this.vpnServer = null;
		this.vpnCountry = vpnCountry;
		Locale locale = new Locale("", vpnCountry.getCountryCode());
		ImageLoader.getInstance().displayImage(String.format("assets://flags/%s.png", locale.getDisplayCountry(Locale.ENGLISH)),
				imageView);
		titleView.setText(locale.getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.ENGLISH));
	}

}
