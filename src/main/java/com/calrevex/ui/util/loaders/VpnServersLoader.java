/*
 * Loads the full VPN server list from the DatabaseManager singleton in the background. Callers
 * must call forceLoad, because onStartLoading is not overridden.
 */
package com.calrevex.ui.util.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.calrevex.api.model.VpnServer;
import com.calrevex.db.DatabaseManager;

import java.util.List;

public final class VpnServersLoader extends AsyncTaskLoader<List<VpnServer>> {

    public VpnServersLoader(Context context) {
        super(context);
    }

    @Override
    public List<VpnServer> loadInBackground() {
        return DatabaseManager.getInstance().getVpnServers();
    }

}
