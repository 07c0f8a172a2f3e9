/*
 * Groups VPN servers under one country code. Equality and hash use only the code, so two instances
 * with the same code are equal whatever servers they hold. Callers fill the server list through
 * the getter.
 */
package com.calrevex.ui.adapter.vpnserver;

import com.calrevex.api.model.VpnServer;

import java.util.ArrayList;

public final class VpnCountry {

	private String countryCode;
	private ArrayList<VpnServer> vpnServers;

	public VpnCountry(String countryCode) {
		this.vpnServers = new ArrayList<>();
		this.countryCode = countryCode;
	}

	public ArrayList<VpnServer> getVpnServers() {
		return vpnServers;
	}

	public String getCountryCode() {
		return countryCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		VpnCountry that = (VpnCountry) o;
		return countryCode.equals(that.countryCode);
	}

	@Override
	public int hashCode() {
		return countryCode.hashCode();
	}
}
