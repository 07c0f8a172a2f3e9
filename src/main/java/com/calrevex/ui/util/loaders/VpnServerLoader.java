/*
 * Loads one VPN server by id from the DatabaseManager singleton on a background thread. Callers
 * must call forceLoad, because onStartLoading is not overridden.
 */
package com.calrevex.ui.util.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.calrevex.api.model.VpnServer;
import com.calrevex.db.DatabaseManager;

public final class VpnServerLoader extends AsyncTaskLoader<VpnServer> {

    /**
     * Fixed at construction, so each different server needs a new loader.
     */
    private final int id;

    public VpnServerLoader(Context context, int id) {
        super(context);
        this.id = id;
    }

    @Override
    public VpnServer loadInBackground() {
        return DatabaseManager.getInstance().getVpnServer(this.id);
    }
}
