/*
 * Loads all stored advertisements from the DatabaseManager singleton on a background thread.
 * onStartLoading is not overridden, so callers must call forceLoad to start the load.
 */
package com.calrevex.ui.util.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.calrevex.api.model.Advertisement;
import com.calrevex.db.DatabaseManager;

import java.util.List;

public final class AdsLoader extends AsyncTaskLoader<List<Advertisement>> {

    public AdsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Advertisement> loadInBackground() {
        return DatabaseManager.getInstance().getAds();
    }

}
